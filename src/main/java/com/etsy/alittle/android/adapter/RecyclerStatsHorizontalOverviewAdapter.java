/*
 * Variant of the stats overview adapter that inflates a simpler item layout for stat rows and
 * draws the selected row with a bordered background and white text. The parent binds each row and,
 * on a tap, stores the tapped position and rebinds every row. This class's setSelection then
 * restyles each row and reports the selected one to the listener. Taps are logged with a same_view
 * action instead of the parent's push_view.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

public class RecyclerStatsHorizontalOverviewAdapter extends RecyclerStatsOverviewAdapter {

    public RecyclerStatsHorizontalOverviewAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh = null;

        // Only type 0, the stat rows, gets the simple layout; every other type is created by the
        // parent.
        if (type == 0) {
            View vItem = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_stat_simple, viewGroup, false);

            vh = new HolderStat(vItem);
        } else {
            vh = super.onCreateViewHolder(viewGroup, type);
        }

        return vh;
    }

    @Override
    protected void sendAnalyticsEvent(String key, int position) {
        // Same event shape as the parent's, so the two layouts can be told apart only by the
        // action name.
        AnalyticsService.sendEvent(AnalyticsService.Category.STATS, "display_details_stats.same_view",
                AnalyticsService.Gesture.TAP, key, position);
    }

    @Override
    protected void setSelection(HolderStat holder, int position, final Stats.Results.Stat model) {
        int resContainer;
        int resText;
        int resValue;

        // Both branches set all three resources, so a recycled holder that was selected loses its
        // highlight when it is bound to another position.
        if (selectedItem == position) {
            resContainer = R.drawable.item_border_main;
            resText = R.color.alittle_white;
            resValue = R.color.alittle_white;

            // Unlike the parent, this passes changePage as true on every bind of the selected row,
            // not only after a tap.
            if (onStatSelected != null) {
                onStatSelected.onStatSelected(model, true);
            }
        } else {
            resContainer = R.drawable.item_border;
            resText = R.color.alittle_gray_light;
            resValue = R.color.textColorPrimary;
        }

        CompatUtil.setBackground(holder.container, ContextCompat.
                getDrawable(mActivity, resContainer));

        holder.title.setTextColor(ContextCompat.getColor(mActivity, resText));
        holder.value.setTextColor(ContextCompat.getColor(mActivity, resValue));
    }
}
