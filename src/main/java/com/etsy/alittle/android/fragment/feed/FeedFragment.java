/*
 * Shows the logged-in user's feed as an infinite-scrolling staggered grid and pages through it
 * from FavoriteService using item ids as cursors. The first load runs once the fragment is both
 * visible and has a view, from whichever of setUserVisibleHint or onViewCreated happens second. On
 * scroll, loadData asks for items "before" mLastId and appends them. After refreshData it asks for
 * items "since" mFirstId and puts them at the top. After each response both cursors are read again
 * from the adapter. A favorite-seller broadcast clears the cursors and reloads from the start, and
 * logged-out users only see a placeholder with a login button.
 */
package com.etsy.alittle.android.fragment.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerFeedAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.feed.Feed;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.FavoriteService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.ui.StaggeredGridItemDecoration;
import com.etsy.alittlemarket.android.R;

import java.util.Collections;
import java.util.List;

public class FeedFragment extends AbstractInfiniteLoadingVerticalFragment<Feed.Item> {
    private static final String TAG = FeedFragment.class.getSimpleName();

    /**
     * Id of the first adapter item, used as the cursor for "since" requests. It is null until the
     * first response and after a favorite-seller broadcast.
     */
    private Integer mFirstId;
    /**
     * Id of the last adapter item. While it is null the request carries no direction, so the first
     * page is fetched.
     */
    private Integer mLastId;

    /**
     * Kept across initViews calls so the same instance can be removed before it is added again,
     * which stops the spacing from stacking when the view is recreated.
     */
    private RecyclerView.ItemDecoration mItemDecoration;
    /**
     * Set only by refreshData and read by the next loadData. Every response or error clears it, so
     * later scroll loads go back to "before".
     */
    private boolean mIsSince = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vertical_refresh_recycler_view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Without a view nothing can be filled yet; onViewCreated covers that case. hasLoadedOnce
        // stops a reload on every swipe back to this tab.
        if (isVisibleToUser && getView() != null && !hasLoadedOnce) {
            fillPage();
        }
        // Tracking counts the fragment as visible only once a view exists.
        mTrackingDelegate.setUserVisibleHint(isVisibleToUser && getView() != null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();

        // Handles the fragment becoming visible before its view was created.
        if (getUserVisibleHint() && !hasLoadedOnce) {
            fillPage();
        }
    }

    private void initViews() {
        mFirstPage = 0; // let's fix the current page for feed

        // Inflated with mRootView only for layout params and not attached; the adapter shows it as
        // its header.
        View subHeader = getActivity().getLayoutInflater().inflate(R.layout.header_fragment_feed, (ViewGroup) mRootView, false);

        mFirstId = null;
        mLastId = null;

        adapter = new RecyclerFeedAdapter(getActivity(), this);
        adapter.addHeaderView(subHeader);
        // The span count comes from the adapter so the grid columns match what the adapter lays
        // out.
        mLayoutManager = new StaggeredGridLayoutManager(((RecyclerFeedAdapter) adapter).getSpanCount(), StaggeredGridLayoutManager.VERTICAL);

        int space = getResources().getDimensionPixelSize(R.dimen.space_small);

        if (mItemDecoration == null) {
            mItemDecoration = new StaggeredGridItemDecoration(space);
        }

        // Removing first makes repeat calls leave exactly one decoration on the list.
        mRecyclerView.removeItemDecoration(mItemDecoration);
        mRecyclerView.addItemDecoration(mItemDecoration);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setPadding(space, space, space, space);

        init(adapter);
    }

    @Override
    public void refreshData() {
        // Must be set before refresh, because refresh goes through fillPage into loadData, which
        // reads the flag.
        mIsSince = true;
        refresh();
    }

