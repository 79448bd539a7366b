package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.home.UrlData;
import com.etsy.alittle.android.fragment.common.AbstractFilterableProductsFragment;
import com.etsy.alittle.android.fragment.search.CategoriesFragment;
import com.etsy.alittle.android.fragment.search.SearchProductsFragment;
import com.etsy.alittle.android.fragment.search.SuggestionFragment;
import com.etsy.alittle.android.listener.FilterableSearchInterface;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnNoSuggestionListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.RecentSearchesUtil;
import com.etsy.alittle.android.util.SearchUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * Search results. The search comes as the "data" param (a widget's link) or is built from the
 * link's query and filters; the category list can replace it with a category search. The search
 * box shows the suggestions (recent searches while blank) over the results; a submitted query is
 * stored as a recent search and replaces the search.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///search", "alm://page/search_creation/search_creation.php", "alm://{query}.shtml",
        "alm://{query}.thtml", "alm://creations.html"})
public class SearchActivity extends TrackingAbstractBaseActivity implements FilterableSearchInterface {
    private UrlData mUrlData;
    private String mTitle;
    private SearchProductsFragment mProductsFragment;
    private SuggestionFragment mSuggestionFragment;
    private SearchView mSearchView;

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                RecentSearchesUtil.saveQuery(query);
                searchItem.collapseActionView();
                mProductsFragment.getSearchManager().setQuery(query);
                mProductsFragment.refreshData();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (mSuggestionFragment != null) {
                    mSuggestionFragment.loadDataWithQuery(newText);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                showSuggestions();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getSupportFragmentManager().beginTransaction().remove(mSuggestionFragment).commitNowAllowingStateLoss();
                mProductsFragment.getView().setVisibility(View.VISIBLE);
                mSuggestionFragment = null;
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void showSuggestions() {
        mSuggestionFragment = SuggestionFragment.newInstance(new OnNoSuggestionListener() {
            @Override
            public void onNoSuggestion() {
                mSearchView.setQuery(mSearchView.getQuery(), true);
            }

            @Override
            public void onNoSuggestion(String term) {
                mSearchView.setQuery(term, true);
            }
        }, new OnFinishListener() {
            @Override
            public void onFinish() {
                mSuggestionFragment.loadDataWithQuery(mSearchView.getQuery().toString());
            }
        });
        // The results' view is only hidden: hiding their fragment would rebuild the menu, search box included.
        mProductsFragment.getView().setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mSuggestionFragment).commitNowAllowingStateLoss();
        mSuggestionFragment.loadDataWithQuery(mSearchView.getQuery().toString());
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
