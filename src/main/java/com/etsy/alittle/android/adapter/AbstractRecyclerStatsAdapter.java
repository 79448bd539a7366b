package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.fragment.common.InfoDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;

/**
 * Base of the stats adapters: rows are stats, with the marker and header rows of the entity
 * adapter, and a help icon that explains the stat.
 */
public abstract class AbstractRecyclerStatsAdapter extends RecyclerEntityAdapter<Stats.Results.Stat> {

    private static final String TAG = AbstractRecyclerStatsAdapter.class.getSimpleName();

    public AbstractRecyclerStatsAdapter(Fragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    @Override
    public void addMarker() {
        addMarker(new Stats.Results.Stat());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Stats.Results.Stat(), view);
    }

    /**
     * The help text is the string resource named after the stat key with a ".help" suffix.
     */
    protected void setHelper(ImageView help, final Stats.Results.Stat stat) {
        CompatUtil.setOnClickListener(help, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                new InfoDialogFragment().show(stat.getDisplayKey(),
                        StringUtil.getStringByResourceName(stat.getKey() + ".help"),
                        mFragment.getChildFragmentManager(), TAG + "." + InfoDialogFragment.TAG);
            }
        });
    }
}
