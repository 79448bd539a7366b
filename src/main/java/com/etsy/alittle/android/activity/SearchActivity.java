package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.home.UrlData;
import com.etsy.alittle.android.fragment.common.AbstractFilterableProductsFragment;
import com.etsy.alittle.android.fragment.search.CategoriesFragment;
import com.etsy.alittle.android.fragment.search.SearchProductsFragment;
import com.etsy.alittle.android.listener.FilterableSearchInterface;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.SearchUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * Search results. The search comes as the "data" param (a widget's link) or is built from the
 * link's query and filters; the category list can replace it with a category search.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///search", "alm://page/search_creation/search_creation.php", "alm://{query}.shtml",
        "alm://{query}.thtml", "alm://creations.html"})
public class SearchActivity extends TrackingAbstractBaseActivity implements FilterableSearchInterface {
    private UrlData mUrlData;
    private String mTitle;
    private SearchProductsFragment mProductsFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActivityTitle(mTitle);
        mProductsFragment = new SearchProductsFragment();
        // Runs once the fragment's search manager exists: it gets the search, then loads.
        mProductsFragment.setOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                if (mUrlData != null) {
                    mProductsFragment.getSearchManager().setUrlData(mUrlData);
                    mProductsFragment.getSearchManager().setExternalUrlData(true);
                }
                mProductsFragment.loadData();
            }
        });
        loadContainerFragment(mProductsFragment);
    }

    protected String getScreenName() {
        return "search";
    }

    public void handleDeeplink() {
        mTitle = getIntent().getStringExtra("title");
        mUrlData = Navigator.readParam(getIntent(), "data", UrlData.class);
        if (mUrlData == null && getIntent().getData() != null) {
            mUrlData = SearchUtil.paramsToUrlData(getIntent().getData(), getIntent().getExtras());
        }
    }

    // The results stay alive under the categories, which back closes.
    public void selectCategories() {
        getSupportFragmentManager().beginTransaction().hide(mProductsFragment)
                .add(R.id.content_frame, new CategoriesFragment()).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onCategorySubmit(String categorySearchTerm) {
        getSupportFragmentManager().popBackStack();
        mProductsFragment.getSearchManager().setCategory(categorySearchTerm);
        mProductsFragment.refreshData();
    }

    @Override
    public AbstractFilterableProductsFragment getProductsFragment() {
        return mProductsFragment;
    }
}
