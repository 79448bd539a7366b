/*
 * Shows the signed-in user's favorite shops in a grid, or a sign-in placeholder when nobody is
 * logged in. fillPage runs when the fragment becomes visible with a view, or when its view is
 * created while visible, until hasLoadedOnce is set. loadData fetches the current page of sellers
 * from FavoriteService. It wraps each seller User in a SellerItem for the typed-item adapter, and
 * moves to the next page after each response. A favorite-seller local broadcast reloads the list
 * from the start.
 */
package com.etsy.alittle.android.fragment.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerFavoriteTypedItemAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.Widget.Template.AdditionalContent.SellerItem;
import com.etsy.alittle.android.entity.home.Widget.Template.AdditionalContent.TypedItem;
import com.etsy.alittle.android.entity.user.Sellers;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.profile.GridFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.FavoriteService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of favorite sellers
 */
public class FavoriteShopsFragment extends GridFragment<TypedItem> {
    private static final String TAG = FavoriteShopsFragment.class.getSimpleName();

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Handles the fragment becoming visible after its view exists; onViewCreated handles the
        // reverse order.
        if (isVisibleToUser && getView() != null && !hasLoadedOnce) {
            fillPage();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Set before super.onViewCreated, so any paging setup there starts from page 1.
        mFirstPage = 1;
        super.onViewCreated(view, savedInstanceState);
        // The adapter is installed after super.onViewCreated and before fillPage, so it exists
        // before the first request is sent.
        init(new RecyclerFavoriteTypedItemAdapter(this));
        if (getUserVisibleHint() && !hasLoadedOnce) {
            fillPage();
        }
    }

    private void fillPage() {
        // Skipped while a request is in flight, so repeated visibility changes start no second
        // load.
        if (!isLoading) {
            if (AccountService.userIsLogged()) {
                setPlaceholder(R.drawable.ic_favorites,
                        getString(R.string.favorite_shops_placeholder_connected_subtitle), null);
                loadData();
            } else {
                // A logged-out user sees a connect button that opens the login prompt; no request
                // is sent.
                setPlaceholder(R.drawable.ic_favorites,
                        getString(R.string.favorite_shops_placeholder_title_not_connected),
                        getString(R.string.feed_placeholder_subtitle),
                        getString(R.string.connection_connect), new TrackingOnClickListener() {
                            @Override
                            public void onViewClick(final View v) {
                                getBaseActivity().checkAskLoginDialog(null);
                            }
                        });
                // Shows the placeholder at once and stops any refresh spinner, because no response
                // will arrive to end it.
                handlePlaceholder();
                setRefreshing(false);
            }
        }
    }

    @Override
    public void loadData() {
        if (!isLoading && !noPageLeft) {
            // Marks a request in flight before calling the service; each of the three callbacks
            // clears it.
            isLoading = true;
            addMarker();
            FavoriteService.getSellers(currentPage, new DAOCallback<Sellers>() {
                @Override
                public Fragment getSourceFragment() {
                    return FavoriteShopsFragment.this;
                }

                @Override
                public void onResponse(final Sellers response) {
                    // During a refresh the old grid is emptied only once the new page arrives.
                    if (isRefreshing()) {
                        emptyItems();
                    }
                    // A null or empty response adds nothing, but the placeholder check and page
                    // advance below still run. An empty page therefore still moves currentPage
                    // forward.
                    if (response != null && response.getSellers() != null && !response.getSellers().isEmpty()) {
                        // Passes FavoriteService's per-page seller count along with the wrapped
                        // items.
                        addItems(toTypedItemList(response.getSellers()),
                                FavoriteService.getSellerHitsPerPage());
                    }
                    removeMarker();
                    handlePlaceholder();
                    currentPage++;
                    isLoading = false;
                }

                @Override
                public void onAPIError(final ApiException<Sellers> error) {
                    // Errors leave currentPage unchanged, so the next loadData asks for the same
                    // page again.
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

    /**
     * Wraps each seller in a SellerItem holding the seller's id and the User itself, in the same
     * order. An empty list gives an empty list.
     */
    private List<TypedItem> toTypedItemList(final List<User> sellers) {
        List<TypedItem> sellerItems = new ArrayList<>();
        for (User seller : sellers) {
            SellerItem sellerItem = new SellerItem();
            sellerItem.setId(seller.getId());
            sellerItem.setItem(seller);
            sellerItems.add(sellerItem);
        }
        return sellerItems;
    }

    @Override
    protected void setLocalBroadcastReceivers() {
        // When a favorite-seller broadcast arrives and the adapter exists, the list is marked
        // refreshing and reloaded. onResponse then empties the old items first.
        mLocalSellerReceiver = LocalBroadcastService.registerFavoriteSeller(getContext(), new BroadcastReceiver() {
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
