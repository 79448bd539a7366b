/*
 * Shows facet items as rows with a colour swatch, a label and a check mark, and lets the user pick
 * up to maxItem of them. onCreateViewHolder inflates the row layout for view type 0 and leaves
 * other types to RecyclerSimpleItemAdapter. onBindViewHolder reads the items and selectedItems
 * lists and the footerVisible flag. Each tap on a row changes selectedItems, passes the whole list
 * to the dialog fragment through updateInfo, and then redraws every row.
 */
package com.etsy.alittle.android.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.entity.common.SimpleItem;
import com.etsy.alittle.android.fragment.common.MultipleSimpleItemsDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.ui.view.CircledImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import roboguice.inject.InjectView;

public class RecyclerColorItemAdapter extends RecyclerSimpleItemAdapter {
    private static final String TAG = RecyclerColorItemAdapter.class.getSimpleName();

    public RecyclerColorItemAdapter(MultipleSimpleItemsDialogFragment dialogFragment,
                                    List<SimpleItem> items,
                                    List<String> selectedItems, int maxItem) {
        super(dialogFragment, items, selectedItems, maxItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        // View type 0 is an ordinary item row; any other type gets the superclass's holder.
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
        // This method does not call super, so it sets the footer marker's visibility itself before
        // skipping footer and header rows.
        if (viewHolder instanceof Footer) {
            final Footer holder = (Footer) viewHolder;
            holder.vMarker.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        }

        if ((viewHolder instanceof Footer) || (viewHolder instanceof Header)) return;

        final SimpleItem model = items.get(position);
        final Holder holder = (Holder) viewHolder;

        // The item's name doubles as a colour string: "#FF0000" parses to opaque red and shows a
        // bordered swatch, while a name that Color.parseColor rejects hides the swatch.
        try {
            final int itemColor = Color.parseColor(model.getName());
            holder.ivItemImage.setVisibility(View.VISIBLE);
            holder.ivItemImage.setBorderColor(ContextCompat.getColor(mActivity, R.color.alittle_bg));
            holder.ivItemImage.setColor(itemColor);
        } catch (Exception e) {
            holder.ivItemImage.setVisibility(View.GONE);
        }

        holder.tvItemName.setText(model.getDisplayName());
        // Selection is tracked by item name, not by display name, so the check mark and the toggle
        // below both compare names.
        holder.tvItemCheck.setVisibility((selectedItems.contains(model.getName())) ? View
                .VISIBLE : View.GONE);

        CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // A tap on a selected row always removes it. A tap on an unselected row adds it
                // only while fewer than maxItem are chosen: with maxItem 3 and three already
                // selected, the tap does nothing. Every change notifies the dialog first and then
                // redraws all rows so their check marks match the list.
                if (selectedItems.contains(model.getName())) {
                    selectedItems.remove(model.getName());
                    mDialogFragment.updateInfo(selectedItems);
                    notifyDataSetChanged();
                } else if (selectedItems.size() < maxItem) {
                    selectedItems.add(model.getName());
                    mDialogFragment.updateInfo(selectedItems);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Views of one item row, bound from the item_facet_item layout by field injection.
     */
    public static final class Holder extends RecyclerBaseViewHolder {

        @InjectView(R.id.item_facet_layout)
        public View vLayout;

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
