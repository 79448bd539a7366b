/*
 * Lists countries for picking one, on top of RecyclerSimpleListAdapter, which supplies item and
 * title holders. Item rows show the name and a check mark on the current choice, and a tap hands
 * the country to the OnItemSelected callback. Title rows show only the display name.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.entity.common.Country;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;

public class RecyclerCountryAdapter extends RecyclerSimpleListAdapter<Country> {

    public RecyclerCountryAdapter(Fragment fragment, Country currentSelected,
                                  OnItemSelected<Country> onItemSelected) {
        super(fragment, currentSelected, onItemSelected);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);

        if ((viewHolder instanceof Footer) || (viewHolder instanceof Header)) return;

        final Country model = items.get(position);

        // The superclass's holder type decides how the row is bound: HolderItem is a selectable
        // country and HolderItemTitle is a section title.
        if (viewHolder instanceof HolderItem) {
            final HolderItem holder = (HolderItem) viewHolder;
            holder.picture.setVisibility(View.GONE);
            holder.value.setText(model.getDisplayName());

            // The match is by country name. With no current selection, no row shows a check mark.
            holder.check.setVisibility(mCurrentSelected != null && model.getName().equals
                    (mCurrentSelected.getName()) ? View.VISIBLE : View.GONE);
            CompatUtil.setOnClickListener(holder.layout, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    mOnItemSelected.onSelect(model);
                }
            });
        } else if (viewHolder instanceof HolderItemTitle) {
            final HolderItemTitle holder = (HolderItemTitle) viewHolder;
            holder.title.setText(model.getDisplayName());
        }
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
}
