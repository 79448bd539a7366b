/*
 * Base for horizontally scrolling lists of entities. It inflates a layout that contains a recycler
 * view, gives that view a horizontal LinearLayoutManager positioned at the start, and then calls
 * initAdapter so the subclass can create mAdapter and attach it.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

/**
 * Generic parent class for horizontal listing fragments
 */
public abstract class AbstractHorizontalFragment<T extends AbstractEntity> extends TrackingAbstractBaseFragment {

    @SuppressWarnings("unused") private static final String TAG = AbstractHorizontalFragment.class.getSimpleName();

    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;

    protected RecyclerEntityAdapter<T> mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_horizontal_recycler_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.scrollToPosition(0);
        mRecyclerView.setLayoutManager(layoutManager);

        // Called only after the layout manager is in place, so the adapter set up by the subclass
        // is bound to a recycler view that is already configured.
        initAdapter();
    }

    public abstract void initAdapter();
}
