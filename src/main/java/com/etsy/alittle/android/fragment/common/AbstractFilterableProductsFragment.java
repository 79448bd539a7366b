package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.view.View;

import com.etsy.alittle.android.fragment.product.AbstractProductsFragment;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.util.SearchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent class for products fragments that can be filtered with facets.
 */
public abstract class AbstractFilterableProductsFragment extends AbstractProductsFragment {

    protected SearchManager searchManager;

    public SearchManager getSearchManager() {
        return searchManager;
    }

    private OnFinishListener onFinishListener;

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    protected List<AbstractFilterDialogFragment> mFilterDialogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The filter dialogs in this list are notified each time the facets change.
        mFilterDialogs = new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created in onViewCreated, so getSearchManager and getFacetsCount return null or throw
        // before the view exists.
        searchManager = new SearchManager() {
            @Override
            protected void onModifyFacetItem(String facet, String facetItem, boolean selected) {
                // Every change to a facet item refreshes all registered filter dialogs.
                for (AbstractFilterDialogFragment filterDialog : mFilterDialogs) {
                    filterDialog.notifyFacetsChanged();
                }
            }
        };

        // The listener fires only after the search manager exists, so it can use it.
        if (onFinishListener != null) {
            onFinishListener.onFinish();
        }
    }

    @Override
    protected void resetData() {
        super.resetData();

        // Only remove all items if we are not refreshing the list to avoid an empty list before
        // the new list is set
        if (!isRefreshing()) {
            emptyItems();
        }
    }

    public void reset(boolean fullReset) {

        resetData();
        if (fullReset) {

            // only clear the facets if we have already loaded data
            if (hasLoadedOnce) {

                // empty the search manager
                searchManager.clear();

                // notify the dialogs of the change to the search manager
                for (AbstractFilterDialogFragment filterDialog : mFilterDialogs) {
                    filterDialog.notifyFacetsChanged();
                }

                hasLoadedOnce = false;
            }
        }
    }

    public int getFacetsCount() {
        return searchManager.getFacetsCount();
    }
}
