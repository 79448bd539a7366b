/*
 * Hosts the two-page search filter dialog. A WrapViewPager shows the injected SearchFacetsFragment
 * as page 0 and SearchFacetItemsFragment as page 1, and this class keeps the chosen price and size
 * ranges with their display text. The child pages call changePage to move between pages, and
 * notifyFacetsChanged reloads both pages when new facets arrive, removing their loading markers. A
 * reset restores the range defaults, empties and refreshes the inherited productsFragment, and
 * returns to page 0. Swiping is disabled while page 0 is selected, so leaving it takes a call to
 * changePage(false).
 */
package com.etsy.alittle.android.fragment.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerFacetItemAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.entity.algolia.Facets.Facet;
import com.etsy.alittle.android.fragment.common.AbstractFilterDialogFragment;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.view.WrapViewPager;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SearchFiltersDialogFragment extends AbstractFilterDialogFragment {

    public static final String TAG = SearchFiltersDialogFragment.class.getSimpleName();
    /**
     * Labels and maxima are read once from resources through the application context when the
     * class loads, so later locale changes do not update them.
     */
    private static final String PRICE_DEFAULT_TEXT = AppInstance.getContext().getString(R.string.search_filters_price_all);
    private static final String SIZE_DEFAULT_TEXT = AppInstance.getContext().getString(R.string.serach_filters_size_all);
    public static final int MAX_PRICE = AppInstance.getContext().getResources().getInteger(R.integer.max_price);
    public static final int MAX_SIZE = AppInstance.getContext().getResources().getInteger(R.integer.max_size);

    @Inject private SearchFacetsFragment mFiltersFragment;
    @Inject private SearchFacetItemsFragment facetItemFragment;
    @InjectView(R.id.dialog_pager) private WrapViewPager mViewPager;
    @InjectResource(R.string.price) private String mPriceString;

    private SearchDialogPagerAdapter mViewPagerAdapter;
    /**
     * Ranges start at 0 to the resource maximum, the same values resetFilters restores; priceText
     * and sizeText stay null until set or reset.
     */
    private int minPrice = 0;
    private int maxPrice = MAX_PRICE;
    private String priceText;
    private int minSize = 0;
    private int maxSize = MAX_SIZE;
    private String sizeText;


    public SearchFacetItemsFragment getFacetItemFragment() {
        return facetItemFragment;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(int minPrice) {
        this.minPrice = minPrice;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(int maxPrice) {
        this.maxPrice = maxPrice;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_filter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        changePage(true);

        mViewPagerAdapter = new SearchDialogPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping is allowed only away from page 0, so the facet list cannot be swiped
                // forward while page 1 can be swiped back.
                mViewPager.setCanSwipe(position != 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // mViewPager is null if the dialog is dismissed before its view is injected; otherwise the
        // pager returns to page 0 for the next time the dialog is shown.
        if (mViewPager != null) {
            changePage(true);
        }

        super.onDismiss(dialog);
    }

    @Override
    protected void resetFilters() {
        super.resetFilters();
        priceText = PRICE_DEFAULT_TEXT;
        minPrice = 0;
        maxPrice = MAX_PRICE;

        sizeText = SIZE_DEFAULT_TEXT;
        minSize = 0;
        maxSize = MAX_SIZE;
    }

    public void actionResetFilters() {
        // Markers are placed over both pages before the reset, and notifyFacetsChanged removes
        // them once new facets arrive.
        LoaderUtil.addLoadingMarkerImage(getActivity().getLayoutInflater(), mFiltersFragment.getViewToHide());
        LoaderUtil.addLoadingMarkerImage(getActivity().getLayoutInflater(), facetItemFragment.getViewToHide());
        // Filters are cleared before the products list is emptied, reset and refreshed, so the
        // reload runs with the default filters.
        resetFilters();
        productsFragment.emptyItems();
        productsFragment.reset(true);
        productsFragment.refreshData();
        changePage(true);
        // The analytics event carries the products fragment's facet count as its value.
        AnalyticsService.sendEvent(AnalyticsService.Category.SEARCH, "reset_filters",
                AnalyticsService.Gesture.TAP, null, productsFragment.getFacetsCount());
    }

    @Override
    public void notifyFacetsChanged() {
        if (mFiltersFragment != null) {
            mFiltersFragment.loadData();
            mFiltersFragment.removeMarker();
        }

        if (facetItemFragment != null) {
            // Without facets or an items adapter, facet stays null, so the list on page 1 is kept
            // and only its marker is removed.
            final Facets facets = getProductsFragment().getSearchManager().getFacets();
            Facet facet = null;

            if (facets != null) {
                final RecyclerFacetItemAdapter adapter = (RecyclerFacetItemAdapter) facetItemFragment.getAdapter();
                if (adapter != null) {
                    // Finds the first facet whose non-null name equals the adapter's facet name;
                    // if none matches, the items page keeps its current list.
                    for (Facet f : facets.getFacets()) {
                        if (f.getName() != null && f.getName().equals(adapter.getFacetName())) {
                            facet = f;
                            break;
                        }
                    }
                }
            }

            // A matched facet whose name equals the price string is skipped, so its items are not
            // reloaded here.
            if (facet != null && facet.getName() != null && !facet.getName().equals(mPriceString)) {
                facetItemFragment.getAdapter().removeAll(false);
                facetItemFragment.getAdapter().addAll(facet.getItems());
            }

            facetItemFragment.removeMarker();
        }
    }

    public void changePage(boolean firstPage) {
        // Page 0 is the facet list and page 1 the items of one facet; the move is animated.
        mViewPager.setCurrentItem(firstPage ? 0 : 1, true);
    }

    private class SearchDialogPagerAdapter extends FragmentPagerAdapter {

        public SearchDialogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same injected instances on every call. The pager's child FragmentManager
            // adds them as children of this dialog, which is why their getParentFragment casts to
            // this class succeed.
            return position == 0 ? mFiltersFragment : facetItemFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
