/*
 * Base for product-list fragments that load pages into an infinite vertical list. It reads an
 * optional "state" argument and sets the first page to zero before the parent builds the view. A
 * refresh is a reset followed by a new load. Subclasses supply the loading and a hook for quantity
 * edits.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;

public abstract class AbstractCatalogFragment extends AbstractInfiniteLoadingVerticalFragment<Product> {
    private static final String TAG = AbstractCatalogFragment.class.getSimpleName();
    protected String state;

    public abstract void onEditQuantity();

    @Override
    public void loadData() {
        // implement in subclass
    }

    @Override
    public void refreshData() {
        resetData();
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFirstPage = 0;

        // state stays null when there are no arguments or no "state" key, and subclasses pass it
        // on unchanged.
        if (getArguments() != null) {
            state = getArguments().getString("state", null);
        }

        mRootView = super.onCreateView(getActivity().getLayoutInflater(), container, savedInstanceState);
        return mRootView;
    }
}
