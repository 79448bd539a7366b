/*
 * Shows categories as picture-and-title rows on top of RecyclerSimpleListAdapter. A tap hands the
 * category to the OnItemSelected callback given at construction, then logs a search analytics
 * event labelled with its title. The picture prefers the 270x270 variance of the placeholder image
 * over the category's own image URL.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.metadata.Category;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.util.Map;

import roboguice.inject.InjectView;

public class RecyclerCategoriesAdapter extends
        RecyclerSimpleListAdapter<Category> {

    private static final String TAG = RecyclerCategoriesAdapter.class
            .getSimpleName();

    public RecyclerCategoriesAdapter(
            final Fragment fragment,
            final RecyclerSimpleListAdapter.OnItemSelected<Category> onItemSelected) {
        super(fragment, onItemSelected);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            final ViewGroup viewGroup, final int viewType) {
        final RecyclerView.ViewHolder holder;
        // Type 3 is a category row; other types are built by the base adapter.
        if (viewType == 3) {
            final View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.item_category, viewGroup, false);
            holder = new HolderItem(v);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
                                 final int position) {
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof RecyclerEntityAdapter.Footer
                || viewHolder instanceof RecyclerEntityAdapter.Header) {
            // NOP.
        } else {
            final Category model = items.get(position);
            // Only category rows are filled here; other holders keep what the base binding gave
            // them.
            if (viewHolder instanceof HolderItem) {
                final HolderItem holder = (HolderItem) viewHolder;
                // The URL starts as the category image. A placeholder image with a 270x270
                // variance overrides it, while a placeholder without variances or without that key
                // leaves it unchanged.
                String url = model.getImage();
                if (model.getPlaceholderImage() != null) {
                    final Map<String, ProductStates.Picture.Info> variances = model
                            .getPlaceholderImage().getVariances();
                    if (variances != null
                            && variances
                            .get("270x270") != null) {
                        url = variances.get("270x270")
                                .getUrl();
                    }
                }
                holder.ivImage.load(url);
                holder.tvInfo.setText(model.getTitle());
                CompatUtil.setOnClickListener(holder.vLayout,
                        new TrackingOnClickListener() {
                            @Override
                            public void onPreTrack() {
                                // Adds the title as the event label to what the listener tracks
                                // for this tap.
                                addEventLabelTrackedAttribute(model.getTitle());
                            }

                            @Override
                            public void onViewClick(final View v) {
                                // The selection is reported before the analytics event is sent.
                                RecyclerCategoriesAdapter.this.mOnItemSelected
                                        .onSelect(model);
                                AnalyticsService.sendEvent(
                                        AnalyticsService.Category.SEARCH,
                                        "display_category",
                                        AnalyticsService.Gesture.TAP,
                                        model.getTitle());
                            }
                        });
            }
        }
    }

    /**
     * Views of one category row; vLayout is the view that takes the tap.
     */
    private static final class HolderItem extends RecyclerBaseViewHolder {

        @InjectView(R.id.info_image)
        public RoundedImageView ivImage;

        @InjectView(R.id.info_text)
        public TextView tvInfo;

        @InjectView(R.id.item_category_layout)
        public View vLayout;

        public HolderItem(final View itemView) {
            super(itemView);
        }
    }

    @Override
    public void addMarker() {
        // An empty Category is the entity stored for the marker row, and addHeaderView below does
        // the same for the header.
        addMarker(new Category());
    }

    @Override
    public void addHeaderView(final View headerView) {
        super.addHeaderView(new Category(), headerView);
    }
}
