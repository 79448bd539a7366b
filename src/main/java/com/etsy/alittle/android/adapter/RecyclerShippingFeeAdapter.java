/*
 * Lists the shipping fees of one shipping profile: each fee row shows country, mode, weight and
 * price, and an add-mode button row is marked by an item id of -4. Deleting runs in steps through
 * shared fields. The delete button opens a confirmation, and confirming stores the row's position
 * and fee and shows a loading dialog. The dialog's displayed callback sends the delete request and
 * records the outcome as a status, and the dismissed callback removes the row on success and
 * clears the pending fields. Tapping a row or the add button opens the fee form for the profile,
 * and a profile without an id is saved first.
 */
package com.etsy.alittle.android.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ShippingFeeFormActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.shippingfee.ShippingFeeProfileFormFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.ShippingFeeService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerShippingFeeAdapter extends RecyclerEntityAdapter<ShippingFee> {

    /**
     * Profile whose fees are listed; the add button replaces it with the saved profile when it
     * forces a first save.
     */
    private ShippingFeeProfile mCurrentProfile;
    private ShippingFeeProfileFormFragment mFragment;
    /**
     * Fee and position awaiting deletion: both are set on confirmation and cleared on dismissal,
     * and -1 means no deletion is pending.
     */
    private ShippingFee mCurrentDelete;
    private int mCurrentDeletePosition = -1;

    @Inject
    private LoadingDialogFragment mRemoveLoadingDialog;

    @InjectResource(R.string.error_no_connection)
    private String mConnectionErrorString;

    public RecyclerShippingFeeAdapter(ShippingFeeProfileFormFragment fragment, ShippingFeeProfile currentProfile) {
        super(fragment.getActivity(), fragment);
        mCurrentProfile = currentProfile;
        mFragment = fragment;
        // The injected dialog must already be present here, since its listener is attached in the
        // constructor; that listener drives the whole delete request.
        mRemoveLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // With nothing pending or no profile there is nothing to delete, so the dialog
                // closes at once and the dismissal handler resets the pending state.
                if (mCurrentDelete == null || mCurrentProfile == null) {
                    mRemoveLoadingDialog.dismissAllowingStateLoss();
                    return;
                }
                ShippingFeeService.deleteFee(mCurrentProfile.getId(),
                        mCurrentDelete.getId(), new DAOCallback<ShippingFee>() {

                    @Override
                    public Fragment getSourceFragment() {
                        return mFragment;
                    }

                    @Override
                    public void onResponse(ShippingFee response) {
                        // Status 3 is the value the dismissal handler checks before removing the
                        // row; the error callbacks set 0 with the API error or the connection
                        // message instead.
                        mRemoveLoadingDialog.setStatus(3);
                    }

                    @Override
                    public void onAPIError(ApiException<ShippingFee> error) {
                        mRemoveLoadingDialog.setStatus(0, error);
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        mRemoveLoadingDialog.setStatus(0, mConnectionErrorString);
                    }
                });
            }

            @Override
            public void onLoadingDialogDismissed() {
                // The row is removed only after a successful request, using the position captured
                // at confirmation; the reset that follows runs for every outcome, so a later
                // delete starts clean.
                if (mRemoveLoadingDialog.getStatus() == 3) {
                    removeItem(mCurrentDeletePosition);
                }
                mCurrentDeletePosition = -1;
                mCurrentDelete = null;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 3 inflates a fee row and type 4 the add button; every other type is built by the
        // parent adapter.
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shipping_fee, parent, false);
            holder = new HolderShippingFee(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shipping_fee_action, parent, false);
            holder = new HolderAddModeButton(view);
        } else {
            holder = super.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    @Override
    public void addMarker() {
        // The parent's addMarker and addHeaderView take an item for the slot, so an empty
        // ShippingFee fills it.
        addMarker(new ShippingFee());
    }

    @Override
    public void addHeaderView(View headerView) {
        addHeaderView(new ShippingFee(), headerView);
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 0 from the parent is refined: an item with id -4 becomes 4, and any other id
        // (for example 12) becomes 3.
        int type = super.getItemViewType(position);
        if (type == 0) {
            // an item with id -4 stands for the "add shipping mode" button
            type = items.get(position).getId().equals(-4) ? 4 : 3;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        if (!(holder instanceof Footer) && !(holder instanceof Header)) {
            if (holder instanceof HolderShippingFee) {
                final ShippingFee model = items.get(position);
                HolderShippingFee shippingHolder = (HolderShippingFee) holder;
                shippingHolder.mTitle.setText(model.getCountry().getLabel());
                shippingHolder.mType.setText(String.format("%s, %s",
                        model.getShippingMode().getLabel(),
                        StringUtil.formattedWeightShortUnit(model.getWeight())));
                // Price text: a price of 0 shows the free-shipping label, and a nonzero price with
                // no additional price shows only the price. Otherwise both formatted prices fill
                // the shipping-price template, e.g. price 5 and additional price 2.
                if (model.getPrice() == 0) {
                    shippingHolder.mPrice.setText(mActivity.getString(R.string.shipping_profile_shipping_mode_free_shipping));
                } else {
                    if (model.getAdditionalPrice() == 0) {
                        shippingHolder.mPrice.setText(StringUtil.formattedPrice(model.getPrice()));
                    } else {
                        shippingHolder.mPrice.setText(StringUtil.format(
                                mActivity.getString(R.string.shipping_profile_shipping_modes_shipping_price),
                                StringUtil.formattedPrice(model.getPrice()),
                                StringUtil.formattedPrice(model.getAdditionalPrice())));
                    }
                }
                // remove item
                CompatUtil.setOnClickListener(shippingHolder.mDeleteButton, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        final MaterialDialog deleteDialog = Dialog.createDeleteDialog(mActivity,
                                new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The position and fee captured at bind time are stored only on
                                // confirmation, so cancelling leaves no pending delete; the
                                // loading dialog's displayed callback then reads them.
                                mCurrentDeletePosition = position;
                                mCurrentDelete = model;
                                dialog.dismiss();
                                mRemoveLoadingDialog.show(mFragment.getChildFragmentManager(), "shippingFeeDeleteDialog");
                            }
                        });
                        deleteDialog.show();
                    }
                });
                CompatUtil.setOnClickListener(shippingHolder.vLayout, new TrackingOnClickListener() {

                    @Override
                    public void onViewClick(View v) {
                        try {
                            // Request code 1 with the profile id and this fee opens the form to
                            // edit the fee.
                            Navigator.navigateForResult(mActivity, 1,
                                    ShippingFeeFormActivity.class, new Navigator.Param("id", mCurrentProfile.getId()),
                                    new Navigator.Param("data", model));
                        } catch (Exception ex) {

                        }
                    }
                });
            } else if (holder instanceof HolderAddModeButton) {
                HolderAddModeButton addModeHolder = (HolderAddModeButton) holder;
                CompatUtil.setOnClickListener(addModeHolder.mButton, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // A profile without an id is saved first through the fragment; the form
                        // then opens with the saved profile's id, and that profile replaces
                        // mCurrentProfile for later taps and deletes.
                        if (mCurrentProfile.getId() != null) {
                            Navigator.navigateForResult(mActivity, 1,
                                    ShippingFeeFormActivity.class, new Navigator.Param("id", mCurrentProfile.getId()));
                        } else {
                            mFragment.launchSave(new ShippingFeeProfileFormFragment.OnSaveFinishedListener() {
                                @Override
                                public void onSaveFinished(ShippingFeeProfile profile) {
                                    mCurrentProfile = profile;
                                    Navigator.navigateForResult(mActivity, 1,
                                            ShippingFeeFormActivity.class, new Navigator.Param("id", mCurrentProfile.getId()));
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Fee row views are found by id; vLayout is the whole row, and tapping it opens the edit form.
     */
    private final static class HolderShippingFee extends RecyclerBaseViewHolder {

        @InjectView(R.id.shipping_mode_title)
        public TextView mTitle;

        @InjectView(R.id.shipping_mode_type)
        public TextView mType;

        @InjectView(R.id.shipping_mode_price)
        public TextView mPrice;

        @InjectView(R.id.shipping_mode_delete_button)
        public View mDeleteButton;

        @InjectView(R.id.item_shipping_mode_layout)
        public View vLayout;

        public HolderShippingFee(View view) {
            super(view);
        }
    }

    /**
     * Holds the button of the add-mode row.
     */
    private final static class HolderAddModeButton extends RecyclerBaseViewHolder {

        @InjectView(R.id.shipping_mode_add_button)
        public View mButton;

        public HolderAddModeButton(View view) {
            super(view);
        }
    }
}
