/*
 * Lists seller shops in an infinitely scrolling vertical list, fetching pages from the method,
 * link and headers in the UrlData supplied by the host ApiActivity. loadData is guarded by the
 * base class's isLoading and noPageLeft flags, so only one page request is in flight at a time. A
 * successful response appends results and advances currentPage. Errors only clear the loading
 * flag, so the same page can be requested again. A local broadcast about favorite sellers rebinds
 * the visible rows without reloading.
 */
package com.etsy.alittle.android.fragment.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ApiActivity;
import com.etsy.alittle.android.adapter.RecyclerShopAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.UrlData;
import com.etsy.alittle.android.entity.user.Sellers;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.service.HomeApiService;
import com.etsy.alittle.android.service.LocalBroadcastService;

public class ShopsFragment extends AbstractInfiniteLoadingVerticalFragment<User> {
    private static final String TAG = ShopsFragment.class.getSimpleName();

    private UrlData mUrlData;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paging for this list starts at page 1. The value is set before super.onViewCreated so it
        // is already in place during the base setup.
        mFirstPage = 1;
        super.onViewCreated(view, savedInstanceState);
        // The host must be an ApiActivity. mUrlData has to be set before loadData, because the
        // request is built from it.
        mUrlData = ((ApiActivity) getActivity()).getUrlData();
        init(new RecyclerShopAdapter(getActivity(), this));
        loadData();
    }

    @Override
    public void refreshData() {
        // Old items are not removed here; onResponse empties them only once the new first page
        // arrives, so the list stays filled while refreshing.
        resetData();
        loadData();
    }

    @Override
    public void loadData() {
        // isLoading is set synchronously, so repeated scroll triggers are ignored until one of the
        // callbacks resets it.
        if (!isLoading && !noPageLeft) {
            isLoading = true;
            if (!isRefreshing()) {
                addMarker();
            }
            HomeApiService.getSellers(
                    mUrlData.getMethod(),
                    mUrlData.getLink(),
                    mUrlData.getAdditionalHeaders(),
                    currentPage,
                    new DAOCallback<Sellers>() {
                        @Override
                        public Fragment getSourceFragment() {
                            return ShopsFragment.this;
                        }

                        @Override
                        public void onResponse(Sellers response) {
                            // On refresh, the stale items are cleared just before the fresh page
                            // is added, which avoids a blank list during the request.
                            if (isRefreshing()) {
                                emptyItems();
                            }
                            // The page size from HomeApiService is passed along with the results
                            // to addItems.
                            addItems(response.getResults(), HomeApiService.getSellersHitsPerPage());
                            removeMarker();
                            handlePlaceholder();
                            // currentPage advances only on success, so a failed page is requested
                            // again with the same number next time.
                            currentPage++;
                            isLoading = false;
                        }

                        @Override
                        public void onAPIError(ApiException<Sellers> error) {
                            // The flag is cleared without touching currentPage, which lets a later
                            // loadData retry the same page.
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

    @Override
    protected void setLocalBroadcastReceivers() {
        // Favorite sellers updated
        mLocalSellerReceiver = LocalBroadcastService.registerFavoriteSeller(getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A change to favorite sellers rebinds the visible rows. The flag is cleared in
                // a post so it only holds while the rebinding runs in this frame.
                if (adapter != null) {
                    valuesFromLocalBroadcast = true;
                    adapter.notifyDataSetChanged();
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            valuesFromLocalBroadcast = false;
                        }
                    });
                }
            }
        });
    }
}
