/*
 * Shows typed items in a paged grid, fetched through HomeApiService from the UrlData supplied by
 * the host ApiActivity. The request also sends the string value of the "HomeOptim" config entry.
 * Loading is guarded by isLoading and noPageLeft, so only one page is fetched at a time. Success
 * appends results and advances currentPage, while errors only clear the loading flag so that page
 * can be retried.
 */
package com.etsy.alittle.android.fragment.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ApiActivity;
import com.etsy.alittle.android.adapter.RecyclerTypedItemAdapter;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.UrlData;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.service.HomeApiService;

public class ShopsGridFragment extends GridFragment<Widget.Template.AdditionalContent.TypedItem> {
    private static final String TAG = ShopsGridFragment.class.getSimpleName();

    private UrlData mUrlData;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paging starts at page 1 here. The value is set before super.onViewCreated so the base
        // setup sees it.
        mFirstPage = 1;
        super.onViewCreated(view, savedInstanceState);
        // The host must be an ApiActivity, and the UrlData must be read before loadData builds the
        // request.
        mUrlData = ((ApiActivity) getActivity()).getUrlData();
        init(new RecyclerTypedItemAdapter(this));
        loadData();
    }

    @Override
    public void loadData() {
        if (!isLoading && !noPageLeft) {
            isLoading = true;
            if (!isRefreshing()) {
                addMarker();
            }
            // The config value is read again on every page request, so a change applies from the
            // next page onward.
            HomeApiService.getTypedItems(
                    ConfigService.getConfigByKeys("HomeOptim").getStringValue(),
                    mUrlData.getMethod(),
                    mUrlData.getLink(),
                    mUrlData.getAdditionalHeaders(),
                    currentPage,
                    new DAOCallback<Widget.Template.AdditionalContent.TypedItems>() {
                        @Override
                        public Fragment getSourceFragment() {
                            return ShopsGridFragment.this;
                        }

                        @Override
                        public void onResponse(Widget.Template.AdditionalContent.TypedItems response) {
                            // During a refresh, the old items are dropped only once the new page
                            // has arrived.
                            if (isRefreshing()) {
                                emptyItems();
                            }
                            addItems(response.getResults(), HomeApiService.getTypedItemsHitsPerPage());
                            removeMarker();
                            handlePlaceholder();
                            // The page number advances only on success; both error callbacks leave
                            // it unchanged, so the next load retries the same page.
                            currentPage++;
                            isLoading = false;
                        }

                        @Override
                        public void onAPIError(ApiException<Widget.Template.AdditionalContent.TypedItems> error) {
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
