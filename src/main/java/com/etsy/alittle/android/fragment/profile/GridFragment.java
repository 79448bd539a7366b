/*
 * Lays out an infinite-loading vertical list as a grid. init replaces the layout manager with a
 * GridLayoutManager whose span count and span sizes come from the adapter, then hands off to the
 * inherited setup and attaches the spacing decoration. The adapter must be a RecyclerGridAdapter.
 */
package com.etsy.alittle.android.fragment.profile;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.adapter.RecyclerGridAdapter;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.ui.GridItemDecoration;
import com.etsy.alittlemarket.android.R;

/**
 * AbstractFragment to display a recycler view in grid layout
 */
public abstract class GridFragment<T extends AbstractEntity> extends AbstractInfiniteLoadingVerticalFragment<T> {
    private static final String TAG = GridFragment.class.getSimpleName();

    private RecyclerView.ItemDecoration mGridItemDecoration;

    @Override
    protected void init(final RecyclerEntityAdapter<T> entityAdapter) {
        // Both the span count and the span size lookup come from the adapter, so any adapter that
        // is not a RecyclerGridAdapter makes this cast throw.
        mLayoutManager = new GridLayoutManager(getContext(), ((RecyclerGridAdapter) entityAdapter).getSpanCount());
        ((GridLayoutManager) mLayoutManager)
                .setSpanSizeLookup(((RecyclerGridAdapter) entityAdapter).getSpanSizeLookup());
        super.init(entityAdapter);

        setItemDecoration();
    }

    protected void setItemDecoration() {
        final int space = getResources().getDimensionPixelSize(R.dimen.space_normal);
        // The decoration is built once and then reused, so later calls keep the spacing and span
        // count from the first call.
        if (mGridItemDecoration == null) {
            mGridItemDecoration = new GridItemDecoration(space, ((RecyclerGridAdapter) adapter).getSpanCount());
        }
        // Removing before adding means repeated calls never attach the same decoration twice,
        // which would double the gaps between cells.
        mRecyclerView.removeItemDecoration(mGridItemDecoration);
        mRecyclerView.addItemDecoration(mGridItemDecoration);
    }

    @Override
    public void refreshData() {
        // mLayoutManager stays null until init has run, so the scroll back to the top is skipped
        // before then.
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPosition(0);
        }
        resetData();
        loadData();
    }
}
