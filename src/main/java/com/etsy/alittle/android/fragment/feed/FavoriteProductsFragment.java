/*
 * Shows the signed-in user's favorite products page by page, or a sign-in placeholder when nobody
 * is logged in. fillPage runs when the fragment becomes visible after its view exists, or when the
 * view is created while already visible. It stops running once the inherited hasLoadedOnce is set.
 * loadData fetches the page in currentPage from FavoriteService and relies on the inherited
 * isLoading and noPageLeft flags to avoid overlapping or extra requests. A local favorite-product
 * broadcast reloads the list from the start.
 */
package com.etsy.alittle.android.fragment.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.adapter.RecyclerFavoriteProductAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.product.AbstractProductsFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.FavoriteService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittlemarket.android.R;

/**
 * Displays the list of all favorite products
 */
public class FavoriteProductsFragment extends AbstractProductsFragment {
    private static final String TAG = FavoriteProductsFragment.class.getSimpleName();

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers the fragment turning visible after its view is built; onViewCreated covers the
        // reverse order.
        if (isVisibleToUser && getView() != null && !hasLoadedOnce) {
            fillPage();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Set before super.onViewCreated, so paging starts from page 1 for anything the superclass
        // does there.
        mFirstPage = 1;
        super.onViewCreated(view, savedInstanceState);
        if (getUserVisibleHint() && !hasLoadedOnce) {
            fillPage();
        }
    }

    @Override
    protected RecyclerEntityAdapter<Product> getInitAdapter() {
        return new RecyclerFavoriteProductAdapter(this);
    }

    private void fillPage() {
        // Skipped while a request is in flight, so a second trigger neither resets the placeholder
        // nor starts another load.
        if (!isLoading) {
            if (AccountService.userIsLogged()) {
                // For a logged-in user the placeholder has only a subtitle and no button, and is
                // shown only if the list stays empty.
                setPlaceholder(R.drawable.ic_favorites,
                        getString(R.string.favorite_products_placeholder_subtitle_connected), null);
                loadData();
            } else {
                // Logged-out users get a placeholder with a connect button that opens the login
                // prompt, and no request is made.
                setPlaceholder(R.drawable.ic_favorites,
                        getString(R.string.favorite_products_placeholder_title_not_connected),
                        getString(R.string.feed_placeholder_subtitle),
                        getString(R.string.connection_connect), new TrackingOnClickListener() {
                            @Override
                            public void onViewClick(final View v) {
                                getBaseActivity().checkAskLoginDialog(null);
                            }
                        });
                // Shows the placeholder now and stops any refresh spinner, since no response will
                // arrive to end it.
                handlePlaceholder();
                setRefreshing(false);
            }
        }
    }

    @Override
    public void loadData() {
        if (!isLoading && !noPageLeft) {
            // Set before the request, so further triggers are ignored until one of the three
            // callbacks clears it.
            isLoading = true;
            addMarker();
            FavoriteService.getProducts(currentPage, new DAOCallback<Products>() {
                @Override
                public Fragment getSourceFragment() {
                    return FavoriteProductsFragment.this;
                }

                @Override
                public void onResponse(final Products response) {
                    // On a refresh the old items are dropped only when new data arrives, so the
                    // list stays filled while waiting.
                    if (isRefreshing()) {
                        emptyItems();
                    }
                    addItems(response.getProducts());
                    removeMarker();
                    handlePlaceholder();
                    // The page number advances only on success, so after an error the same page is
                    // requested again.
                    currentPage++;
                    isLoading = false;
                }

                @Override
                public void onAPIError(final ApiException<Products> error) {
                    // Failures clear the flag and loading marker without touching currentPage,
                    // then hand the HTTP status code to addError.
                    isLoading = false;
                    removeMarker();
                    addError(error.getStatusCode());
                }

                @Override
                public void onRequestError(final VolleyError error) {
                    isLoading = false;
                    removeMarker();
                    addError(error);
                }
            });
        }
    }

    @Override
    protected void setLocalBroadcastReceivers() {
        // When a favorite-product broadcast arrives and the adapter exists, the fragment marks the
        // list as refreshing and reloads. onResponse then empties the old items before adding the
        // new ones.
        mLocalProductReceiver = LocalBroadcastService.registerFavoriteProduct(getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (adapter != null) {
                    setRefreshing(true);
                    refreshData();
                }
            }
        });
    }
}
