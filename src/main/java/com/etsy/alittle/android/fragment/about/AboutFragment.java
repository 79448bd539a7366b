/*
 * Builds the About screen: once the base fragment inflates fragment_about, onViewCreated attaches
 * click listeners to each row. The rows share the app, open the store page or support, show the
 * terms and legal pages through the web route, or open another app. The terms and legal URLs come
 * from the LegalPages config entry. The version text also holds a tap counter that shows messages
 * from a string array after enough taps.
 */
package com.etsy.alittle.android.fragment.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class AboutFragment extends TrackingAbstractBaseFragment {

	@InjectResource(R.string.about_app_version) private String mAboutAppString;
	@InjectResource(R.string.about_cgu) private String mCGUString;
	@InjectResource(R.string.about_cgu_short) private String mCGUShortString;
	@InjectResource(R.string.about_legal) private String mLegalString;
	
	@InjectView(R.id.about_share) private View mShareView;
	@InjectView(R.id.about_rate) private View mRateView;
	@InjectView(R.id.about_support) private View mSupportView;
	@InjectView(R.id.about_cgu) private ViewGroup mCGUFrame;
	@InjectView(R.id.about_legal) private ViewGroup mLegalFrame;
	@InjectView(R.id.about_other_app) private ViewGroup mOtherAppFrame;
	@InjectView(R.id.about_app) private TextView mAboutAppTextView;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_about;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		CompatUtil.setOnClickListener(mShareView, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				// Show the standard share dialog
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The share text is the share template with the share URL string filled in, and
				// createChooser shows the app picker on every tap.
				sendIntent.putExtra(Intent.EXTRA_TEXT, StringUtil.format(getString(R.string.share_app_text), getString(R.string.about_share_url)));
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.all_share_to)));
			}
		});

		CompatUtil.setOnClickListener(mRateView, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				Navigator.redirectToStoreAppPage(getContext());
			}
		});

		CompatUtil.setOnClickListener(mSupportView, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				Navigator.navigate(getContext(), "alm:///zendesk");
			}
		});
		
		// This config is read once, when the view is created, but the two URLs are looked up in it
		// only when a frame is tapped.
		final Config legalConfig = ConfigService.getConfigByKeys("LegalPages");
		
		// Setup CGU frame
		CompatUtil.setOnClickListener(mCGUFrame, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				// The short CGU string becomes the web page title, while the frame itself shows
				// the longer CGU text.
				Navigator.navigate(getContext(), "alm:///web",
						new Navigator.Param("url", legalConfig.getConfigByKey("AboutTermsURL").getStringValue()),
						new Navigator.Param("title", mCGUShortString));
			}
		});
		((TextView)mCGUFrame.findViewById(R.id.info_text)).setText(mCGUString);
		
		// Setup Legal frame
		CompatUtil.setOnClickListener(mLegalFrame, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				Navigator.navigate(getContext(), 
						"alm:///web",
						new Navigator.Param("url", legalConfig.getConfigByKey("AboutLegalInformationsURL").getStringValue()),
						new Navigator.Param("title", mLegalString));
			}
		});
		((TextView)mLegalFrame.findViewById(R.id.info_text)).setText(mLegalString);
		
		// Setup OtherApp frame
		CompatUtil.setOnClickListener(mOtherAppFrame, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
					Navigator.redirectToOtherApp(getContext());
			}
		});	
		
		// The version line fills the template with the application's label resource and fixed
		// version values, not values read from the package manager.
		mAboutAppTextView.setText(String.format(mAboutAppString, getString(getActivity().getApplicationInfo().labelRes), "4.6.2", 4060299));
		
		CompatUtil.setOnClickListener(mAboutAppTextView, new TrackingOnClickListener() {
			
			// These fields belong to this one listener instance, so the count persists across taps
			// and starts over whenever the view is created again.
			final int REQUIRED_CLICK_AMOUNT = 10;
			final String[] rick = getResources().getStringArray(R.array.about_rick_array);
			int count = 0;
			// A single Toast is reused, and setText replaces its message, so quick taps update one
			// toast instead of queueing many.
			Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
			
			@Override
			public void onViewClick(View view) {
				count++;
				// Example with a 3-item array: taps 1 to 9 do nothing, and taps 10, 11 and 12 show
				// items 0, 1 and 2.
				if (count >= REQUIRED_CLICK_AMOUNT) {
					int pos = count - REQUIRED_CLICK_AMOUNT;
					if (pos < rick.length) {
						toast.setText(rick[count - REQUIRED_CLICK_AMOUNT]);
						toast.show();
					} else {
						// On tap 13 in that example nothing is shown and the count drops to 0, so
						// ten more taps are needed before the first item shows again.
						count = 0;
					}
				}
			}
		});
	}
}
