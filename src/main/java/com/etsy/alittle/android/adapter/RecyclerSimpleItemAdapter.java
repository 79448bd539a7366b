/*
 * Lists SimpleItem entries with a check mark and lets the user pick up to maxItem of them by
 * tapping, inside a MultipleSimpleItemsDialogFragment. The selection is a list of item names
 * shared with the caller. Every change to it is reported to the dialog through updateInfo and
 * followed by a full refresh, so the check marks redraw. Items with a null id, or an id other than
 * -1 or -2, use the checkable row layout; ids -1 and -2 are built by the superclass.
 */
package com.etsy.alittle.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.entity.common.SimpleItem;
import com.etsy.alittle.android.fragment.common.MultipleSimpleItemsDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class RecyclerSimpleItemAdapter extends RecyclerEntityAdapter<SimpleItem> {
    private static final String TAG = RecyclerSimpleItemAdapter.class.getSimpleName();

    /**
     * Names of the selected items, held in the same list object the constructor received, so
     * changes are visible to whoever passed it in. An item counts as selected when its name is in
     * this list.
     */
    protected List<String> selectedItems;

    /**
     * Returns the live selection list, not a copy.
     */
    public List<String> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Upper bound on selections; with 0, no item can be picked.
     */
    protected int maxItem;

    protected MultipleSimpleItemsDialogFragment mDialogFragment;

    public RecyclerSimpleItemAdapter(MultipleSimpleItemsDialogFragment fragment, List<SimpleItem> items, List<String> selectedItems, int maxItem) {
        super(fragment.getActivity(), fragment);
        mDialogFragment = fragment;
        this.selectedItems = selectedItems;
        // A null selection becomes an empty list, so later contains, add and remove calls need no
        // null checks.
        if (this.selectedItems == null)
            this.selectedItems = new ArrayList<>();
        this.maxItem = maxItem;
        // Items are added only after the selection and limit are set.
        addAll(items);
    }

    public void clearSelectedItems() {
        // Nothing is reported or redrawn when the selection is already empty.
        if (selectedItems != null && !selectedItems.isEmpty()) {
            selectedItems.clear();
            mDialogFragment.updateInfo(selectedItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        SimpleItem product = items.get(position);
        // Ids come from the item's hashCode, so items that hash alike share an id.
        return product.hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 0) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_info_checked, viewGroup, false);

            viewHolder = new Holder(itemView);
        } else {
            viewHolder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // Marker and header rows have no Holder, so they must return before the cast below.
        if (viewHolder instanceof Footer || viewHolder instanceof Header) return;

        final SimpleItem model = items.get(position);

        Holder holder = (Holder) viewHolder;

        holder.tvItemName.setText(model.getDisplayName());
        // Matching is by name, so two items with the same name show and toggle together.
        holder.tvItemCheck.setVisibility(selectedItems.contains(model.getName()) ? View.VISIBLE : View.GONE);

        CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View paramView) {
                // A tap on a selected item always deselects it. A tap on an unselected item
                // selects it only while fewer than maxItem names are chosen. Example: with maxItem
                // 3 and three chosen, tapping a fourth item is ignored with no feedback until one
                // is removed.
                if (selectedItems.contains(model.getName())) {
                    selectedItems.remove(model.getName());
                    mDialogFragment.updateInfo(selectedItems);
                    notifyDataSetChanged();
                } else {
                    if (selectedItems.size() < maxItem) {
                        selectedItems.add(model.getName());
                        mDialogFragment.updateInfo(selectedItems);
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        SimpleItem model = items.get(position);
        // The null id is tested first, so the comparisons with -1 and -2 never unbox a null.
        return (model.getId() == null) ? 0 : (model.getId() == -1) ? 1 : (model.getId() == -2) ? 2 : 0;
    }

    @Override
    public void addMarker() {
        addMarker(new SimpleItem());
    }

    @Override
    public void addHeaderView(final View view) {
        addHeaderView(new SimpleItem(), view);
    }

    public static class Holder extends RecyclerBaseViewHolder {

        @InjectView(R.id.info_text)
        public TextView tvItemName;

        @InjectView(R.id.btn_check)
        public ImageView tvItemCheck;

        @InjectView(R.id.item_checkable_layout)
        public View vLayout;

        public Holder(View itemView) {
            super(itemView);
        }
    }


}
