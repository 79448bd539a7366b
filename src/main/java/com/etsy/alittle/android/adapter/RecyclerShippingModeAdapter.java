/*
 * Lists shipping modes as a single-choice list on top of RecyclerSimpleListAdapter. Each mode
 * shows its label, with a check mark on the mode whose id matches mCurrentSelected, and a tap
 * hands the mode to mOnItemSelected.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;

public class RecyclerShippingModeAdapter extends RecyclerSimpleListAdapter<ShippingFee.ShippingMode> {

	public RecyclerShippingModeAdapter(Fragment fragment, ShippingFee.ShippingMode currentSelected,
			OnItemSelected<ShippingFee.ShippingMode> onItemSelected) {
		super(fragment, currentSelected, onItemSelected);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		if (!(holder instanceof Footer) && !(holder instanceof Header)) {
			final ShippingFee.ShippingMode model = items.get(position);
			// Item rows hide the picture and show the label with a check mark; title rows only
			// show the label.
			if (holder instanceof HolderItem) {
				final HolderItem holderChoice = (HolderItem) holder;
				holderChoice.picture.setVisibility(View.GONE);
				holderChoice.value.setText(model.getLabel());
				// The match is made on id, and a null current selection shows no check on any row.
				holderChoice.check.setVisibility(mCurrentSelected != null && model.getId().equals(mCurrentSelected.getId()) ?
						View.VISIBLE : View.GONE);
				CompatUtil.setOnClickListener(holderChoice.layout, new TrackingOnClickListener() {
					@Override
					public void onViewClick(View view) {
						// The adapter does not change mCurrentSelected itself; the listener
						// decides what a selection does.
						mOnItemSelected.onSelect(model);
					}
				});
			} else if (holder instanceof HolderItemTitle) {
				final HolderItemTitle holderTitle = (HolderItemTitle) holder;
				holderTitle.title.setText(model.getLabel());
			}
		}
	}

	@Override
	public void addMarker() {
		// An empty ShippingMode fills the item slot of the marker row.
		addMarker(new ShippingFee.ShippingMode());
	}

	@Override
	public void addHeaderView(View view) {
		addHeaderView(new ShippingFee.ShippingMode(), view);
	}
}
