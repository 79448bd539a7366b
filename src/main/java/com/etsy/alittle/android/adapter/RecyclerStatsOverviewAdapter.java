/*
 * Binds stat rows, showing the display key, the display total and an optional help icon, and
 * tracks a single selected position. A tap logs an analytics event, records the position as
 * selected, sets a one-shot changePage flag and calls notifyDataSetChanged. The rebind then
 * reaches setSelection, which tells the OnStatSelectedListener about the selected stat. Subclasses
 * override setSelection and sendAnalyticsEvent to change the styling and the logged action.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import me.grantland.widget.AutofitTextView;

import roboguice.inject.InjectView;

public class RecyclerStatsOverviewAdapter extends AbstractRecyclerStatsAdapter {
    public interface OnStatSelectedListener {
        void onStatSelected(Stats.Results.Stat stat, boolean changePage);
    }

    /**
     * Starts at 0, so if a listener is set, the first bind of position 0 reports that stat before
     * any tap.
     */
    protected int selectedItem = 0;
    protected OnStatSelectedListener onStatSelected;
    /**
     * True only between a tap and the next bind of the selected row, so the listener can tell a
     * user's selection from a plain rebind.
     */
    private boolean changePage = false;

    public RecyclerStatsOverviewAdapter(Fragment fragment) {
        super(fragment);
    }

    public void setOnStatSelected(OnStatSelectedListener onStatSelected) {
        this.onStatSelected = onStatSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh = null;

        if (type == 0) {
            View vItem = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_stat, viewGroup, false);

            vh = new HolderStat(vItem);
        } else {
            vh = super.onCreateViewHolder(viewGroup, type);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // Header and footer holders are bound by the parent alone; every other holder is cast to
        // HolderStat, and position indexes items directly.
        if (!(holder instanceof Footer) && !(holder instanceof Header)) {
            final Stats.Results.Stat model = items.get(position);
            HolderStat vh = (HolderStat) holder;

            vh.title.setText(model.getDisplayKey());

            if (vh.help != null) {
                setHelper(vh.help, model);
            }

            vh.value.setText(model.getDisplayTotal());

            // The click listener is rebuilt on every bind because it captures this row's model and
            // position.
            CompatUtil.setOnClickListener(vh.layout, new TrackingOnClickListener() {
                @Override
                public void onPreTrack() {
                    // Runs before tracking and attaches the stat key as the event label and the
                    // position as the event value.
                    addEventLabelTrackedAttribute(model.getKey());
                    addEventValueTrackedAttribute(position);
                }

                @Override
                public void onViewClick(View view) {
                    sendAnalyticsEvent(model.getKey(), position);

                    selectedItem = position;
                    changePage = true;

                    // Rebinding every row makes setSelection run for the new position and lets
                    // subclasses restyle both the old and the new selection.
                    notifyDataSetChanged();
                }
            });

            setSelection(vh, position, model);
        }
    }

    protected void setSelection(HolderStat holder, int position, final Stats.Results.Stat model) {
        // Example: tapping position 2 sets selectedItem to 2 and changePage to true; the rebind of
        // position 2 reports (model, true) and clears the flag, so binding that row again later
        // reports (model, false).
        if (selectedItem == position && onStatSelected != null) {
            onStatSelected.onStatSelected(model, changePage);
            changePage = false;
        }
    }

    protected void sendAnalyticsEvent(String key, int position) {
        AnalyticsService.sendEvent(AnalyticsService.Category.STATS, "display_details_stats.push_view",
                AnalyticsService.Gesture.TAP, key, position);
    }

    final static class HolderStat extends RecyclerBaseViewHolder {
        @InjectView(R.id.stat_container)
        public ViewGroup container;

        @InjectView(R.id.item_stat_layout)
        public View layout;

        @InjectView(R.id.stat_title)
        public AutofitTextView title;

        @InjectView(R.id.stat_value)
        public AutofitTextView value;

        /**
         * Not injected but looked up by hand, so it is null when the inflated layout has no
         * stat_help view, which onBindViewHolder checks before use.
         */
        public ImageView help;

        public HolderStat(View view) {
            super(view);

            help = (ImageView) view.findViewById(R.id.stat_help);
        }
    }
}
