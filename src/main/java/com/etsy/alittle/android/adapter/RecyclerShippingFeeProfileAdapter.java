/*
 * Shows shipping fee profiles in a RecyclerView, with each row giving the title, the number of fee
 * modes and the number of products, and lets the user edit or remove a profile or, when a product
 * is given, pick one. Removal runs through a confirmation dialog that stores the target row in
 * mCurrentDeletePosition and mCurrentDelete and then shows mRemoveLoadingDialog. That dialog's
 * displayed callback decides whether to call ShippingFeeService.deleteProfile, and its dismissed
 * callback removes the row and clears the shared state. Picking a profile that has fees returns it
 * to the calling activity with RESULT_OK under the key "data"; picking one with no fees shows
 * mSelectLoadingDialog with an error instead.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ShippingFeeProfileFormActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.ShippingFeeService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerShippingFeeProfileAdapter extends RecyclerEntityAdapter<ShippingFeeProfile> {

	@InjectResource(R.string.error_no_connection)
	private String mConnectionErrorString;
	@InjectResource(R.string.shipping_profile_cant_remove_selected)
	private String mCantRemoveSelectedErrorString;
	@InjectResource(R.string.shipping_profile_cant_remove_associated)
	private String mCantRemoveAssociatedErrorString;
	@InjectResource(R.string.shipping_profile_item_modes_none)
	private String mModesNoneString;
	@InjectResource(R.string.shipping_profile_item_modes_singular)
	private String mModesSingularString;
	@InjectResource(R.string.shipping_profile_item_modes_plural)
	private String mModesPluralString;
	@InjectResource(R.string.shipping_profile_item_products_none)
	private String mProductsNoneString;
	@InjectResource(R.string.shipping_profile_item_products_singular)
	private String mProductsSingularString;
	@InjectResource(R.string.shipping_profile_item_products_plural)
	private String mProductsPluralString;
	@InjectResource(R.string.shipping_profile_cant_select_no_mode)
	private String mCantSelectNoModeString;
	@Inject
	private LoadingDialogFragment mRemoveLoadingDialog;
	@Inject
	private LoadingDialogFragment mSelectLoadingDialog;
	/**
	 * Product whose shipping profile is being chosen; when null, rows get no select click and the
	 * check mark is left untouched.
	 */
	private CategoriesProduct mSelectedProduct;
	/**
	 * A remove is pending only while these hold a position other than -1 and a non-null profile;
	 * the confirm callback sets them and onLoadingDialogDismissed resets them.
	 */
	private int mCurrentDeletePosition = -1;
	private ShippingFeeProfile mCurrentDelete = null;

	public RecyclerShippingFeeProfileAdapter(Fragment fragment, final CategoriesProduct selectedProduct) {
		super(fragment.getActivity(), fragment);
		mSelectedProduct = selectedProduct;
		mRemoveLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				// A null mCurrentDelete means the dialog was shown with no remove pending, so it
				// closes at once without touching the service.
				if (mCurrentDelete != null) {
					// The profile currently assigned to the selected product cannot be removed;
					// the two are compared by id, not by object identity.
					if (mSelectedProduct != null
							&& mSelectedProduct.getShippingFeeProfile() != null
							&& mCurrentDelete.getId().equals(mSelectedProduct.getShippingFeeProfile().getId())) {
						mRemoveLoadingDialog.setStatus(0, mCantRemoveSelectedErrorString);
					} else if (mCurrentDelete.getProductCount() == 0) {
						// The call is asynchronous, and every outcome is reported by setting a
						// status on the loading dialog rather than by changing the list directly.
						ShippingFeeService.deleteProfile(mCurrentDelete.getId(), new DAOCallback<ShippingFeeProfile>() {
							@Override
							public Fragment getSourceFragment() {
								return mFragment;
							}

							@Override
							public void onResponse(ShippingFeeProfile response) {
								mRemoveLoadingDialog.setStatus(3);
							}

							@Override
							public void onAPIError(ApiException<ShippingFeeProfile> exception) {
								mRemoveLoadingDialog.setStatus(0, exception);
							}

							@Override
							public void onRequestError(VolleyError error) {
								mRemoveLoadingDialog.setStatus(0, mConnectionErrorString);
							}
						});
					} else {
						mRemoveLoadingDialog.setStatus(0, mCantRemoveAssociatedErrorString);
					}
				} else {
					mRemoveLoadingDialog.dismissAllowingStateLoss();
				}
			}
			@Override
			public void onLoadingDialogDismissed() {
				// Status 3 is only set by the successful delete response, so the row is removed
				// only then; errors leave the list as it was.
				if (mRemoveLoadingDialog.getStatus() == 3) {
					removeItem(mCurrentDeletePosition);
				}
				// The pending state is cleared on every dismissal, success or not, so the next
				// remove starts clean.
				mCurrentDeletePosition = -1;
				mCurrentDelete = null;
			}
		});
		mSelectLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				// The select dialog is only shown for profiles with no fees, so it reports that
				// error as soon as it appears.
				mSelectLoadingDialog.setStatus(0, mCantSelectNoModeString);
			}

			@Override
			public void onLoadingDialogDismissed() {
			}
		});
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder;
		// View type 0 is a profile row; every other type is built by the base adapter.
		if (viewType == 0) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shipping_profile, viewGroup, false);
			holder = new HolderShippingFeeProfile(view);
		} else {
			holder = super.onCreateViewHolder(viewGroup, viewType);
		}
		return holder;
	}

	@Override
	public void addMarker() {
		// An empty ShippingFeeProfile fills the item slot of the marker row so the typed item list
		// stays uniform.
		addMarker(new ShippingFeeProfile());
	}

	@Override
	public void addHeaderView(View view) {
		addHeaderView(new ShippingFeeProfile(), view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		super.onBindViewHolder(holder, position);
		// Only headers and footers are skipped here; any other holder is assumed to be a
		// HolderShippingFeeProfile.
		if (!(holder instanceof Footer) && !(holder instanceof Header)) {
			final ShippingFeeProfile model = items.get(position);
			final HolderShippingFeeProfile holderShippingFeeProfile = (HolderShippingFeeProfile) holder;
			if (mSelectedProduct != null) {
				CompatUtil.setOnClickListener(holderShippingFeeProfile.vLayout, new TrackingOnClickListener() {
					@Override
					public void onViewClick(View view) {
						// A profile with no fee modes cannot be chosen, because the product would
						// have no way to ship.
						if (model.getFees().size() == 0) {
							mSelectLoadingDialog.show(mFragment.getChildFragmentManager(), "shippingFeeProfileSelectDialog");
						} else {
							Navigator.navigateBackToResult(mActivity, Activity.RESULT_OK, new Navigator.Param("data", model));
						}
					}
				});
			}
			holderShippingFeeProfile.tvTitle.setText(model.getTitle());
			// The count picks the string: 0 uses the none text, 1 the singular format and, for
			// example, 3 the plural format filled with 3.
			if (model.getFees().size() == 0) {
                holderShippingFeeProfile.tvModes.setText(mModesNoneString);
			} else if (model.getFees().size() > 1) {
                holderShippingFeeProfile.tvModes.setText(String.format(mModesPluralString, model.getFees().size()));
			} else {
                holderShippingFeeProfile.tvModes.setText(String.format(mModesSingularString, model.getFees().size()));
			}
			if (model.getProductCount() == 0) {
                holderShippingFeeProfile.tvProducts.setText(mProductsNoneString);
			} else if (model.getProductCount() > 1) {
                holderShippingFeeProfile.tvProducts.setText(String.format(mProductsPluralString, model.getProductCount()));
			} else {
                holderShippingFeeProfile.tvProducts.setText(String.format(mProductsSingularString, model.getProductCount()));
			}
			if (mSelectedProduct != null) {
				// The check mark needs both a match on id and at least one fee, and the model's
				// selected flag is kept equal to what is shown.
				if (model.getFees().size() > 0 && mSelectedProduct.getShippingFeeProfile() != null &&
						model.getId().equals(mSelectedProduct.getShippingFeeProfile().getId())) {
					holderShippingFeeProfile.vCheckLayout.setVisibility(View.VISIBLE);
					model.setSelected(true);
				} else {
					holderShippingFeeProfile.vCheckLayout.setVisibility(View.GONE);
					model.setSelected(false);
				}
			}
			CompatUtil.setOnClickListener(holderShippingFeeProfile.vMoreButton, new TrackingOnClickListener() {
				@Override
				public void onViewClick(View view) {
					PopupMenu popupMenu = new PopupMenu(mActivity, holderShippingFeeProfile.vMoreButton);
					MenuInflater inflater = popupMenu.getMenuInflater();
					inflater.inflate(R.menu.shipping_profile_item, popupMenu.getMenu());
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							boolean result = false;
							switch (menuItem.getItemId()) {
								case R.id.action_edit:
									// Any failure to open the form is swallowed, and the menu
									// still reports the edit as handled.
									try {
										Navigator.navigateForResult(mActivity, 1,
												ShippingFeeProfileFormActivity.class, new Navigator.Param("data", model));
									} catch (Exception e) {
										// no Op
									}
									result = true;
									break;
								case R.id.action_remove:
									MaterialDialog deleteDialog = Dialog.createDeleteDialog(mActivity,
											new MaterialDialog.SingleButtonCallback() {
												@Override
												public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
													// The position captured when the row was bound is
													// the one later passed to removeItem after the
													// dialog closes.
													mCurrentDeletePosition = position;
													mCurrentDelete = model;
													dialog.dismiss();
													mRemoveLoadingDialog.show(mFragment.getChildFragmentManager(),
															"shippingFeeProfileDeleteDialog");
												}
											});
									deleteDialog.show();
									result = true;
									break;
								default:
									break;
							}
							// True only for edit and remove, so other menu items fall through to
							// default handling.
							return result;
						}
					});
					popupMenu.show();
				}
			});
		}
	}

	/**
	 * Holds one profile row's views, which are bound from item_shipping_profile through the
	 * InjectView annotations.
	 */
	private final static class HolderShippingFeeProfile extends RecyclerBaseViewHolder {

		@InjectView(R.id.item_shipping_profile_layout)
		public View vLayout;
		@InjectView(R.id.shipping_profile_title)
		public TextView tvTitle;
		@InjectView(R.id.shipping_profile_modes)
		public TextView tvModes;
		@InjectView(R.id.shipping_profile_products)
		public TextView tvProducts;
		@InjectView(R.id.shipping_profile_more_button)
		public View vMoreButton;
		@InjectView(R.id.shipping_profile_check_layout)
		public View vCheckLayout;

		public HolderShippingFeeProfile(final View itemView) {
			super(itemView);
		}
	}
}
