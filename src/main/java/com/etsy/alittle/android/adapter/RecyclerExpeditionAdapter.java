/*
 * Lists shipping options with their label, their price or a free label, and a check mark on the
 * selected row. Tapping an unselected option records its position and id and asks the dialog
 * fragment to show its loading state. The list is filled once in the constructor through the base
 * addAll. The selected row is tracked by adapter position in mSelectedPosition, and
 * getSelectedExpeditionId exposes the id of the last tapped option.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.fragment.cart.ExpeditionDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * list of selectable expeditions
 */
public class RecyclerExpeditionAdapter extends RecyclerEntityAdapter<Cart.Expedition> {

    private static final String TAG = RecyclerExpeditionAdapter.class.getSimpleName();
    /**
     * Id of the last tapped option; 0 until a row is tapped.
     */
    private int selectedExpeditionId;
    private ExpeditionDialogFragment mExpeditionDialog;
    /**
     * Adapter position whose check mark is shown; set by the constructor and on each accepted tap.
     */
    private int mSelectedPosition;

    public static final class Holder  extends RecyclerBaseViewHolder {

        @InjectView(R.id.info_text)
        public TextView tvInfoText;

        @InjectView(R.id.info_secondary)
        public TextView tvInfoSecondary;

        @InjectView(R.id.btn_check)
        public ImageView tvItemCheck;

        @InjectView(R.id.item_checkable_layout)
        public View vLayout;

        public Holder(View v) {
            super(v);

        }
    }

    public int getSelectedExpeditionId() {
        return selectedExpeditionId;
    }

    public RecyclerExpeditionAdapter(Fragment fragment, ExpeditionDialogFragment dialog,
                                     List<Cart.Expedition> elements, int selectedPosition) {
        super(fragment.getActivity(), fragment);

        mSelectedPosition = selectedPosition;
        // The base constructor has already added the hidden footer, so the elements go in before
        // it starting at index 0, and elements whose id repeats an existing item are removed from
        // the given list itself.
        addAll(elements);
        mExpeditionDialog = dialog;
    }

    /**
     * Filled by the RoboGuice member injection in the base constructor; shown when a price is 0 or
     * less.
     */
    @InjectResource(R.string.all_free_f)
    private String mFreeText;

    /**
     * Ids come from each expedition's hashCode rather than its id field.
     */
    @Override
    public long getItemId (int position) {
        // bad hack
        return items.get(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_info_checked, parent, false);

            vh = new Holder(itemView);
        }
        else
            vh = super.onCreateViewHolder(parent, viewType);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        if (viewHolder instanceof RecyclerEntityAdapter.Header) {
            return;
        }

        if (viewHolder instanceof RecyclerEntityAdapter.Footer) {
            return;
        }

        final Cart.Expedition model = items.get(position);
        final Holder holder = (Holder) viewHolder;

        // set data
        holder.tvInfoText.setText(model.getLabel());
        holder.tvInfoSecondary.setText(model.getPrice() > 0 ? StringUtil.formattedPrice(model.getPrice()) : mFreeText);
        // The check mark follows the stored position, not the model's isSelected flag.
        holder.tvItemCheck.setVisibility(mSelectedPosition == position ? View.VISIBLE : View.GONE);

        CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // A tap on an option already marked selected does nothing; otherwise the position
                // and id are stored before the dialog shows its loading state, and no rows are
                // rebound here.
                if (model.isSelected() == false) {
                    mSelectedPosition = position;
                    selectedExpeditionId = model.getId();

                    mExpeditionDialog.showLoadingDialog(ExpeditionDialogFragment.TAG);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Same mapping as in the base class, but the Integer id is compared by value: -1 is the
        // footer, -2 the header, and a null or any other id an entity row.
        int viewType = 0;
        Cart.Expedition item = items.get(position);

        // get standard view type
        if (item.getId() == null)
            viewType = 0;
        else if (item.getId() == -1)    // footer marker progress
            viewType = 1;
        else if (item.getId() == -2)    // cabecera after
            viewType = 2;

        return viewType;
    }

    @Override
    public void addMarker() {
        // A blank expedition is the footer placeholder; the base class gives it id -1.
        super.addMarker(new Cart.Expedition());
    }

    @Override
    public void addHeaderView(View view) {
        super.addHeaderView(new Cart.Expedition(), view);
    }
}
