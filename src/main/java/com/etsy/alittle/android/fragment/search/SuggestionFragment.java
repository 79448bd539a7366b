/*
 * Shows search suggestions in a vertical list with sticky headers, fed from two sources. When
 * loadDataWithQuery gets a blank query and recent searches exist, it builds rows locally from the
 * recent-search cursor and makes headers tappable. Otherwise it makes headers untappable, and
 * loadData fetches suggestions from SuggestionsService, adding product hits up to a
 * resource-defined limit, all shop hits, or a placeholder row for an empty group. Every path
 * clears the list first and ends by removing the marker row. The listeners must be set before
 * onViewCreated, because only then are they handed to the adapter.
 */
package com.etsy.alittle.android.fragment.search;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerSuggestionAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.algolia.Suggestions;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnNoSuggestionListener;
import com.etsy.alittle.android.service.SuggestionsService;
import com.etsy.alittle.android.util.RecentSearchesUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;

import java.util.HashMap;

import roboguice.inject.InjectResource;

public class SuggestionFragment extends AbstractInfiniteLoadingVerticalFragment<Suggestions.Suggestion.AbstractItem> {

    private final static String TAG = SuggestionFragment.class.getSimpleName();

    @InjectResource(R.string.suggestion_no_result_found)
    private String mEmptyShopSuggestionString;

    /**
     * Upper bound on product hits added per response, read from an integer resource in onCreate.
     */
    private int mSuggestionProductsNumber;

    /**
     * Last query passed in; loadData sends it to the service and also puts it into the
     * empty-products message.
     */
    private String query;

    private OnNoSuggestionListener onNoSuggestionListener;

    private OnFinishListener onRecentSearchCleared;

    /**
     * Built in onViewCreated but attached to the list only through setHeadersClick(true).
     */
    private StickyRecyclerHeadersTouchListener mTouchListener;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setOnNoSuggestionListener(OnNoSuggestionListener onNoSuggestionListener) {
        this.onNoSuggestionListener = onNoSuggestionListener;
    }

    public void setOnRecentSearchCleared(OnFinishListener onRecentSearchCleared) {
        this.onRecentSearchCleared = onRecentSearchCleared;
    }

