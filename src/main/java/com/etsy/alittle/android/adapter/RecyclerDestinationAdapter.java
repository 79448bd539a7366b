/*
 * Lists shipping destination countries and records which one the user picks. The constructor loads
 * the country list and the starting selection. Each bind shows a check mark on the country whose
 * name equals selectedCountry. Tapping an unchecked row stores its name, and then asks the
 * destination dialog to show its loading dialog. getSelectedCountry returns the latest pick to
 * callers.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.entity.common.Country;
import com.etsy.alittle.android.fragment.cart.DestinationDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.ui.view.CircledImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class RecyclerDestinationAdapter extends RecyclerEntityAdapter<Country> {
    private static final String TAG = RecyclerDestinationAdapter.class.getSimpleName();

    protected DestinationDialogFragment mDestinationDialog;

    /**
     * Name of the chosen country; the same name is compared against each row's country name.
     */
    private String selectedCountry;

    public String getSelectedCountry() {
        return selectedCountry;
    }

    public RecyclerDestinationAdapter(Fragment fragment, DestinationDialogFragment dialog,
                                      ArrayList<Country> countries, String selectedCountry) {
        super(fragment.getActivity(), fragment);
        this.selectedCountry = selectedCountry;
        addAll(countries);
        mDestinationDialog = dialog;
    }

    @Override
    public long getItemId(int position) {
        // A row's id is the hash code of its Country.
        return items.get(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        // View type 0 is a country row; any other type gets the superclass's holder.
        if (viewType == 0) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_facet_item, viewGroup, false);
            holder = new Holder(view);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);

        if ((viewHolder instanceof Footer) || (viewHolder instanceof Header)) return;

        final Country model = items.get(position);
        final Holder holder = (Holder) viewHolder;

        holder.tvItemName.setText(model.getDisplayName());
        holder.tvItemCheck.setVisibility((model.getName().equals(selectedCountry)) ? View
                .VISIBLE : View.GONE);
        // Destination rows never show an image, so the swatch is always hidden.
        holder.ivItemImage.setVisibility(View.GONE);

        CompatUtil.setOnClickListener(holder.layout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Only a row without a check mark reacts, so tapping the country that is already
                // chosen does nothing.
                if (holder.tvItemCheck.getVisibility() == View.GONE) {
                    selectedCountry = model.getName();

                    mDestinationDialog.showLoadingDialog(DestinationDialogFragment.TAG);

                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        final Country model = items.get(position);
        // Rows with id -1 get view type 1 and rows with id -2 get view type 2. A null id or any
        // other id gives type 0, so a country with id 42 is an ordinary row.
        return (model.getId() == null) ? 0 : (model.getId().intValue() == -1) ? 1 : (model.getId().intValue() == -2) ? 2 : 0;
    }

    @Override
    public void addMarker() {
        // The marker and header rows are each held in the items list by an empty Country.
        addMarker(new Country());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Country(), view);
    }

    /**
     * Views of one destination row, bound from the item_facet_item layout by field injection.
     */
    public static final class Holder extends RecyclerBaseViewHolder {

        @InjectView(R.id.item_facet_layout)
        public View layout;

        @InjectView(R.id.info_text)
        public TextView tvItemName;

        @InjectView(R.id.btn_check)
        public ImageView tvItemCheck;

        @InjectView(R.id.info_image)
        public CircledImageView ivItemImage;

        public Holder(View view) {
            super(view);
        }
    }
}
