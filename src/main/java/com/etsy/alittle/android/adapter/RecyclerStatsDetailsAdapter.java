/*
 * Shows detailed shop statistics as a list of cards, one per Stats.Results.Stat entry.
 * getItemViewType maps a ProductStat to a listing card (type 3), and a NumberStat to a bar chart
 * (type 4) or line chart (type 5) by its chart type. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it but binds no stat content when no user is logged in. The
 * period set through setPeriod is shared state read at bind time: it is passed to the chart
 * helpers and decides whether listing cards show a not-available placeholder. Tapping a product
 * inside a listing card opens a dialog to view or edit that product.
 */
package com.etsy.alittle.android.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.ChartUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittlemarket.android.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import roboguice.inject.InjectView;

public class RecyclerStatsDetailsAdapter extends AbstractRecyclerStatsAdapter {

    private static final String TAG = RecyclerStatsDetailsAdapter.class.getSimpleName();

    /**
     * Stats period supplied by setPeriod. It is read at bind time, so a change shows only on rows
     * bound afterwards.
     */
    private int period;

    public void setPeriod(final int period) {
        this.period = period;
    }

    /**
     * Most recently built product action dialog. Each tap builds a new one and replaces this
     * reference.
     */
    private MaterialDialog mActionProductDialog;

