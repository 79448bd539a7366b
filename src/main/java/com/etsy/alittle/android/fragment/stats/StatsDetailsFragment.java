/*
 * Shows the detail rows for a chosen set of stat keys over one period, fetched in a single request
 * through StatsService. The parent pager calls loadData(period, stats), which stores both values
 * and only sends a request once the adapter exists. If the call comes before the view is built,
 * onViewCreated replays it. Each response replaces every row, and either error path removes the
 * loading marker and shows an error. Users who are not sellers get a placeholder whose button asks
 * them to log in and then reloads.
 */
package com.etsy.alittle.android.fragment.stats;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerStatsDetailsAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.StatsService;
import com.etsy.alittlemarket.android.R;

public class StatsDetailsFragment extends AbstractInfiniteLoadingVerticalFragment<Stats.Results.Stat> {

    private static final String TAG = StatsDetailsFragment.class.getSimpleName();

    private int mPeriod;

    private String[] mStats;

    public StatsDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full list for a period arrives in one response that replaces all rows, so paging
        // more rows in and pull-to-refresh are both turned off.
        mInfiniteLoadActivated = false;
        refreshActivated = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setPlaceholder(
                R.drawable.ic_stats,
                getString(R.string.stats_placeholder_title),
                getString(R.string.stats_placeholder_not_connected_subtitle),
                getString(R.string.login_dialog_connect),
                new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        getBaseActivity().checkAskLoginDialog(new OnFinishListener() {

                            @Override
                            public void onFinish() {

                                loadData();
                            }
                        });
                    }
                }
        );

        // The adapter only exists from here on; loadData(period, stats) checks for it, so calls
        // made earlier just record the request.
        init(new RecyclerStatsDetailsAdapter(this));
        mRecyclerView.setItemAnimator(null);

        // Replays a request recorded before the view existed. mPeriod stays 0 until
        // loadData(period, stats) has been called, so 0 means nothing is pending.
        if (mPeriod > 0 && mStats != null) {
            loadData(mPeriod, mStats);
        }
    }

    public void loadData(int period, String... stats) {

        mPeriod = period;
        mStats = stats;
        // Without an adapter there is nowhere to show results, so the stored fields are used later
        // by onViewCreated instead.
        if (adapter != null) {
            ((RecyclerStatsDetailsAdapter) adapter).setPeriod(period);

            // Only sellers trigger a network request; everyone else sees the login placeholder set
            // up in onViewCreated.
            if (AccountService.userIsSeller()) {
                loadData();
            } else {
                addPlaceholder();
            }
        }
    }

    @Override
    public void loadData() {
        isLoading = true;
        addMarker(true);

        StatsService.get(mPeriod, new DAOCallback<Stats>() {
            @Override
            public Fragment getSourceFragment() {
                return StatsDetailsFragment.this;
            }

            @Override
            public void onResponse(Stats response) {

                // Clearing first makes a new period or stat selection replace the previous rows
                // rather than append to them.
                adapter.removeAll(true);

                if (response.getResults() != null && response.getResults().getStatList() != null) {
                    // Keeps only the stats whose keys were passed in. For example, selecting
                    // revenue in StatsFragment passes "seller.revenue" and
                    // "seller.avg_cart_amount".
                    adapter.addAll(response.getResults().getStatsSubList(mStats));
                }

                removeMarker();
                handlePlaceholder(true);

                // isLoading is cleared on the success path and on both error paths, so the base
                // class never stays stuck in the loading state.
                isLoading = false;

            }

            @Override
            public void onAPIError(ApiException<Stats> error) {
                removeMarker();
                addError(error.getStatusCode());
                isLoading = false;
            }

            @Override
            public void onRequestError(VolleyError error) {
                removeMarker();
                addError(error);
                isLoading = false;
            }
        });
    }

    @Override
    public void refreshData() {
        resetData();
        loadData();
    }

}
