/*
 * Shows the overview stats in a four-column grid placed in its own container, reusing the parent's
 * loading, stored-request and error handling. onViewCreated sets the same login placeholder,
 * installs a horizontal adapter and replays a request stored before the view existed. Because
 * super.onViewCreated also calls the overridden init, the grid layout applies to both calls, and
 * the adapter installed here replaces the one the parent created.
 */
package com.etsy.alittle.android.fragment.stats;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.adapter.RecyclerStatsHorizontalOverviewAdapter;
import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittlemarket.android.R;

public class StatsHorizontalOverviewFragment extends StatsOverviewFragment {

    private static final String TAG = StatsHorizontalOverviewFragment.class.getSimpleName();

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

        init(new RecyclerStatsHorizontalOverviewAdapter(this));

        // A stored period and listener mean loadData(period, listener) ran before this view
        // existed.
        if (mPeriod > 0 && mOnStatSelected != null) {
            loadData(mPeriod, mOnStatSelected);
        }
    }

    @Override
    protected void init(RecyclerEntityAdapter<Stats.Results.Stat> entityAdapter) {

        // Every item takes one of four spans, so the four stats requested by the parent fit in a
        // single row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        mRecyclerView.setLayoutManager(layoutManager);

        int padding = getResources().getDimensionPixelSize(R.dimen.space_small);
        // Top padding is twice the side padding, and no padding is added at the bottom.
        mRecyclerView.setPadding(padding, padding * 2, padding, 0);

        // Setting adapter here is what lets loadData(period, listener) in the parent see a
        // non-null adapter and send its request.
        adapter = entityAdapter;
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_horizontal_recycler_view;
    }
}
