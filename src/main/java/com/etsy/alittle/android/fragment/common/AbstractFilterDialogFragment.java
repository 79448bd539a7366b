/*
 * Base for filter dialogs that hold the current sort label and a sales-only flag, with
 * resetFilters restoring both defaults. Once its view is created, it gets the products fragment
 * from the hosting activity, which must implement FilterableSearchInterface or the cast fails.
 * show sends an analytics event with the number of facets, then shows the dialog only when no
 * products fragment is known or that fragment is not loading. Subclasses implement
 * notifyFacetsChanged to refresh their contents when the facets change.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.listener.FilterableSearchInterface;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittlemarket.android.R;

/**
 * Parent class for filter dialog fragments.
 */
public abstract class AbstractFilterDialogFragment extends TrackingAbstractBaseDialogFragment {

    @SuppressWarnings("unused") private static final String TAG = AbstractFilterDialogFragment.class.getSimpleName();

    /**
     * Read once when the class initializes, from the application context's popularity string, so
     * that context must exist before this class loads.
     */
    private static final String SORT_DEFAULT_TEXT = AppInstance.getContext().getString(R.string.popularity);

    protected String sort = SORT_DEFAULT_TEXT;
    protected boolean onlySales = false;

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public boolean isOnlySales() {
        return onlySales;
    }

    public void setOnlySales(boolean onlySales) {
        this.onlySales = onlySales;
    }

    protected AbstractFilterableProductsFragment productsFragment;

    public AbstractFilterableProductsFragment getProductsFragment() {
        return productsFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_filter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Throws ClassCastException if the host activity does not implement
        // FilterableSearchInterface.
        productsFragment = ((FilterableSearchInterface) getActivity()).getProductsFragment();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // productsFragment is null until the view has been created, so the first show sends no
        // event and is never blocked by loading state.
        if (productsFragment != null) {
            AnalyticsService.sendEvent(AnalyticsService.Category.SEARCH, "display_search_filters", AnalyticsService.Gesture.TAP, null, productsFragment.getSearchManager().getFacets().getFacets().size());
        }

        // While the products fragment is loading, the call is ignored, so no filter dialog opens
        // over a search that is still in progress.
        if ((productsFragment == null || !productsFragment.isLoading()))
            super.show(manager, tag);
    }

    protected abstract void notifyFacetsChanged();

    protected void resetFilters() {
        this.sort = SORT_DEFAULT_TEXT;
        this.onlySales = false;
    }
}
