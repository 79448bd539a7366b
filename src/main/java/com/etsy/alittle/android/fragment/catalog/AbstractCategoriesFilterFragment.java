/*
 * Base for category lists shown inside the categories filter dialog. Once the view exists, it sets
 * the dialog title and takes the parent fragment as the dialog. It then builds the filter adapter
 * around that dialog and wires the back button to the dialog's own back handling. Subclasses fill
 * the shared adapter with items.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.adapter.RecyclerCategoriesFilterAdapter;
import com.etsy.alittle.android.entity.metadata.Category;
import com.etsy.alittle.android.fragment.common.AbstractVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public abstract class AbstractCategoriesFilterFragment extends AbstractVerticalFragment<Category> {
    private static final String TAG = AbstractCategoriesFilterFragment.class.getSimpleName();

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;

    @InjectResource(R.string.catalog_categories_filter_dialog)
    private String mTitleString;

    @InjectView(R.id.dialog_title)
    protected TextView mTitle;

    protected RecyclerCategoriesFilterAdapter mFilterAdapter;

    protected CategoriesFilterDialogFragment mDialogFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_categories_filters;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle.setText(mTitleString);
        // The cast requires this fragment to sit inside a CategoriesFilterDialogFragment; any
        // other parent throws ClassCastException here.
        mDialogFragment = (CategoriesFilterDialogFragment) getParentFragment();
        mFilterAdapter = new RecyclerCategoriesFilterAdapter(mDialogFragment);
        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mDialogFragment.onBackPressed();
            }
        });
        // init runs last, so the adapter it receives already holds the dialog reference and the
        // back button is wired.
        init(mFilterAdapter);
    }

}
