/*
 * List dialog for choosing the cart's shipping destination country. The adapter holds the current
 * selection; when the loading dialog is displayed, that country is sent as the cart's DESTINATION
 * and the returned carts are handed to the parent recap fragment to reload. The dialog closes
 * itself when the loading dialog is dismissed with status 4, and the back button closes both
 * dialogs.
 */
package com.etsy.alittle.android.fragment.cart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerDestinationAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.common.Country;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.ListDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;

import roboguice.inject.InjectResource;

/**
 * Destination dialog fragment.
 */
public class DestinationDialogFragment extends ListDialogFragment<Country> {

	public final static String TAG = DestinationDialogFragment.class.getSimpleName();

	@InjectResource(R.string.cart_destination_dialog_title)
	private String mTitleString;

	/**
	 * Parent recap fragment, cast in init, so this dialog must be shown as a child of a
	 * CartRecapFragment.
	 */
	private CartRecapFragment mRecapFragment;

	private ArrayList<Country> mCountries;
	private String mSelectedCountry;

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_destination;
	}

	@Override
	protected void init() {
		mRecapFragment = (CartRecapFragment)getParentFragment();
		// The adapter gets the parent fragment, this dialog, and the countries and selection
		// stored by show.
		mAdapter = new RecyclerDestinationAdapter(mRecapFragment, this, mCountries, mSelectedCountry);
		mRecyclerView.setAdapter(mAdapter);

		CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				if (mLoadingDialog.isVisible()) {
					mLoadingDialog.dismissAllowingStateLoss();
				}
				dismissAllowingStateLoss();
			}
		});

		mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				// Both ids are passed as 0 for this edit; the country is read from the adapter
				// when the request is sent, not when the dialog opened.
				CartService.editCart(0, 0, CartDAO.Param.DESTINATION, ((RecyclerDestinationAdapter)mAdapter).getSelectedCountry(), new DAOCallback<Carts>() {
					@Override
					public Fragment getSourceFragment() {
						return DestinationDialogFragment.this;
					}

					@Override
					public void onResponse(Carts response) {
						// The list is refreshed before the parent reloads with the returned carts
						// and the loading dialog.
						mAdapter.notifyDataSetChanged();
						mRecapFragment.reloadContent(mLoadingDialog, response);
					}

					@Override
					public void onAPIError(ApiException error) {
						mLoadingDialog.setStatus(0, error);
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
	}

	@Override
	protected void submit() {

	}

	/**
	 * Stores the countries and selected country for init, then passes the list and the injected
	 * title to the base show.
	 */
	public void show(ArrayList<Country> countries, String selectedCountry, FragmentManager manager, String tag) {
		mCountries = countries;
		mSelectedCountry = selectedCountry;
		super.show(countries, mTitleString, manager, tag);
	}
}
