/*
 * First page of the search filter dialog. It builds the list of filter rows from the products
 * fragment's current search facets plus fixed rows for sort, price, promotions, size and shop
 * status, and shows them through RecyclerSearchFacetAdapter. Back and validate both dismiss the
 * parent dialog, while reset calls the parent's actionResetFilters. loadData clears and rebuilds
 * the list. It runs once when the view is created and again from the parent's notifyFacetsChanged.
 */
package com.etsy.alittle.android.fragment.search;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.adapter.RecyclerSearchFacetAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.algolia.Facets.Facet;
import com.etsy.alittle.android.fragment.common.AbstractVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.request.SharedConfig;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SearchFacetsFragment extends AbstractVerticalFragment<Facet> {

    private static final String TAG = SearchFacetsFragment.class.getSimpleName();

    @InjectView(R.id.dialog_reset_button) private ViewGroup mReset;
    @InjectView(R.id.dialog_back_button) private ViewGroup mBack;
    @InjectView(R.id.dialog_title) private TextView mTitle;
    @InjectView(R.id.btn_validate_filters) private TextView mValidate;

    @InjectResource(R.string.search_filter_dialog_title) private String mTitleString;

    private SearchFiltersDialogFragment mDialogFragment;

    private RecyclerSearchFacetAdapter mFilterAdapter;

    /**
     * Copy of the inherited mViewToHide taken in onViewCreated, so the parent can put a loading
     * marker over this page during a reset; it is null until the view exists.
     */
    private View viewToHide;

    public View getViewToHide() {
        return viewToHide;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_filters;
    }

    public SearchFacetsFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewToHide = mViewToHide;

        // The adapter receives the parent both as a plain fragment and as the filter dialog; the
        // cast throws if another fragment hosts this page.
        mDialogFragment = (SearchFiltersDialogFragment) getParentFragment();
        mFilterAdapter = new RecyclerSearchFacetAdapter(getParentFragment(), mDialogFragment);

        // Init
        init(mFilterAdapter);
        mTitle.setText(mTitleString);

        addActions();
        loadData();
    }
   private void addActions(){
       CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
           @Override
           public void onViewClick(View v) {
               dismiss();
           }
       });

       mReset.setVisibility(View.VISIBLE);
       // Reset does not change this list itself; the parent clears the filters and reloads
       // products, then notifyFacetsChanged calls loadData here.
       CompatUtil.setOnClickListener(mReset, new TrackingOnClickListener() {
           @Override
           public void onViewClick(View v) {
               mDialogFragment.actionResetFilters();
           }
       });

       CompatUtil.setOnClickListener(mValidate, new TrackingOnClickListener() {
           @Override
           public void onViewClick(View v) {
               dismiss();
           }
       });
   }

    @Override
    public void loadData() {
        // Items are always cleared, but refilled only while attached, because getFacets calls
        // getString, which throws IllegalStateException when the fragment is detached; that
        // exception is logged instead of thrown.
        emptyItems();

        if (isAdded()) {
            try {
                mFilterAdapter.addAll(getFacets());
            } catch(IllegalStateException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }


    /**
     * Example with sales on and incoming facets A, categoriesIds.first and B: the list starts as
     * price, promo title, sales, filter-by title. Categories is inserted at index 0 and A and B
     * are appended, then sort goes to index 0. The result is sort, categories, price, promo title,
     * sales, filter-by title, A, B.
     */
    private List<Facet> getFacets() {
        List<Facet> mFacets = new ArrayList<Facet>();
        final boolean promo = AppInstance.getMetadata() != null && AppInstance.getMetadata().isSales();
        mFacets.add(RecyclerSearchFacetAdapter.addPrice());
        if(promo) {
            mFacets.add(RecyclerSearchFacetAdapter.addSubTitle(getString(R.string.search_filters_promo)));
            mFacets.add(RecyclerSearchFacetAdapter.addSales());
        }
        mFacets.add(RecyclerSearchFacetAdapter.addSubTitle(getString(R.string.search_dialog_filter_by)));
        // Incoming facets keep their order, except the categories facet, which is moved to the
        // front.
        for(Facet f:mDialogFragment.getProductsFragment().getSearchManager().getFacets().getFacets()){
            //categories go to the top of the list
            if(f.getName().equals("categoriesIds.first")){
                mFacets.add(0, f);
            }else{
                mFacets.add(f);
            }
        }
        mFacets.add(0, RecyclerSearchFacetAdapter.addSort());
        // Size is appended only when the configured app matches the mercerie string, and shop
        // status only when sales are off.
        if (SharedConfig.getApp().equals(getString(R.string.mercerie))) {
            mFacets.add(RecyclerSearchFacetAdapter.addSize());
        }
        if(!promo) {
            mFacets.add(RecyclerSearchFacetAdapter.addShopStatus());
        }
        return mFacets;
    }

    private void dismiss() {
        mDialogFragment.dismissAllowingStateLoss();
    }
}
