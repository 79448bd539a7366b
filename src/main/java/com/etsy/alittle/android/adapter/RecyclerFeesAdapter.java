/*
 * Shows a flat list of shipping fees, one row each with destination country, transport mode,
 * first-article price, additional-article price and dispatch delay. Rows come only from addAll,
 * which appends to the list and refreshes the whole view; this class never removes them. Every
 * position reports view type 1 and gets a HolderFee.
 */
package com.etsy.alittle.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.common.ShippingFees;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class RecyclerFeesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = RecyclerFeesAdapter.class.getSimpleName();
	
	/**
	 * Owned by the adapter; addAll copies the given elements into it.
	 */
	private List<ShippingFees.Fees.Fee> items = new ArrayList<ShippingFees.Fees.Fee>(); 

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		
		// gets the view for our recycled object
		View recycledView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fee, viewGroup, false);

		// puts it into our view holder
		return new HolderFee(recycledView);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		
		// grabs the item from our row
		final ShippingFees.Fees.Fee model = items.get(position);

		// grabs our easy access view holder object
		final HolderFee holder = (HolderFee)viewHolder;
		
		holder.tvDestination.setText(model.getCountry());
		holder.tvTransportMode.setText(model.getTransportModeLabel());
		holder.tvFirstArticle.setText(model.getPrice());
		holder.tvPlusArticle.setText(model.getAdditionalPrice());
		holder.tvDelay.setText(model.getExpeditionDelay());
	}
	
	public void addAll(List<ShippingFees.Fees.Fee> list) {
		// A null list throws; an empty one still triggers a full refresh.
		items.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public int getItemViewType(int position) {

		// A single row type, so onCreateViewHolder ignores viewType.
		return 1;
	}

	/**
	 * Fee row views, injected by id from item_fee.
	 */
	public static final class HolderFee extends RecyclerBaseViewHolder {
		
		@InjectView(R.id.fee_destination)
		public TextView tvDestination;
		
		@InjectView(R.id.fee_transport_mode)
		public TextView tvTransportMode;
		
		@InjectView(R.id.fee_first_article)
		public TextView tvFirstArticle;
		
		@InjectView(R.id.fee_plus_article)
		public TextView tvPlusArticle;
		
		@InjectView(R.id.fee_delay)
		public TextView tvDelay;

		public HolderFee(View itemView) {
			super(itemView);
		}

	}
}