    public void fillPage() {
        // Ignores calls while a request is in flight.
        if (!isLoading) {
            if (AccountService.userIsLogged()) {
                setPlaceholder(R.drawable.ic_favorites, getString(R.string.feed_placeholder_connected_title), null);
                loadData();
            } else {
                setPlaceholder(R.drawable.ic_favorites, getString(R.string.feed_placeholder_not_connected_title),
                        getString(R.string.feed_placeholder_subtitle),
                        getString(R.string.connection_connect), new TrackingOnClickListener() {
                            @Override
                            public void onViewClick(View view) {
                                getBaseActivity().checkAskLoginDialog(null);
                            }
                        });
                handlePlaceholder();
                // No request is made when logged out, so the refresh spinner is stopped here.
                setRefreshing(false);
            }
        }
    }

    public void refresh() {
        resetData();
        fillPage();
    }

    @Override
    public void loadData() {
        // Both guards also stop scroll events from firing duplicate requests or asking past the
        // last page.
        if (!isLoading && !noPageLeft) {
            isLoading = true;
            addMarker();

            // The reported page is the item count divided by 10 in integer math, e.g. 25 items
            // gives 2. Nothing is sent for the first, empty load.
            if (adapter.getEntityItemCount() > 0 && FavoriteService.getFeedHitsPerPage() != 0) {
                AnalyticsService.sendEvent(AnalyticsService.Category.UX,
                        "load_page", AnalyticsService.Gesture.SCROLL, null, adapter.getEntityItemCount() / 10);
            }

            List<String> types = Collections.singletonList("sell_new");

            // Example: first load has mLastId null, so it sends (null, null). A scroll with
            // mLastId 500 sends (500, "before"). A refresh with mFirstId 900 sends (900, "since").
            FavoriteService.getFeed(mIsSince ? mFirstId : mLastId,
                    mLastId != null ? (mIsSince ? "since" : "before") : null,
                    types, new DAOCallback<Feed>() {

                        @Override
                        public android.support.v4.app.Fragment getSourceFragment() {
                            return FeedFragment.this;
                        }

                        @Override
                        public void onResponse(Feed response) {
                            if (response.getItems() != null) {
                                if (mIsSince) {
                                    // Newer items are put at index 0, and the end-of-pages flag
                                    // for older items is restored afterwards.
                                    boolean noPageLeftTmp = noPageLeft;
                                    addItems(0, response.getItems());
                                    noPageLeft = noPageLeftTmp; // addItem can change the index position and affect this variable
                                } else {
                                    addItems(response.getItems());
                                }
                            }

                            removeMarker();
                            handlePlaceholder();

                            mIsSince = false;
                            // The page counter grows on "since" responses as well as scroll
                            // responses.
                            currentPage++;
                            isLoading = false;

                            // Read from the adapter after the items are added, so the cursors
                            // cover both prepended and appended items.
                            mLastId = ((RecyclerFeedAdapter) adapter).getLastId();
                            mFirstId = ((RecyclerFeedAdapter) adapter).getFirstId();
                        }

                        @Override
                        public void onAPIError(ApiException<Feed> error) {
                            // The cursors stay as they were, so the next attempt resumes from the
                            // same point.
                            isLoading = false;

                            removeMarker();
                            mIsSince = false;
                            addError(error.getStatusCode());
                        }

                        @Override
                        public void onRequestError(VolleyError error) {
                            isLoading = false;

                            removeMarker();
                            mIsSince = false;
                            addError(error);

                        }
                    });
        }
    }

    @Override
    protected void handlePlaceholder(boolean forceLoadingMarker) {
        // An empty list clears items and paging state and shows the placeholder. Content marks the
        // feed as loaded unless the loading marker is forced.
        if (adapter != null && adapter.isEmpty()) {
            emptyItems();
            resetData();
            addPlaceholder();
        } else {
            if (!forceLoadingMarker) {
                hasLoadedOnce = true;
            }
            removePlaceholder();
        }
    }

    @Override
    protected void setLocalBroadcastReceivers() {
        mLocalSellerReceiver = LocalBroadcastService.registerFavoriteSeller(getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adapter != null) {
                    // The adapter check skips broadcasts that arrive before initViews. Items and
                    // cursors are cleared so refresh fetches a first page with no direction.
                    setRefreshing(true);
                    emptyItems();
                    mFirstId = null;
                    mLastId = null;
                    resetData();
                    FeedFragment.this.refresh();
                }
            }
        });
    }

}