    public RecyclerStatsDetailsAdapter(final Fragment fragment) {
        super(fragment);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 3) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_stat_listing, viewGroup, false);
            viewHolder = new HolderListing(itemView);
        } else if (viewType == 4) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_stat_bar_chart, viewGroup, false);
            viewHolder = new HolderBarChart(itemView);
        } else if (viewType == 5) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_stat_line_chart, viewGroup, false);
            viewHolder = new HolderLineChart(itemView);
        } else {
            // Any other type, including 0 for a NumberStat whose chart type is neither bar nor
            // line, is built by the superclass.
            viewHolder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof Footer || viewHolder instanceof Header) return;
        // With no logged-in user, the card keeps only what the superclass bound and no stat
        // content is filled in.
        if (!AccountService.userIsLogged()) return;

        final Stats.Results.Stat model = items.get(position);

        if (viewHolder instanceof HolderListing) {
            HolderListing holder = (HolderListing) viewHolder;
            // The instanceof checks guard the casts; a model of another class leaves the card
            // untouched.
            if (model instanceof Stats.Results.ProductStat) {
                Stats.Results.ProductStat productStat = (Stats.Results.ProductStat) model;
                holder.title.setText(model.getDisplayKey());
                setHelper(holder.help, model);

                // Rows are rebuilt first and the placeholder handled after, so the placeholder can
                // take the height of the freshly filled list.
                addListingItems(holder.listingItems, productStat);
                setListingError(holder);
            }
        } else if (viewHolder instanceof HolderBarChart) {
            HolderBarChart holder = (HolderBarChart) viewHolder;
            if (model instanceof Stats.Results.NumberStat) {
                Stats.Results.NumberStat numberStat = (Stats.Results.NumberStat) model;
                holder.title.setText(model.getDisplayKey());
                setHelper(holder.help, model);
                // The chart and its placeholder are both handed to ChartUtil together with the
                // current period and the stat.
                ChartUtil.setBarChart(mActivity, holder.chart, holder.placeholder, period, numberStat);
            }
        } else if (viewHolder instanceof HolderLineChart) {
            HolderLineChart holder = (HolderLineChart) viewHolder;
            if (model instanceof Stats.Results.NumberStat) {
                Stats.Results.NumberStat numberStat = (Stats.Results.NumberStat) model;
                holder.title.setText(model.getDisplayKey());
                setHelper(holder.help, model);
                ChartUtil.setLineChart(mActivity, holder.chart, holder.placeholder, period, numberStat);
            }
        }
    }

    private void addListingItems(LinearLayout listingItems, Stats.Results.ProductStat productStat) {
        // The holder may be recycled, so rows from its previous stat are removed before new ones
        // are added. Without this, rows would accumulate on every bind.
        listingItems.removeAllViews();
        for (Stats.Results.Stat.DataProduct dataProduct : productStat.getData()) {
            // The row is inflated unattached and added explicitly at the end of the loop.
            View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_stat_product, listingItems, false);
            RoundedImageView productPicture = (RoundedImageView) rowView.findViewById(R.id.stat_product_image);
            TextView productName = (TextView) rowView.findViewById(R.id.stat_product_name);
            TextView productInfo = (TextView) rowView.findViewById(R.id.stat_product_info);

            final Product product = dataProduct.getItem();

            ProductPictureUtil.loadSquare(product, productPicture.getImageView());

            productName.setText(product.getTitle());

            String productIdString = String.format(mActivity.getString(R.string.stat_product_id), product.getId());
            // A null visit count is shown as 0.
            final int productVisits = (dataProduct.getMetadata().getVisits() != null) ? dataProduct.getMetadata().getVisits().intValue() : 0;
            // Only counts above 1 take the plural string; 0 and 1 use the singular. Example: 5
            // visits gives the plural text, while 1 or 0 gives the singular.
            String productVisitsString = String.format(mActivity.getString((productVisits > 1) ? R.string.stat_product_visits_plural : R.string.stat_product_visits_singular), productVisits);
            // The info line is the formatted id text, a dash, then the visits text.
            String info = productIdString + " - " + productVisitsString;
            productInfo.setText(info);

            // Each row's listener captures its own product, so the dialog always refers to the
            // tapped row.
            CompatUtil.setOnClickListener(rowView, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    initAndShowDialog(product);
                }
            });

            listingItems.addView(rowView);
        }
    }

    private void initAndShowDialog(final Product product) {
        // The positive button opens the product page, the negative button opens the product's
        // catalog edit page, and the neutral button only records a cancel event. Every button
        // sends a STATS analytics event.
        mActionProductDialog = new MaterialDialog.Builder(mActivity)
                .content(product.getTitle())
                .neutralText(R.string.all_cancel)
                .positiveText(R.string.stat_product_see_product)
                .negativeText(R.string.stat_product_edit_product)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.STATS, "data_product_options.view_listing", AnalyticsService.Gesture.TAP);
                        Navigator.navigate(mActivity,
                                "alm:///products/{product_id}",
                                new Navigator.Param("product_id", product.getId()));
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.STATS, "data_product_options.edit_listing", AnalyticsService.Gesture.TAP);
                        Navigator.navigate(mActivity,
                                "alm:///catalog/products/{id}",
                                new Navigator.Param("id", product.getId()));
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.STATS, "data_product_options.cancel", AnalyticsService.Gesture.TAP);
                    }
                })
                .build();
        // The show event is recorded just before the dialog appears.
        AnalyticsService.sendEvent(AnalyticsService.Category.STATS, "data_product_options.show", AnalyticsService.Gesture.TAP);
        mActionProductDialog.show();
    }

    /**
     * Shows the error placeholder unless period is 30. Example: with period 7 the placeholder is
     * visible, and with 30 it is gone. Once the listing has been laid out, the placeholder's
     * height is set to the listing's measured height so both occupy the same space.
     */
    public void setListingError(final HolderListing holderListing) {
        holderListing.placeholder.setVisibility((period != 30) ? View.VISIBLE : View.GONE);
        CompatUtil.addOnGlobalLayoutListener(holderListing.listingItems, new OnFinishListener() {
            @Override
            public void onFinish() {
                holderListing.placeholder.getLayoutParams().height = holderListing.listingItems.getMeasuredHeight();
            }
        });
        holderListing.placeholder.setText(mActivity.getString(R.string.stat_not_available_error));
    }

    @Override
    public int getItemViewType(int position) {
        // The type is derived from the stat's class, and only rows the superclass reports as 0 are
        // reclassified.
        Stats.Results.Stat model = items.get(position);
        int type = super.getItemViewType(position);
        if (type == 0) {
            if (model instanceof Stats.Results.ProductStat) {
                type = 3;
            } else if (model instanceof Stats.Results.NumberStat) {
                // A chart type other than "bar" or "line" leaves the type at 0, and a null chart
                // type makes the String switch throw NullPointerException.
                switch (((Stats.Results.NumberStat) model).getChartType()) {
                    case "bar":
                        type = 4;
                        break;
                    case "line":
                        type = 5;
                        break;
                }
            } else {
                // Other stat classes are logged and keep type 0.
                Logger.e(TAG, "this type is not handled yet.");
            }
        }
        return type;
    }

    /**
     * Listing card: the title, help icon, the container that addListingItems fills, and the
     * placeholder that setListingError controls.
     */
    private static final class HolderListing extends RecyclerBaseViewHolder {

        @InjectView(R.id.stat_title)
        public TextView title;

        @InjectView(R.id.stat_help)
        public ImageView help;

        @InjectView(R.id.stat_listing_items)
        public LinearLayout listingItems;

        @InjectView(R.id.stat_placeholder)
        public TextView placeholder;

        public HolderListing(View itemView) {
            super(itemView);
        }

    }

    /**
     * Bar chart card, using the same view ids as the other cards with a BarChart in stat_chart.
     */
    private static final class HolderBarChart extends RecyclerBaseViewHolder {

        @InjectView(R.id.stat_title)
        public TextView title;

        @InjectView(R.id.stat_help)
        public ImageView help;

        @InjectView(R.id.stat_chart)
        public BarChart chart;

        @InjectView(R.id.stat_placeholder)
        public TextView placeholder;

        public HolderBarChart(View itemView) {
            super(itemView);
        }

    }

    /**
     * Line chart card, differing from the bar chart card only in its chart class.
     */
    private static final class HolderLineChart extends RecyclerBaseViewHolder {

        @InjectView(R.id.stat_title)
        public TextView title;

        @InjectView(R.id.stat_help)
        public ImageView help;

        @InjectView(R.id.stat_chart)
        public LineChart chart;

        @InjectView(R.id.stat_placeholder)
        public TextView placeholder;

        public HolderLineChart(View itemView) {
            super(itemView);
        }

    }
}
