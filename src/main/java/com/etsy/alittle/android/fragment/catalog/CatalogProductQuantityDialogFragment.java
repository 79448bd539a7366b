/*
 * Number-picker dialog that edits a product's available quantity and sends the new value to the
 * catalog service. show stores the product id and online flag and opens the picker with the
 * current quantity, 0, 9999 and a title. The send button shows a warning, submits or just closes.
 * submit only shows the loading dialog, and realSubmit starts the request once that dialog reports
 * it is displayed. Request results set the loading dialog's status, and when it is dismissed with
 * status 3 the listener is notified with null and the picker closes.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.seller.CatalogProduct;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.NumberPickerDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.CatalogService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;

public class CatalogProductQuantityDialogFragment extends NumberPickerDialogFragment {
	@InjectResource(R.string.error_no_connection)
	private String mConnectionErrorString;
	@InjectResource(R.string.catalog_product_quantity_dialog_select_quantity)
	private String mDialogTitleString;
	@InjectResource(R.string.catalog_product_quantity_dialog_exit_success)
	private String mSuccessString;
	
	@Inject
	private LoadingDialogFragment mLoadingDialog;
	
	/**
	 * Both values are set only by show(Product, ...), which must be used before the send button is
	 * tapped.
	 */
	private int mProductId;
	private boolean mOnline;

	/**
	 * Built in onViewCreated and not cancelable, so the user must choose cancel or continue.
	 */
	private MaterialDialog mWarningDialog;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//warn before setting an online product's quantity to the minimum
		mWarningDialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.catalog_product_quantity_zero_dialog_select_quantity)
				.content(R.string.catalog_product_quantity_dialog_subtitle_zero)
				.negativeText(R.string.all_cancel)
				.positiveText(R.string.catalog_product_quantity_dialog_continue)
				.cancelable(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Continue goes through the normal submit path and then closes the
						// warning.
						submit();
						mWarningDialog.dismiss();
					}
				})
				.build();
		
		CompatUtil.setOnClickListener(mSend, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				// This is a text comparison: with mMinNumber 0, an online product with "0" entered
				// gets the warning, while "00" skips it and is parsed as 0 later.
				if (etNumber.getText().toString().equals(String.valueOf(mMinNumber)) && mOnline) {
					mWarningDialog.show();
					return;
				}
				
				// Unchanged text, for example "5" when mNumber is 5, closes the picker without any
				// request.
				if (!etNumber.getText().toString().equals(String.valueOf(mNumber))) {
					submit();
				} else {
					dismiss();
				}
			}
		});
		mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed(){
				// The request starts only once the loading dialog is on screen, so its result can
				// set that dialog's status.
				realSubmit();
			}
			
			@Override
			public void onLoadingDialogDismissed(){
				// Any other status leaves the picker open, so the user can change the value and
				// send again.
				if (mLoadingDialog.getStatus() == 3){
					if (onTextChangedListener != null) {
						onTextChangedListener.textChanged(null);
					}
					
					dismiss();
				}
			}
		});
	}
	
	public void show(Product product, FragmentManager fragmentManager, String tag){
		mProductId = product.getId().intValue();
		mOnline = product.isOnline();
		super.show(product.getQuantityAvailable().intValue(), 0, 9999, mDialogTitleString, fragmentManager, tag);
	}
	
	@Override
	protected void submit() {
		// Only shows the loading dialog; realSubmit runs from its displayed callback.
		mLoadingDialog.show(getChildFragmentManager(), LoadingDialogFragment.TAG);
	}
	
	private void realSubmit(){
		int currQuantity;
		try {
			// Text that cannot be parsed, or a value equal to the starting quantity, returns
			// without a request after setting the loading dialog's status.
			currQuantity = Integer.parseInt(etNumber.getText().toString());
			// Text like "abc", or a number outside int range, makes parseInt throw and sets status
			// 0; a value equal to mNumber sets status 3 without a request.
			if (currQuantity == mNumber) {
				mLoadingDialog.setStatus(3, mSuccessString);
				return;
			}
		} catch (Exception ignore){
			mLoadingDialog.setStatus(0);
			return;
		}
		// Each callback sets a loading-dialog status, and getSourceFragment reports this dialog as
		// the request's owner.
		CatalogService.updateProductQuantity(mProductId, currQuantity, 
				new DAOCallback<CatalogProduct>() {
					@Override
					public Fragment getSourceFragment(){
						return CatalogProductQuantityDialogFragment.this;
					}
					
					@Override
					public void onResponse(CatalogProduct response) {
						//display success
						mLoadingDialog.setStatus(3, 
								mSuccessString);
					}
					
					@Override
					public void onAPIError(ApiException error){
						mLoadingDialog.setStatus(0);
					}
					
					@Override
					public void onRequestError(VolleyError error) {
						//inform the user that connection problem occured
						mLoadingDialog.setStatus(0,
								mConnectionErrorString);
					}
				});
	}
}
