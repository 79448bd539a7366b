/*
 * Home screen built on the editorial fragment and filled from the widget list returned by
 * HomeService. loadData shows a loading marker, sets isLoading and sends the request at Volley's
 * IMMEDIATE priority. On success the widgets go to fillData and the snow layout starts. A null
 * response, a missing widget list or a failed request each become an error entry.
 */
package com.etsy.alittle.android.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.Widgets;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.cms.EditorialFragment;
import com.etsy.alittle.android.service.HomeService;
import com.etsy.alittle.android.ui.view.SnowLayout;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class HomeFragment extends EditorialFragment {

    @InjectView(R.id.snow_layout)
    private SnowLayout mSnowLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The home screen adds no options-menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public void loadData() {
        addMarker();

        isLoading = true;

        HomeService.getWidgets(new DAOCallback<Widgets>() {

            @Override
            public Fragment getSourceFragment() {
                return HomeFragment.this;
            }

            @Override
            public Request.Priority getRequestPriority() {
                // Volley serves requests of higher priority first, so this one goes ahead of
                // queued lower-priority ones.
                return Request.Priority.IMMEDIATE;
            }

            @Override
            public void onResponse(Widgets response) {
                // On pull-to-refresh the old items stay visible until the new response arrives,
                // and only then are cleared.
                if (isRefreshing()) {
                    emptyItems();
                }

                removeMarker();

                // A null response or null widget list is reported as an error, just like a failed
                // request.
                if (response != null && response.getWidgets() != null) {
                    fillData(response.getWidgets());
                    // Started only after content has been filled.
                    mSnowLayout.startOnce();
                } else {
                    addError();
                }

                isLoading = false;
            }

            @Override
            public void onAPIError(ApiException<Widgets> error) {
                addError(error.getStatusCode());
                isLoading = false;
            }

            @Override
            public void onRequestError(VolleyError error) {
                addError(error);
                isLoading = false;
            }
        });
    }
}
