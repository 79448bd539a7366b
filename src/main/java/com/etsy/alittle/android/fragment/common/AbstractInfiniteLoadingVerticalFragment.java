/*
 * Pages entities into a vertical recycler view. init attaches an adapter and a layout manager and
 * installs a scroll listener that calls the subclass's loadData when the user nears the end of the
 * list. Paging state lives in currentPage, noPageLeft and the inherited isLoading and
 * hasLoadedOnce flags. The addItems variants set noPageLeft from the size of each page, and
 * resetData rewinds to mFirstPage. Before any data, loading and errors use full-view markers;
 * after that they use a row in the adapter and a retry action.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * Parent class for fragments that load items page by page
 * into a vertical list
 */
public abstract class AbstractInfiniteLoadingVerticalFragment<T extends AbstractEntity>
        extends AbstractRefreshLoadingFragment {

    @SuppressWarnings("unused") private static final String TAG = AbstractInfiniteLoadingVerticalFragment.class.getSimpleName();

    @InjectView(R.id.recycler_view)
    protected RecyclerView mRecyclerView;

    protected RecyclerView.LayoutManager mLayoutManager;

    protected RecyclerEntityAdapter<T> adapter;

    /**
     * The page number that init and resetData rewind to; a subclass can change it before calling
     * init.
     */
    protected int mFirstPage = 0;
    protected int currentPage = 0;
    protected boolean noPageLeft = false;
    protected int previousTotal = 0;
    protected int visibleItemCount;
    protected int totalItemCount;
    protected int firstVisibleItem;
    protected boolean mInfiniteLoadActivated = true;

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Markers and placeholders are placed on mViewToHide, so it points at the recycler view.
        mViewToHide = mRecyclerView;

    }

    protected void init(RecyclerEntityAdapter<T> entityAdapter) {
        init(entityAdapter, false);
    }

    protected void init(RecyclerEntityAdapter<T> entityAdapter, boolean reverseLayout) {

        // A layout manager that a subclass assigned before init, such as a staggered grid, is
        // kept; otherwise a vertical linear one is used.
        if (mLayoutManager == null) {
            mLayoutManager = new LinearLayoutManager(getActivity());
        }
        adapter = entityAdapter;
        currentPage = mFirstPage;
        // isAssignableFrom also matches subclasses of LinearLayoutManager such as
        // GridLayoutManager, so they get the vertical orientation too.
        if (LinearLayoutManager.class.isAssignableFrom(mLayoutManager.getClass())) {
            ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            if (reverseLayout) {
                ((LinearLayoutManager) mLayoutManager).setReverseLayout(true);
            }
        }
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            if (reverseLayout) {
                ((StaggeredGridLayoutManager) mLayoutManager).setReverseLayout(true);
            }
        }

        mLayoutManager.scrollToPosition(0);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Tells RecyclerView that adapter changes do not change the view's own size, which lets it
        // skip a full layout pass.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapter);

        setOnScrollListener();
    }

    protected void setOnScrollListener() {
        // Clearing first means calling init again replaces the scroll listener instead of adding
        // another one that would trigger loadData a second time.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = mRecyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = getFirstVisibleItemPosition();

                // Update previous total
                if (isLoading && totalItemCount > previousTotal) {
                    previousTotal = totalItemCount;
                }

                // Check if a new page was reach to load more items
                if (hasLoadedOnce && mInfiniteLoadActivated
                        && !adapter.isErrorVisible() && !isLoading
                        && (totalItemCount - visibleItemCount <= (firstVisibleItem + 2))) {

                    // Triggers when at most two items lie past the visible window. With 20 items,
                    // 6 visible and the first visible at 12, 20 - 6 = 14 <= 12 + 2, so the next
                    // page loads. The isLoading guard stops repeat calls while that page is
                    // pending.
                    loadData();

                    // currentPage is read after loadData returns, so the event reports whatever
                    // page value loadData has set by then, and only pages after the first while
                    // more remain.
                    if (currentPage > mFirstPage && !noPageLeft) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.UX, "load_page", AnalyticsService.Gesture.SCROLL, null, currentPage);
                    }
                }
            }
        });
    }


    /**
     * Returns 0 when the manager is neither linear nor staggered, or when no positions come back.
     */
    protected int getFirstVisibleItemPosition() {
        int currFirstVisibleItemPosition = 0;
        if (LinearLayoutManager.class.isAssignableFrom(mLayoutManager.getClass())) {
            currFirstVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
        } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] firstVisibleItems = null;
            // Passing null makes the staggered manager allocate an array with one entry per span;
            // only the first span's position is used.
            firstVisibleItems = ((StaggeredGridLayoutManager) mLayoutManager).findFirstVisibleItemPositions(firstVisibleItems);
            if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                currFirstVisibleItemPosition = firstVisibleItems[0];
            }
        }

        return currFirstVisibleItemPosition;
    }

    @Override
    public abstract void loadData();

    protected void addMarker(boolean forceLoadingMarker) {

        // Does nothing while detached from an activity or during a pull-to-refresh, which has its
        // own indicator.
        if (getActivity() != null && !isRefreshing()) {
            // Add the loading marker
            if (forceLoadingMarker || (currentPage == mFirstPage && !hasLoadedOnce)) {
                // The full-view loader is used for the first page before any data has arrived, or
                // when forced; later pages get a marker row at the end of the adapter.
                LoaderUtil.addLoadingMarker(getActivity().getLayoutInflater(), mViewToHide);
            } else {
                if(adapter != null) {

                    adapter.addMarker();
                }
            }
        }
    }

    @Override
    protected void addMarker() {
        addMarker(false);
    }

    @Override
    public void removeMarker() {

        // Remove the loading marker
        LoaderUtil.removeLoadingMarker(mViewToHide);
        if(adapter != null) {
            adapter.removeMarker();
        }
    }

    protected void handlePlaceholder() {
        handlePlaceholder(false);
    }

    protected void handlePlaceholder(boolean forceLoadingMarker) {
        // Add the placeholder if the list is empty
        if(adapter != null && adapter.isEmpty()) {
            // An empty adapter shows the placeholder and leaves hasLoadedOnce unchanged.
            addPlaceholder();
        } else {
            // Mark if we have data
            if (!forceLoadingMarker) {
                // With forceLoadingMarker, hasLoadedOnce keeps its value, so a later addMarker on
                // the first page still shows the full-view loader.
                hasLoadedOnce = true;
            }
            removePlaceholder();
        }
    }

    @Override
    protected void addError() {
        // Before any data has loaded, the inherited full-view error is shown. After that, the
        // items already loaded stay on screen and the adapter gets a retry action instead.
        if (!hasLoadedOnce) {
            super.addError();
        } else if (adapter != null) {

            adapter.setErrorAction(new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // The marker is added again before reloading so the retry row shows progress
                    // while the page loads.
                    adapter.addMarker();
                    loadData();
                }
            });
        }
    }

    @Override
    protected void addError(Integer error) {
        // Same split as addError(), with the error code passed to the full-view error only.
        if (!hasLoadedOnce) {
            super.addError(error);
        } else if (adapter != null) {

            adapter.setErrorAction(new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    adapter.addMarker();
                    loadData();
                }
            });
        }
    }

    @Override
    protected void addError(VolleyError error) {
        // Same split as addError(), with the Volley error passed to the full-view error only.
        if (!hasLoadedOnce) {
            super.addError(error);
        } else if (adapter != null) {

            adapter.setErrorAction(new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    adapter.addMarker();
                    loadData();
                }
            });
        }
    }

    public void emptyItems() {

        // The placeholder is removed as well as the items, so the cleared list does not keep
        // showing a stale empty-state view.
        LoaderUtil.removePlaceholder(mViewToHide);

        if(adapter != null) {
            adapter.removeAll(false);
        }
    }

    /**
     * Does not touch hasLoadedOnce or previousTotal, so the marker and error modes chosen from
     * hasLoadedOnce are unchanged after a reset.
     */
    protected void resetData() {
        currentPage = mFirstPage;
        noPageLeft = false;
        isLoading = false;
    }

    public void addItems(List<T> items) {

        // Check if there are items
        if (items != null) {

            // A null list leaves noPageLeft as it was. An empty list sets it to true, and a
            // non-empty list added to an existing adapter sets it to false.
            noPageLeft = true;

            if (adapter != null && items.size() != 0) {
                adapter.addAll(items);
                noPageLeft = false;
            }
        }
    }

    public void addItems(List<T> items, int maxPerPage) {

        // Check if there are items
        if (items != null) {

            // With no adapter, a non-empty page still leaves noPageLeft true.
            noPageLeft = true;

            if (adapter != null && items.size() != 0) {
                adapter.addAll(items);

                // Check if the number of returned items match the maximum per page
                if (items.size() < maxPerPage) {
                    // With maxPerPage 20, a page of 12 items means the source is exhausted;
                    // exactly 20 items leaves another page possible.
                    noPageLeft = true;
                } else {
                    noPageLeft = false;
                }
            }
        }
    }

    public void addItems(int position, List<T> items) {

        // Check if there are items
        if (items != null) {

            noPageLeft = true;

            if (adapter != null && items.size() != 0) {
                // Inserts the items at the given adapter position instead of appending them;
                // noPageLeft follows the same rule as the single-argument variant.
                adapter.addAll(position, items);
                noPageLeft = false;
            }
        }
    }
}
