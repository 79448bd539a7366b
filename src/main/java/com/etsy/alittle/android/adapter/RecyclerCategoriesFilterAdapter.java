/*
 * Shows one level of the category filter inside CategoriesFilterDialogFragment, with one title per
 * row. Tapping a category with no subcategories submits it as the filter, while tapping one that
 * has subcategories asks the dialog to show the next level. The dialog is both the adapter's
 * fragment and the receiver of these calls.
 */
package com.etsy.alittle.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.metadata.Category;
import com.etsy.alittle.android.fragment.catalog.CategoriesFilterDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class RecyclerCategoriesFilterAdapter extends
        RecyclerEntityAdapter<Category> {

    private static final String TAG = RecyclerCategoriesFilterAdapter.class
            .getSimpleName();

    /**
     * Target of the submit and next-level calls made from row taps.
     */
    private CategoriesFilterDialogFragment mFilterDialog;

    public static final class HolderFilter extends RecyclerBaseViewHolder {

        @InjectView(R.id.info_text)
        public TextView tvFilterName;

        public HolderFilter(final View itemView) {
            super(itemView);
        }
    }

    public RecyclerCategoriesFilterAdapter(
            final CategoriesFilterDialogFragment filterDialog) {
        super(filterDialog.getActivity(), filterDialog);
        mFilterDialog = filterDialog;
        // Stable ids are turned off, so RecyclerView does not rely on getItemId to match rows.
        setHasStableIds(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                      int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 is a filter row; other types go to the base adapter.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.item_filter, viewGroup, false);
            holder = new HolderFilter(v);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
            final int position) {
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof RecyclerEntityAdapter.Footer
                || viewHolder instanceof RecyclerEntityAdapter.Header) {
            // NOP.
        } else {
            final Category model = items.get(position);
            HolderFilter holder = (HolderFilter) viewHolder;
            holder.tvFilterName.setText(model.getTitle());
            // The listener is set on the title's parent so the whole row layout responds to a tap.
            CompatUtil.setOnClickListener((ViewGroup)holder.tvFilterName.getParent(),
                    new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(View view) {
                            // A null or empty subcategory list marks a leaf, and a leaf is
                            // submitted; a category with, say, two subcategories opens the next
                            // level instead.
                            if (model.getCategories() == null
                                    || model.getCategories().isEmpty()) {
                                mFilterDialog
                                        .submitSelectedCategoriesFilter(model);
                            } else {
                                mFilterDialog
                                        .selectNextCategoriesFilter(model);
                            }
                        }
                    });
        }
    }

    @Override
    public void addMarker() {
        // An empty Category is the entity stored for the marker row, and addHeaderView does the
        // same for the header.
        addMarker(new Category());
    }

    @Override
    public void addHeaderView(View headerView) {
        super.addHeaderView(new Category(), headerView);
    }
}
