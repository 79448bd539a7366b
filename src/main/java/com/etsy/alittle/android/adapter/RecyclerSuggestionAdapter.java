/*
 * Feeds a search-suggestion list that has sticky section headers from the timehop library.
 * getItemViewType refines the parent's type 0 by model class into recent searches (3), product
 * suggestions (4), shops (5), empty-result rows (6) and header items (7). getHeaderId maps those
 * types to section ids, and onBindHeaderViewHolder picks the section title from the row it is
 * given. Rows show highlighted names rendered as HTML, and a tap either hands a query to the
 * OnNoSuggestionListener or opens the shop's seller page, followed by an analytics event.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.algolia.Suggestions;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnNoSuggestionListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.RecentSearchesUtil;
import com.etsy.alittlemarket.android.R;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerSuggestionAdapter
        extends RecyclerEntityAdapter<Suggestions.Suggestion.AbstractItem>
        implements StickyRecyclerHeadersAdapter {
    private static final String TAG = RecyclerSuggestionAdapter.class.getSimpleName();

    /**
     * Sticky header ids: consecutive rows with the same id are grouped under one header, so recent
     * searches, product suggestions and shop suggestions each form their own section.
     */
    private static final int PRODUCT_RECENT_SEARCHES = 100;
    private static final int PRODUCT_SUGGESTIONS = 101;
    private static final int SHOP_SUGGESTIONS = 102;

    /**
     * Receives taps on product, recent-search and empty-result rows; while it is null those taps
     * do nothing and send no analytics.
     */
    private OnNoSuggestionListener onNoSuggestionListener;
    /**
     * Called after the recent-search history is cleared from the header action; the history is
     * cleared even when this is null, but the analytics event is sent only when it is set.
     */
    private OnFinishListener onRecentSearchCleared;

    /**
     * Section titles and the recent-searches action label, filled by RoboGuice resource injection.
     */
    @InjectResource(R.string.suggestion_recent_searches)
    private String mHeaderRecentSearchesSuggestionsString;

    @InjectResource(R.string.suggestion_recent_searches_action)
    private String mHeaderRecentSearchesActionSuggestionsString;

    @InjectResource(R.string.suggestion_products)
    private String mHeaderProductSuggestionsString;

    @InjectResource(R.string.suggestion_shops)
    private String mHeaderShopSuggestionsString;

    public void setOnNoSuggestionListener(OnNoSuggestionListener onNoSuggestionListener) {
        this.onNoSuggestionListener = onNoSuggestionListener;
    }

    public void setOnRecentSearchCleared(OnFinishListener onRecentSearchCleared) {
        this.onRecentSearchCleared = onRecentSearchCleared;
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the item's hashCode, so two items with equal hash codes share an id.
        return items.get(position).hashCode();
    }

    public RecyclerSuggestionAdapter(Activity activity, Fragment fragment) {
        super(activity, fragment);
    }

    @Override
    public long getHeaderId(int position) {
        // Stays -1 for rows outside the three sections: header items (type 7), rows whose parent
        // type is not 0, and empty-result rows whose object id is neither 104 nor 103.
        long id = -1;

        switch (getItemViewType(position)) {
            case 3:
                id = PRODUCT_RECENT_SEARCHES;
                break;

            case 4:
                id = PRODUCT_SUGGESTIONS;
                break;

            case 5:
                id = SHOP_SUGGESTIONS;
                break;

            case 6:
                // Empty-result rows carry their section in the object id: 104 joins the product
                // section and 103 the shop section, matching the shop test in
                // onBindHeaderViewHolder.
                int productId = items.get(position).getObjectID();

                if (productId == 104) {
                    id = PRODUCT_SUGGESTIONS;
                } else if (productId == 103) {
                    id = SHOP_SUGGESTIONS;
                }
                break;
        }

        return id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        // One header layout serves every section; the title, the action and the click handler are
        // set on each bind.
        View vHeader = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_suggestion_header, viewGroup, false);

        return new HolderHeaderSuggestion(vHeader);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh = null;

        // Recent searches (3) and product suggestions (4) share the plain text layout and holder;
        // type 7 and the parent's own types fall to the default branch.
        switch (type) {
            case 3:
            case 4:
                View vProductText = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_text, viewGroup, false);

                vh = new HolderProductSuggestion(vProductText);
                break;

            case 5:
                View vShopText = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_shop_list, viewGroup, false);

                vh = new HolderShopSuggestion(vShopText);
                break;

            case 6:
                View vProductEmpty = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_suggestion_empty, viewGroup, false);

                vh = new HolderEmptySuggestion(vProductEmpty);
                break;

            default:
                vh = super.onCreateViewHolder(viewGroup, type);
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the parent's type 0 is refined; any other value from the parent is returned
        // unchanged.
        int type = super.getItemViewType(position);

        if (type == 0) {
            Suggestions.Suggestion.AbstractItem model = items.get(position);

            // A product item with object id 0 is a recent search; any other id makes it an
            // auto-complete product suggestion.
            if (model instanceof Suggestions.Product.Item) {
                // Recent search
                if (model.getObjectID() == 0) {
                    type = 3;
                } else {
                    type = 4;
                }
            } else if (model instanceof Suggestions.Shop.Item) {
                type = 5;
            } else if (model instanceof Suggestions.Empty.Item) {
                type = 6;
            } else if (model instanceof Suggestions.Header.Item) {
                // A model that matches none of these classes keeps type 0.
                type = 7;
            }
        }

        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Header and footer holders are bound by the parent; the branches below choose the binding
        // by holder class, which follows from the type set in getItemViewType.
        if (!(holder instanceof Footer) && !(holder instanceof Header)) {
            if (holder instanceof HolderProductSuggestion) {
                //2 cases:
                //1- Recent Search
                //2- Auto-Complete Suggestion

                final Suggestions.Product.Item model =
                        (Suggestions.Product.Item) items.get(position);

                HolderProductSuggestion vh = (HolderProductSuggestion) holder;

                String name;

                // The highlight is read from "title" when present, otherwise from "string". If
                // neither key exists, the lookup result is null and getValue throws.
                if (model.getHighlightResults().get("title") != null) {
                    // Each <em>…</em> span, with its text captured as group 1, is rewritten to
                    // Suggestions.Suggestion.REPLACE; a span that contains another tag fails the
                    // [^<]* group and stays as it is.
                    name = model.
                            getHighlightResults().get("title").
                            getValue().
                            replaceAll("<em>([^<]*)</em>",
                                    Suggestions.Suggestion.REPLACE);
                } else {
                    name = model.
                            getHighlightResults().get("string").
                            getValue().
                            replaceAll("<em>([^<]*)</em>",
                                    Suggestions.Suggestion.REPLACE);

                }

                vh.tvSuggestionName.setText(Html.fromHtml(name));

                // Copied to a final local so the click listener can send the displayed name.
                final String tmpName = name;
                CompatUtil.setOnClickListener(vh.vLayout, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        // Evaluated at tap time with the same object-id test that getItemViewType
                        // uses.
                        boolean isRecentSearch =
                                (model.getObjectID() == 0);

                        if (onNoSuggestionListener != null) {
                            // A recent search submits its displayed name after the highlight
                            // rewrite, while an auto-complete suggestion submits the item's plain
                            // string.
                            onNoSuggestionListener.
                                    onNoSuggestion(isRecentSearch ? tmpName : model.getString());

                            AnalyticsService.sendEvent(AnalyticsService.Category.SEARCH, "display_suggestion_" +
                                            (isRecentSearch ? "recent_search" : "product"),
                                    AnalyticsService.Gesture.TAP);
                        }
                    }
                });
            } else if (holder instanceof HolderShopSuggestion) {
                final Suggestions.Shop.Item model =
                        (Suggestions.Shop.Item) items.get(position);

                HolderShopSuggestion vh = (HolderShopSuggestion) holder;

                CompatUtil.setOnClickListener(vh.vLayout, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        // Opens the seller screen, filling the route's seller_id placeholder with
                        // the shop's object id.
                        Navigator.navigate(mActivity,
                                "alm:///sellers/{seller_id}",
                                new Navigator.Param("seller_id", model.getObjectID()));

                        AnalyticsService.sendEvent(AnalyticsService.Category.SEARCH, "display_suggestion_shop",
                                AnalyticsService.Gesture.TAP);
                    }
                });

                // A missing avatar clears the recycled image view, so it shows no other shop's.
                vh.tvSuggestionImage.load(model.getAvatar());

                // Shops read only the "name" highlight, so that lookup must return a value or
                // getValue fails on null.
                vh.tvSuggestionName.setText(Html.fromHtml(model.
                        getHighlightResults().get("name").
                        getValue().
                        replaceAll("<em>([^<]*)</em>",
                                Suggestions.Suggestion.REPLACE)));
            } else if (holder instanceof HolderEmptySuggestion) {
                final Suggestions.Empty.Item model =
                        (Suggestions.Empty.Item) items.get(position);

                HolderEmptySuggestion vh = (HolderEmptySuggestion) holder;

                // Empty-result text is rendered as HTML without the highlight rewrite.
                vh.tvSuggestionName.setText(Html.fromHtml(model.getName()));

                CompatUtil.setOnClickListener(vh.vLayout, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        if (onNoSuggestionListener != null) {
                            // The no-argument form is used here, whereas the product branch passes
                            // a query string.
                            onNoSuggestionListener.onNoSuggestion();

                            AnalyticsService.sendEvent(AnalyticsService.Category.SEARCH, "display_suggestion_query",
                                    AnalyticsService.Gesture.TAP);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HolderHeaderSuggestion vh = (HolderHeaderSuggestion) holder;
        // Set visible on every bind so a reused header view shows even if it was hidden before.
        vh.itemView.setVisibility(View.VISIBLE);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager()
                .getDefaultDisplay().getMetrics(displaymetrics);

        // Stretches the header to the full display width in pixels, read from the activity's
        // default display.
        vh.itemView.getLayoutParams().width = displaymetrics.widthPixels;

        // Product suggestions are the fallback title, with no action text and no click handler.
        String headerStr = mHeaderProductSuggestionsString;
        String actionStr = null;

        View.OnClickListener listener = null;

        // The header is chosen from the first row of its section, so the model type, and for
        // empty-result rows the object id, decides the title.
        if (items.get(position) instanceof Suggestions.Shop.Item
                || (items.get(position) instanceof Suggestions.Empty.Item
                && items.get(position).getObjectID() == 103)) {
            // Shop rows and empty-result rows with object id 103 share the shop title, consistent
            // with getHeaderId.
            headerStr = mHeaderShopSuggestionsString;
        } else if (items.get(position) instanceof Suggestions.Product.Item) {
            // Only recent searches (object id 0) get the action label and the clear-history
            // handler.
            if (items.get(position).getObjectID() == 0) {
                headerStr = mHeaderRecentSearchesSuggestionsString;
                actionStr = mHeaderRecentSearchesActionSuggestionsString;

                listener = new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        RecentSearchesUtil.clearHistory();

                        if (onRecentSearchCleared != null) {
                            onRecentSearchCleared.onFinish();

                            AnalyticsService.sendEvent(AnalyticsService.Category.SEARCH, "clear_recent_search",
                                    AnalyticsService.Gesture.TAP);
                        }
                    }
                };
            }
        }

        vh.name.setText(headerStr);
        // A null actionStr leaves an empty action label, so a reused recent-searches header loses
        // its action text.
        vh.action.setText(actionStr);

        // A null listener removes any clear-history handler left on a reused header view.
        vh.vLayout.setOnClickListener(listener);
    }

    @Override
    public void addMarker() {
        // Markers get a bare AbstractItem as their model, which matches none of the model classes
        // tested in getItemViewType or onBindHeaderViewHolder.
        addMarker(new Suggestions.Suggestion.AbstractItem());
    }

    @Override
    public void addHeaderView(View view) {
        // Header views get a bare AbstractItem as their model in the same way.
        addHeaderView(new Suggestions.Suggestion.AbstractItem(), view);
    }

    /**
     * Holder for empty-result rows (type 6), inflated from item_suggestion_empty.
     */
    private static final class HolderEmptySuggestion extends RecyclerBaseViewHolder {
        @InjectView(R.id.item_suggestion_empty_layout)
        public View vLayout;

        @InjectView(R.id.info_text)
        public TextView tvSuggestionName;

        public HolderEmptySuggestion(View vItem) {
            super(vItem);
        }
    }

    /**
     * Holder shared by recent searches and product suggestions, inflated from item_text.
     */
    private static final class HolderProductSuggestion extends RecyclerBaseViewHolder {
        @InjectView(R.id.item_text_layout)
        public View vLayout;

        @InjectView(R.id.info_text)
        public TextView tvSuggestionName;

        public HolderProductSuggestion(View vItem) {
            super(vItem);
        }
    }

    /**
     * Holder for shop rows, inflated from item_shop_list, with an image view next to the name.
     */
    private static final class HolderShopSuggestion extends RecyclerBaseViewHolder {
        @InjectView(R.id.item_text_layout)
        public View vLayout;

        @InjectView(R.id.info_image)
        public RoundedImageView tvSuggestionImage;

        @InjectView(R.id.info_text)
        public TextView tvSuggestionName;

        public HolderShopSuggestion(View vItem) {
            super(vItem);
        }
    }

    /**
     * Holder for sticky section headers, with a title, an action label and a clickable container.
     */
    private static final class HolderHeaderSuggestion
            extends RecyclerBaseViewHolder {
        @InjectView(R.id.item_suggestion_header_layout)
        public View vLayout;

        @InjectView(R.id.info_text)
        public TextView name;

        @InjectView(R.id.info_action)
        public TextView action;

        public HolderHeaderSuggestion(View vItem) {
            super(vItem);
        }
    }

}
