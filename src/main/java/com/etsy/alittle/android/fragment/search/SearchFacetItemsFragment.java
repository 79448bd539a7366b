/*
 * Second page of the search filter dialog, listing the values of one facet. It treats its parent
 * fragment as the owning SearchFiltersDialogFragment and gives it to the item adapter. Back moves
 * the pager to the facet list page, and validate closes the whole filter dialog. After each base
 * load the adapter receives the current facet's name.
 */
package com.etsy.alittle.android.fragment.search;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.etsy.alittle.android.adapter.RecyclerSearchFacetItemAdapter;
import com.etsy.alittle.android.fragment.common.AbstractFacetItemsFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class SearchFacetItemsFragment extends AbstractFacetItemsFragment {

    private static final String TAG = SearchFacetItemsFragment.class.getSimpleName();
    @InjectView(R.id.btn_validate_filters) private TextView mValidate;
    private RecyclerSearchFacetItemAdapter mSearchItemAdapter;
    private SearchFiltersDialogFragment mSearchFilterDialog;

    public SearchFacetItemsFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment must be a child of SearchFiltersDialogFragment; otherwise this cast
        // throws.
        mSearchFilterDialog = (SearchFiltersDialogFragment) getParentFragment();
        mSearchItemAdapter = new RecyclerSearchFacetItemAdapter(this, mSearchFilterDialog);
        // Init
        init(mSearchItemAdapter);
        mRecyclerView.setItemAnimator(null);

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // changePage(true) selects page 0, the facet list.
                mSearchFilterDialog.changePage(true);
            }
        });

        CompatUtil.setOnClickListener(mValidate, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mSearchFilterDialog.dismissAllowingStateLoss();
            }
        });

    }

    @Override
    public void loadData() {
        super.loadData();
        // Runs after super.loadData and reads the inherited facet field, so facet must be set by
        // then or getName throws.
        mSearchItemAdapter.setFacetName(facet.getName());
    }
}
