/*
 * Generic base for dialogs that edit a list of entities in a RecyclerView. show(items, ...) makes
 * two deep copies of the input: a working list mItems for the subclass to display and a snapshot
 * mOldItems. hasChanged compares the snapshot with the adapter's current items to drive
 * FormDialogFragment's unsaved-changes check. Subclasses build the adapter in init, which runs at
 * the end of onViewCreated after the layout manager is set.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public abstract class ListDialogFragment<T extends AbstractEntity> extends FormDialogFragment {
    public static final String TAG = ListDialogFragment.class.getSimpleName();

    protected ArrayList<T> mItems;
    protected ArrayList<T> mOldItems;

    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;

    protected RecyclerEntityAdapter<T> mAdapter;

    @Inject
    protected LoadingDialogFragment mLoadingDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        mRecyclerView.setLayoutManager(layoutManager);
        // improve performance
        mRecyclerView.setHasFixedSize(true);

        // Replaces the listener the parent set on the back view. When nothing needs confirming, it
        // also closes a visible loading dialog and dismisses with state loss allowed.
        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (hasToCheck() && hasChanged()) {
                    mExitDialog.show();
                } else {
                    if (mLoadingDialog.isVisible()){
                        mLoadingDialog.dismissAllowingStateLoss();
                    }
                    dismissAllowingStateLoss();
                }
            }
        });

        init();
    }

    protected abstract void init();

    /**
     * Deep-copies by serialising the list to JSON and reading it back as a list of the first
     * element's runtime class, so edits to the copy don't touch the caller's objects. For example,
     * two entities become a JSON array of two objects and then a new list of two new instances. A
     * null or empty input, or a Jackson failure, yields an empty list.
     */
    protected ArrayList<T> copyItems(List<T> items) {
        ArrayList<T> itemsCopy = new ArrayList<T>();

        if (items != null && !items.isEmpty()) {
            try {
                itemsCopy = JacksonRequest.getObjectMapper().readValue(JacksonRequest.getObjectMapper().writeValueAsString(items),
                        JacksonRequest.getObjectMapper().getTypeFactory().constructCollectionType(List.class, items.get(0).getClass()));
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        return itemsCopy;
    }

    @Override
    protected boolean hasChanged() {
        boolean hasChanged;
        if (mAdapter == null || mOldItems == null) {
            hasChanged = false;
        } else {
            // ArrayList.equals compares size and then each element in order with the element's
            // equals, so reordering the items also counts as a change.
            hasChanged = !mOldItems.equals(mAdapter.getItems());
        }
        return hasChanged;
    }

    public void show(List<T> items, String title, FragmentManager manager, String tag) {
        mItems = copyItems(items);
        mOldItems = copyItems(items);
        show(title, manager, tag);
    }

    public void showLoadingDialog(String tag) {
        mLoadingDialog.show(getChildFragmentManager(), LoadingDialogFragment.TAG + "." + tag);
    }
}
