/*
 * Shows favorite products with everything inherited from RecyclerProductAdapter except the row
 * layout, which is item_favorite_product.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;

import com.etsy.alittlemarket.android.R;

public class RecyclerFavoriteProductAdapter extends RecyclerProductAdapter {

	private static final String TAG = RecyclerFavoriteProductAdapter.class.getSimpleName();

	public RecyclerFavoriteProductAdapter(
			Fragment fragment) {
		super(fragment);
	}

    @Override
    protected int getViewHolderLayoutId() {
        return R.layout.item_favorite_product;
    }
}
