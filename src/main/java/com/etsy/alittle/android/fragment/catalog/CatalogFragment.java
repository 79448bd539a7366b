/*
 * Lists the seller's products for one state, loading them page by page from CatalogService and
 * handing each response's metadata to the parent CatalogTabFragment. After the view exists, it
 * sets a placeholder for an empty list whose action opens the new-product route. It also attaches
 * the catalog adapter and listens for local catalog-change broadcasts to refresh. The first page
 * loads only when a user is logged in, and the receiver registered here is unregistered in
 * onDestroy.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerCatalogAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.seller.Catalog;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.CatalogService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

public class CatalogFragment extends AbstractCatalogFragment {
    private static final String TAG = CatalogFragment.class.getSimpleName();
    protected CatalogTabFragment mCatalogFragment;
    private BroadcastReceiver mLocalCatalogReceiver;

    /**
     * The state is stored in the arguments, where AbstractCatalogFragment reads it back in
     * onCreateView; a null state is stored as null.
     */
    public static CatalogFragment newInstance(String state) {
        CatalogFragment f = new CatalogFragment();
        Bundle args = new Bundle();
        args.putString("state", state);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setPlaceholder(
                R.drawable.ic_products,
                getString(R.string.catalog_placeholder_title),
                getString(R.string.catalog_placeholder_subtitle),
                getString(R.string.catalog_placeholder_action),
                new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        Navigator.navigate(getContext(), "alm:///catalog/products/new");
                    }
                }
        );

        // Requires the parent to be a CatalogTabFragment, which onEditQuantity and each response
        // with metadata use.
        mCatalogFragment = (CatalogTabFragment) getParentFragment();


        init(new RecyclerCatalogAdapter(this));

        // A catalog change elsewhere shows the refresh indicator and reloads from the start;
        // isRefreshing then makes the next response drop the old items.
        mLocalCatalogReceiver = LocalBroadcastService.registerCatalogChanged(
                getActivity(),
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        setRefreshing(true);
                        refreshData();
                    }
                }
        );

        if (AccountService.userIsLogged()) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onViewCreated so the receiver does not stay attached
        // after the fragment is gone.
        LocalBroadcastService.unregisterReceiver(getContext(), mLocalCatalogReceiver);
        super.onDestroy();
    }

    @Override
    public void onEditQuantity() {
        mCatalogFragment.refreshTabs();
    }

    @Override
    public void refreshData() {
        resetData();
        loadData();
    }

    @Override
    public void loadData() {
        // Requests are skipped while one is pending, and also once a page has come back empty or
        // without results.
        if (!isLoading && !noPageLeft) {
            addMarker();
            isLoading = true;

            CatalogService.getCatalog(currentPage, state, new DAOCallback<Catalog>() {
                @Override
                public Fragment getSourceFragment() {
                    return CatalogFragment.this;
                }

                @Override
                public void onResponse(Catalog response) {
                    // Old items are dropped only when this load came from a refresh, so the new
                    // first page replaces the list rather than extending it.
                    if (isRefreshing())
                        emptyItems();

                    if (response.getResults() != null) {
                        // An empty page ends paging: with pages 0 and 1 full and page 2 empty, no
                        // further request is made.
                        if (response.getResults().isEmpty()) {
                            noPageLeft = true;
                        } else {
                            addItems(response.getResults(), CatalogService.getHitsPerPage());
                        }

                        if (response.getMeta() != null)
                            mCatalogFragment.setCatalogMeta(response.getMeta());
                    } else {
                        noPageLeft = true;
                    }

                    removeMarker();
                    handlePlaceholder();
                    // currentPage advances on every successful response, even an empty one; errors
                    // leave it unchanged, so the same page is requested on the next load.
                    currentPage++;
                    isLoading = false;
                }

                @Override
                public void onAPIError(ApiException<Catalog> error) {
                    isLoading = false;
                    removeMarker();
                    addError(error.getStatusCode());
                }

                @Override
                public void onRequestError(VolleyError error) {
                    isLoading = false;
                    removeMarker();
                    addError(error);
                }

            });
        }
    }

}
