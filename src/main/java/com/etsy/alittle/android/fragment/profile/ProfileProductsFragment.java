/*
 * Shows one seller's products page by page through the inherited search manager, with a fixed
 * "shop:" facet filter for the seller plus the categories and sort picked in two filter dialogs.
 * loadData is the single entry point. It refuses overlapping or exhausted loads and requests the
 * current page. On success it appends the converted products, refreshes the facets both dialogs
 * read and advances the page. Every callback path removes the loading marker and clears isLoading,
 * so the next call can go ahead.
 */
package com.etsy.alittle.android.fragment.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.algolia.Products;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractFilterableProductsFragment;
import com.etsy.alittle.android.util.EntityConvert;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A seller's products, filterable with the profile facets (see ProfileFilterDialogFragment): its
 * categories and the sort. Analytics reports products listed from it as the seller list.
 */
public class ProfileProductsFragment extends AbstractFilterableProductsFragment {
    /**
     * The facet attribute the categories dialog filters on, and the only facet requested in
     * onViewCreated.
     */
    private static final String CATEGORIES = "categoriesIds.first";
    private int mSellerId;
    private ProfileFilterDialogFragment mCategoriesDialog;
    private ProfileFilterDialogFragment mSortDialog;

    /**
     * The only place the "seller_id" argument is set, and onCreate reads it; a fragment built any
     * other way has null arguments and fails there.
     */
    public static ProfileProductsFragment newInstance(int sellerId) {
        ProfileProductsFragment fragment = new ProfileProductsFragment();
        Bundle args = new Bundle();
        args.putInt("seller_id", sellerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSellerId = getArguments().getInt("seller_id");
        // Both dialogs are built and registered in the inherited mFilterDialogs list here, so each
        // fragment instance owns its own pair.
        mCategoriesDialog = ProfileFilterDialogFragment.newInstance(CATEGORIES);
        mSortDialog = ProfileFilterDialogFragment.newInstance("sort");
        mFilterDialogs.add(mCategoriesDialog);
        mFilterDialogs.add(mSortDialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wrapped in an ArrayList because the singleton list can't be changed; the search then
        // requests only the categories facet.
        searchManager.getSearchDTO().setFacets(new ArrayList<>(Collections.singletonList(CATEGORIES)));
        loadData();
    }

    @Override
    public void loadData() {
        // Returns early while a request is in flight or after the last page, so repeated calls
        // never send a second request for the same page.
        if (isLoading || noPageLeft) {
            return;
        }
        addMarker();
        isLoading = true;
        // The seller's filter is kept apart from the facets the user picks, which a reset clears.
        if (searchManager.containsFacetFilter("shop") == null) {
            searchManager.getSearchDTO().getFacetFilters().add("shop:" + mSellerId);
        }
        // The sort is read from the sort dialog on every load, so a new choice takes effect from
        // the next page requested.
        searchManager.getSearchDTO().setSortFilter(SearchDTO.Sort.Type.fromString(mSortDialog.getSort()));
        searchManager.search(currentPage, new DAOCallback<Products>() {
            @Override
            public Fragment getSourceFragment() {
                return ProfileProductsFragment.this;
            }

            @Override
            public void onResponse(Products response) {
                // A refresh empties the list before the first new page is added, so its results
                // replace the old ones instead of being appended.
                if (isRefreshing()) {
                    emptyItems();
                }
                // Converts the Algolia response into the app's product entity, which also carries
                // the facets used below.
                com.etsy.alittle.android.entity.product.Products products = EntityConvert.algoliaToProducts(response);
                addItems(products.getProducts());
                removeMarker();
                handlePlaceholder();
                // The search manager gets the new facets before the dialogs are notified, so the
                // dialogs read the updated values.
                searchManager.setFacets(products.getFacets());
                mCategoriesDialog.notifyFacetsChanged();
                mSortDialog.notifyFacetsChanged();
                // The page advances only on success; after an error, the next loadData requests
                // the same page again.
                currentPage++;
                isLoading = false;
            }

            @Override
            public void onAPIError(ApiException<Products> error) {
                removeMarker();
                isLoading = false;
                addError(error.getStatusCode());
            }

            @Override
            public void onRequestError(VolleyError error) {
                removeMarker();
                isLoading = false;
                addError(error);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_products, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            mCategoriesDialog.show(this, getChildFragmentManager(), ProfileFilterDialogFragment.TAG);
        } else if (item.getItemId() == R.id.action_sort) {
            mSortDialog.show(this, getChildFragmentManager(), ProfileFilterDialogFragment.TAG);
        }
        // Returns the superclass result even for the filter and sort items, so this method never
        // reports the event as consumed itself.
        return super.onOptionsItemSelected(item);
    }
}
