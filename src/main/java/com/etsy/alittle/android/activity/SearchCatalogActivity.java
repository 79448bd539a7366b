package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.seller.Catalog;
import com.etsy.alittle.android.fragment.catalog.CatalogFiltersFragment;
import com.etsy.alittle.android.fragment.catalog.CatalogResultsFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * The filters, then the results of the search. Both fragments stay added and are shown in turn,
 * so going back to the filters keeps the selections.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///catalog/search"})
public class SearchCatalogActivity extends TrackingAbstractBaseActivity {
    private CatalogFiltersFragment mFilters;
    private CatalogResultsFragment mResults;
    private Catalog.Meta mCatalogMeta;
    private String mQuery;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mFilters = new CatalogFiltersFragment();
        mFilters.setCatalogMeta(mCatalogMeta);
        mResults = new CatalogResultsFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mFilters)
                .add(R.id.content_frame, mResults).hide(mResults).commitAllowingStateLoss();
    }

    protected String getScreenName() {
        return "catalog_search";
    }

    public void handleDeeplink() {
        mCatalogMeta = Navigator.readParam(getIntent(), "data", Catalog.Meta.class);
        mQuery = getIntent().getStringExtra("query");
    }

    public void submit() {
        mResults.setCatalogMeta(mFilters.getCatalogMeta());
        mResults.setQuery(mQuery);
        getSupportFragmentManager().beginTransaction().hide(mFilters).show(mResults).commitAllowingStateLoss();
        mResults.resetAndRefreshData();
    }

    public void backToFilters() {
        getSupportFragmentManager().beginTransaction().hide(mResults).show(mFilters).commitAllowingStateLoss();
    }

    public void onBackPressed() {
        if (mResults.isVisible()) {
            backToFilters();
        } else {
            super.onBackPressed();
        }
    }
}
