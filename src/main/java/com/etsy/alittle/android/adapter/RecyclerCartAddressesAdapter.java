/*
 * Lists addresses with a check mark on the one whose id equals mAddressId and lets the user switch
 * the cart to another one. A tap only stores the new id and shows the injected
 * LoadingDialogFragment; the dialog's displayed callback sends CartService.editCart with mParam
 * and that id and sets the dialog status from the result. When the dialog is dismissed after a
 * success, the hosting activity is finished. mAddressId is thus the state shared between the row
 * click and the request, and it has to be set before the dialog is shown.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.cart.CartAddressesFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * The user's addresses for a cart: the current one is checked, and tapping another sets it as the
 * cart's billing or shipping address (the given cart param), then closes the screen.
 */
public class RecyclerCartAddressesAdapter extends RecyclerEntityAdapter<Address> {

    /**
     * Prefix of the fragment tag the loading dialog is shown under.
     */
    private static final String TAG = RecyclerCartAddressesAdapter.class.getSimpleName();

    /**
     * It is already used in the constructor body, so it has to be injected by the time the super
     * call returns.
     */
    @Inject
    private LoadingDialogFragment mLoadingDialog;

    /**
     * Overwritten on a tap before the dialog is shown; the request reads it only once the dialog
     * is displayed.
     */
    private int mAddressId;
    /**
     * Passed unchanged to every editCart call.
     */
    private final CartDAO.Param mParam;

    public RecyclerCartAddressesAdapter(CartAddressesFragment fragment, int addressId, CartDAO.Param param) {
        super(fragment.getActivity(), fragment);
        mAddressId = addressId;
        mParam = param;

        // The request starts once the loading dialog is up; a success closes the screen.
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // The id is sent as text, e.g. 17 becomes "17"; the two leading arguments are
                // always 0 here.
                CartService.editCart(0, 0, mParam, String.valueOf(mAddressId), new DAOCallback<Carts>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return mFragment;
                    }

                    @Override
                    public void onResponse(Carts response) {
                        // The items themselves are unchanged; rebinding moves the check mark to
                        // the new mAddressId.
                        notifyDataSetChanged();
                        // Status 4 is the value onLoadingDialogDismissed checks before finishing
                        // the activity.
                        mLoadingDialog.setStatus(4);
                    }

                    @Override
                    public void onAPIError(ApiException error) {
                        // Both error paths set status 0, so dismissing the dialog afterwards
                        // leaves the screen open.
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
                // Only the success status finishes the activity; a dismissal after an error
                // returns to the list.
                if (mLoadingDialog.getStatus() == 4) {
                    mActivity.finish();
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            return new HolderAddress(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_info_checked, viewGroup, false));
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof Footer || viewHolder instanceof Header) return;

        final Address model = items.get(position);
        HolderAddress holder = (HolderAddress) viewHolder;

        holder.tvAddress.setText(model.getSpannable(mActivity));
        // getId is a boxed Integer: the null check avoids an unboxing NullPointerException, and ==
        // then compares it unboxed with the int mAddressId.
        final boolean selected = model.getId() != null && model.getId() == mAddressId;
        holder.ivCheck.setVisibility(selected ? View.VISIBLE : View.GONE);

        // The whole row layout takes the tap, not just the text.
        CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Tapping the row that was checked at bind time sends nothing.
                if (!selected) {
                    // Stored first because the request reads mAddressId only when the dialog
                    // reports being displayed.
                    mAddressId = model.getId();
                    // Showing the dialog through the fragment's child fragment manager is what
                    // starts the request, via the displayed callback.
                    mLoadingDialog.show(mFragment.getChildFragmentManager(), TAG + "." + LoadingDialogFragment.TAG);
                }
            }
        });
    }

    @Override
    public void addMarker() {
        addMarker(new Address());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Address(), view);
    }

    private static final class HolderAddress extends RecyclerBaseViewHolder {
        @InjectView(R.id.item_checkable_layout)
        public View vLayout;
        @InjectView(R.id.info_text)
        public TextView tvAddress;
        @InjectView(R.id.btn_check)
        public ImageView ivCheck;

        public HolderAddress(View itemView) {
            super(itemView);
        }
    }
}
