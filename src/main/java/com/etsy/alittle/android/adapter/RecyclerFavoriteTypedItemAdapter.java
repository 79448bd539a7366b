package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.alittlemarket.android.R;

public class RecyclerFavoriteTypedItemAdapter extends RecyclerTypedItemAdapter {

	private static final String TAG = RecyclerFavoriteTypedItemAdapter.class.getSimpleName();

	public RecyclerFavoriteTypedItemAdapter(
			Fragment fragment) {
		super(fragment);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		RecyclerView.ViewHolder holder = null;

		// creates an holder for a Seller
		if (viewType == 3) {
			// gets the view for our recycled object
			View recycledView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_favorite_seller_small, viewGroup, false);

			// puts it into our view holder
			holder = new HolderSeller(recycledView);
		
		// otherwise we use the default behavior
		} else {
			
			holder = super.onCreateViewHolder(viewGroup, viewType);
			
		}

		return holder;
	}
}
