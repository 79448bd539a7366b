/*
 * Shows the same product grid as RecyclerProductAdapter, but inflates each card from the
 * product_in_shop layout. All binding, span and click handling is inherited unchanged.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;

import com.etsy.alittlemarket.android.R;

public class RecyclerProductInShopAdapter extends RecyclerProductAdapter {

    private static final String TAG = RecyclerProductInShopAdapter.class.getSimpleName();

    public RecyclerProductInShopAdapter(final Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getViewHolderLayoutId() {
        return R.layout.product_in_shop;
    }
}
