/*
 * Lists facet items for profile search filters. Each item's name is shown with its result count,
 * and the event action string supplied to the superclass is profile_search_category. Everything
 * else is inherited from RecyclerSearchFacetItemAdapter.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.view.View;

import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.fragment.common.AbstractFilterDialogFragment;
import com.etsy.alittle.android.util.StringUtil;

public class RecyclerProfileFacetItemAdapter extends RecyclerSearchFacetItemAdapter {

    public RecyclerProfileFacetItemAdapter(final Fragment fragment, final AbstractFilterDialogFragment mDialogFragment) {
        super(fragment, mDialogFragment);
    }

    @Override
    protected void bindItemName(Facets.Facet.FacetItem model, Holder holder) {
        // Appends the count in brackets. For example, an item whose filter name is Red with count
        // 12 shows "Red (12)".
        holder.tvItemName.setText(StringUtil.format("%s (%d)",
                Facets.stringFilterName(model.getFacetName(), model.getName()), model.getCount()));
        // Set on every bind because rows are recycled.
        holder.vLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getEventAction() {
        return "profile_search_category";
    }
}
