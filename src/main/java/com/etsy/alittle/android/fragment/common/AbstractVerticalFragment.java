/*
 * Loading fragment that shows entities in a vertical RecyclerView and registers that list as
 * mViewToHide, so every overlay covers the list. Subclasses call init with their adapter and
 * append results with addItems. After a load, handlePlaceholder shows the empty-state placeholder
 * only when the adapter holds nothing. emptyItems clears the overlay and the adapter before a
 * fresh load.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import roboguice.inject.InjectView;

public abstract class AbstractVerticalFragment<T extends AbstractEntity> extends AbstractLoadingFragment {

    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;

    protected RecyclerEntityAdapter<T> adapter;
    protected boolean isLoading = false;

    public RecyclerEntityAdapter<T> getAdapter() {
        return adapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vertical_recycler_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewToHide = mRecyclerView;
    }

    /**
     * Uses the injected mRecyclerView, so it must run after the view is created; setHasFixedSize
     * tells the list that item changes do not alter its own size.
     */
    protected void init(RecyclerEntityAdapter<T> adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.adapter = adapter;
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(this.adapter);
    }

    protected void emptyItems() {
        // The overlay is removed before the items are cleared, so a stale empty or error overlay
        // does not stay over the emptied list.
        LoaderUtil.removePlaceholder(mViewToHide);
        if (adapter != null) {
            adapter.removeAll(false);
        }
    }

    public void addItems(List<T> itemsToAdd) {
        // Needs init to have run; an empty batch is skipped without touching the adapter.
        if (itemsToAdd.size() != 0) {
            adapter.addAll(itemsToAdd);
        }
    }

    protected void handlePlaceholder() {
        // Needs the adapter from init; called after each load so an empty result shows the
        // placeholder and a filled one hides it.
        if (adapter.isEmpty()) {
            addPlaceholder();
        } else {
            removePlaceholder();
        }
    }

}
