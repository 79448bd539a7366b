/*
 * Dialog where the user types a promo code and applies it to the cart through a loading dialog.
 * Tapping save shows the loading dialog in the parent cart fragment's child manager; once it is
 * displayed the code is sent. The reply either sets the loading dialog's status, with or without
 * messages, or hands the updated cart to the parent to reload. When the loading dialog is
 * dismissed with status 4, this dialog closes too.
 */
package com.etsy.alittle.android.fragment.cart;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cart.Voucher;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Code promo dialog fragment.
 */
public class CodePromoDialogFragment extends TrackingAbstractBaseDialogFragment {

	public final static String TAG = CodePromoDialogFragment.class.getSimpleName();

	@InjectView(R.id.dialog_back_button)
	private ViewGroup mBack;
	@InjectView(R.id.dialog_submit_button)
	private TextView mSave;
	@InjectResource(R.string.cart_code_promo_dialog_title)
	private String mTitleString;
	@InjectView(R.id.dialog_title)
	private TextView mTitle;
	@InjectView(R.id.code_promo_content)
	private EditText etCodePromoContent;

	@InjectResource(R.string.cart_code_promo_dialog_empty)
	private String emptyCodePromoText;

	@Inject
	private LoadingDialogFragment mLoadingDialog;

	/**
	 * Parent cart fragment; the cast in onViewCreated requires this dialog to be shown as a child
	 * of an AbstractCartFragment.
	 */
	private AbstractCartFragment mRecapFragment;

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_code_promo;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				// Closes a visible loading dialog first so it does not stay on screen after this
				// dialog goes.
				if (mLoadingDialog.isVisible()) {
					mLoadingDialog.dismissAllowingStateLoss();
				}
				dismissAllowingStateLoss();
			}
		});

		mTitle.setText(mTitleString);

		mRecapFragment = (AbstractCartFragment)getParentFragment();

		// The request starts from the loading dialog's displayed callback, so it runs only after
		// save has shown that dialog.
		mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				AnalyticsService.sendEvent(AnalyticsService.Category.CART, "add_promo_code", AnalyticsService.Gesture.TAP, null, 1);
				// The code is trimmed before sending, so " ABC " is sent as "ABC".
				CartService.addVoucher(etCodePromoContent.getText().toString().trim(), new DAOCallback<Voucher>() {
					@Override
					public Fragment getSourceFragment() {
						return CodePromoDialogFragment.this;
					}

					@Override
					public void onResponse(Voucher response) {
						// No result sets status 0 without a message; a failed result passes the
						// server's messages; a successful one lets the parent reload with the
						// returned cart.
						if (response.getResult() == null) {
							mLoadingDialog.setStatus(0);
						} else if(!response.getResult().isSuccess()) {
							AnalyticsService.sendEvent(AnalyticsService.Category.CART, "wrong_promo_code", AnalyticsService.Gesture.TAP);
							mLoadingDialog.setStatus(0, response.getResult().getMessages());
						} else {
							AnalyticsService.sendEvent(AnalyticsService.Category.CART, "good_promo_code", AnalyticsService.Gesture.TAP);
							mRecapFragment.reloadContent(mLoadingDialog, response.getCartContainer());
						}

						// The field is cleared after every reply, whatever the result.
						etCodePromoContent.setText("");
					}

					@Override
					public void onAPIError(ApiException error) {
						// A blank code gets the local empty-code text instead of the API error.
						if(etCodePromoContent.getText().toString().trim().isEmpty()) {
							mLoadingDialog.setStatus(0, emptyCodePromoText);
						} else {
							mLoadingDialog.setStatus(0, error);
						}
					}

					@Override
					public void onRequestError(VolleyError error) {
						mLoadingDialog.setStatus(0);
					}
				});
			}

			@Override
			public void onLoadingDialogDismissed() {
				if (mLoadingDialog.getStatus() == 4) {
					dismissAllowingStateLoss();
				}
			}
		});

		CompatUtil.setOnClickListener(mSave, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				mLoadingDialog.show(mRecapFragment.getChildFragmentManager(), "savePromoDialog");
			}
		});
	}

	/**
	 * Clears the field on every dismissal so reopening starts blank.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		etCodePromoContent.setText("");
	}
}
