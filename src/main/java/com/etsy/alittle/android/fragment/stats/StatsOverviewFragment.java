/*
 * Shows four headline seller stats for one period and passes a stat-selection listener to its
 * adapter, so that picking a stat opens the details page. loadData(period, listener) stores both
 * values; once the adapter exists it sets the listener on it and then either requests data for
 * sellers or shows a placeholder. A request made before the view exists is replayed in
 * onViewCreated. Each response replaces every row, and failures remove the loading marker and show
 * an error. StatsHorizontalOverviewFragment extends this class with a grid layout.
 */
package com.etsy.alittle.android.fragment.stats;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerStatsOverviewAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.StatsService;
import com.etsy.alittlemarket.android.R;

public class StatsOverviewFragment extends AbstractInfiniteLoadingVerticalFragment<Stats.Results.Stat> {

    @SuppressWarnings("unused")
    private static final String TAG = StatsOverviewFragment.class.getSimpleName();

    /**
     * Protected so the horizontal subclass can replay a stored request from its own onViewCreated.
     */
    protected int mPeriod;

    protected RecyclerStatsOverviewAdapter.OnStatSelectedListener mOnStatSelected;

    public StatsOverviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single response carries the whole overview, so paging more rows in and pull-to-refresh
        // are turned off.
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

        init(new RecyclerStatsOverviewAdapter(this));

        // mPeriod above 0 together with a listener means loadData(period, listener) was called
        // before the adapter existed.
        if (mPeriod > 0 && mOnStatSelected != null) {
            loadData(mPeriod, mOnStatSelected);
        }
    }

    public void loadData(int period, RecyclerStatsOverviewAdapter.OnStatSelectedListener onStatSelected) {

        mPeriod = period;
        mOnStatSelected = onStatSelected;
        // Before the view is created the adapter is null, so only the fields are stored for
        // onViewCreated to use.
        if (adapter != null) {
            ((RecyclerStatsOverviewAdapter) adapter).setOnStatSelected(onStatSelected);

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
                return StatsOverviewFragment.this;
            }

            @Override
            public void onResponse(Stats response) {

                // Clears the previous period's rows so a tab change replaces rather than appends
                // them.
                adapter.removeAll(true);

                if (response.getResults() != null && response.getResults().getStatList() != null) {
                    // The overview always asks for these four keys, whatever stats the response
                    // contains.
                    adapter.addAll(response.getResults().getStatsSubList(
                            "seller.visits", "seller.revenue", "seller.sales",
                            "seller.conversion_rate")
                    );
                }

                removeMarker();
                handlePlaceholder(true);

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
        // Runs the same request after resetData clears the base class state.
        resetData();
        loadData();
    }

}
