/*
 * Dialog that shows a vertical list of entities under a title, with a back control that dismisses
 * it. show(title, currentItem, fm, tag) stores the title and current item before the dialog is
 * shown, and onViewCreated later copies the title into the view, so callers must use that
 * overload. Subclasses must assign mAdapter before the view is created, because onViewCreated
 * hands it to the RecyclerView. This class only stores the OnItemSelected listener.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.adapter.RecyclerSimpleListAdapter;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public abstract class AbstractSimpleListDialogFragment<T extends AbstractEntity> extends TrackingAbstractBaseDialogFragment {

    @InjectView(R.id.dialog_simple_list_list)
    protected RecyclerView mRecyclerView;

    protected RecyclerSimpleListAdapter<T> mAdapter;

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;

    @InjectView(R.id.dialog_title)
    private TextView mTitle;
    private String mTitleString;

    protected OnItemSelected<T> onItemSelected;

    /**
     * Item passed to show; this class only stores it for subclasses.
     */
    protected T mCurrentItem;

    public void setOnItemSelected(OnItemSelected<T> onItemSelected) {
        this.onItemSelected = onItemSelected;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_simple_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle.setText(mTitleString);

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Dismissing with state loss avoids an exception when the click arrives after the
                // host's state has been saved.
                dismissAllowingStateLoss();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void show(String title, T currentItem,FragmentManager fm, String tag) {
        // Both fields are set before the dialog is shown so they are ready when onViewCreated
        // runs; a null title leaves the title view empty.
        mTitleString = title;
        mCurrentItem = currentItem;
        show(fm, tag);
    }

    public interface OnItemSelected<T extends AbstractEntity> {
        void onSelect(T brand);
    }
}