    public static SuggestionFragment newInstance(OnNoSuggestionListener onNoSuggestionListener, OnFinishListener onRecentSearchCleared) {
        SuggestionFragment fragment = new SuggestionFragment();
        fragment.setOnNoSuggestionListener(onNoSuggestionListener);
        fragment.setOnRecentSearchCleared(onRecentSearchCleared);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSuggestionProductsNumber = getResources().getInteger(R.integer.suggestion_product_number);
        // Turns off the base class's infinite loading and pull-to-refresh, since loadData fills
        // the list from one response rather than page by page.
        mInfiniteLoadActivated = false;
        refreshActivated = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFirstPage = 1;
        // The swipe gesture is disabled as well, so refreshData only has to clear the refreshing
        // indicator.
        refreshLayout.setEnabled(false);

        // The adapter must exist before the wiring below, which casts it to the sticky-header and
        // suggestion adapter types.
        init(new RecyclerSuggestionAdapter(getActivity(), this));
        StickyRecyclerHeadersDecoration
                mHeadersDecoration = new StickyRecyclerHeadersDecoration((StickyRecyclerHeadersAdapter) adapter);
        mRecyclerView.addItemDecoration(mHeadersDecoration);
        ((RecyclerSuggestionAdapter) adapter).setOnNoSuggestionListener(onNoSuggestionListener);
        ((RecyclerSuggestionAdapter)adapter).setOnRecentSearchCleared(onRecentSearchCleared);

        mTouchListener = new StickyRecyclerHeadersTouchListener(mRecyclerView, mHeadersDecoration);
        mTouchListener.setOnHeaderClickListener(
                new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
                    @Override
                    public void onHeaderClick(View header, int position, long headerId) {
                        // A tap on a sticky header is forwarded as a click on its inner layout, so
                        // that view's own click handler does the work.
                        header.findViewById(R.id.item_suggestion_header_layout).performClick();
                    }
                });
    }

    /**
     * Makes the headers clickable or not.
     */
    private void setHeadersClick(boolean isTouchable) {
        // Removing first keeps the listener registered at most once, because repeated calls with
        // true would otherwise add it again.
        mRecyclerView.removeOnItemTouchListener(mTouchListener);

        if (isTouchable) {
            mRecyclerView.addOnItemTouchListener(mTouchListener);
        }
    }

    @Override
    public void refreshData() {
        setRefreshing(false);
    }

    public void reset() {
        emptyItems();
    }

    public void loadDataWithQuery(String query) {
        setQuery(query);

        // Before onViewCreated there is no adapter, so the query is only stored and nothing is
        // loaded.
        if (adapter != null) {
            Cursor cursor = RecentSearchesUtil.getCursor(query);
            boolean isEmpty = RecentSearchesUtil.moveToFirstAndCheckIsEmpty(cursor);

            if (StringUtil.isNullOrBlank(query) && !isEmpty) {
                reset();
                // Each cursor row becomes a product item whose highlighted "title" holds the
                // recent search text. moveToNext returns false after the last row, which ends the
                // loop, so three saved searches give three rows.
                while (!isEmpty) {
                    String recentSearch = RecentSearchesUtil.getCurrentRecentSearch(cursor);

                    Suggestions.Product.Item suggestion = new Suggestions.Product.Item();
                    suggestion.setHighlightResults(new HashMap<String, Suggestions.Suggestion.AbstractItem.HighlightResult>());

                    Suggestions.Suggestion.AbstractItem.HighlightResult highlightResult =
                            new Suggestions.Suggestion.AbstractItem.HighlightResult();
                    highlightResult.setValue(recentSearch);
                    suggestion.getHighlightResults().put("title", highlightResult);
                    adapter.addItem(suggestion, false);

                    if (!cursor.moveToNext()) {
                        isEmpty = true;
                    } else {
                        isEmpty = false;
                    }
                }
                // Rows were added without per-item notifications, so one full refresh follows.
                adapter.notifyDataSetChanged();
                setHeadersClick(true);
                removeMarker();
            } else {
                // Make the header not clickable.
                setHeadersClick(false);
                loadData();
            }

            // Closed on both branches; the remote branch never reads the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void loadData() {
        SuggestionsService.get(query, new DAOCallback<Suggestions>() {
            @Override
            public Fragment getSourceFragment() {
                return SuggestionFragment.this;
            }

            @Override
            public void onResponse(Suggestions response) {

                // Earlier rows are cleared in every callback, so suggestions from a previous query
                // do not remain next to the new ones.
                reset();

                for (Suggestions.Suggestion suggestion : response.getResults()) {

                    if (suggestion instanceof Suggestions.Product) {
                        Suggestions.Product p = (Suggestions.Product) suggestion;
                        if (p.getHits().isEmpty()) {
                            // An empty product group shows one placeholder row whose text is built
                            // from the current query.
                            addEmptySuggestion(StringUtil.format(getString(R.string.suggestion_empty), query), 104);
                        } else {
                            // For example, a limit of 3 with 5 hits adds hits 0 to 2, while a
                            // limit of 3 with 2 hits adds both.
                            final int len = Math.min(mSuggestionProductsNumber, p.getHits().size());
                            for (int i = 0; i < len; i++) {
                                adapter.addItem(p.getHits().get(i), false);
                            }

                            adapter.notifyItemRangeInserted(0, len);
                        }
                    } else if (suggestion instanceof Suggestions.Shop) {
                        Suggestions.Shop s = (Suggestions.Shop) suggestion;
                        if (s.getHits().isEmpty()) {
                            addEmptySuggestion(mEmptyShopSuggestionString, 103);
                        } else {
                            // Rows go in before the marker, which stays the last row.
                            final int start = adapter.getItemCount() - 1;
                            for (Suggestions.Shop.Item item : s.getHits()) {
                                adapter.addItem(item, false);
                            }
                            adapter.notifyItemRangeInserted(start, s.getHits().size());
                        }
                    }
                }

                removeMarker();
            }

            @Override
            public void onAPIError(ApiException error) {
                // On either kind of failure, the list is emptied and the placeholder logic runs
                // instead of showing suggestions.
                reset();
                removeMarker();
                handlePlaceholder();
            }

            @Override
            public void onRequestError(VolleyError error) {
                reset();
                removeMarker();
                handlePlaceholder();
            }
        });
    }

    /**
     * Adds a single placeholder row with the given text and object id, using the one-argument
     * addItem, unlike the other additions.
     */
    private void addEmptySuggestion(String emptyName, int id) {
        Suggestions.Empty.Item item = new Suggestions.Empty.Item();
        item.setObjectID(id);
        item.setName(emptyName);
        adapter.addItem(item);
    }
}
