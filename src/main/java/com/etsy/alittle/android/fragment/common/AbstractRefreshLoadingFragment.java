/*
 * Adds pull-to-refresh to the loading base. When the layout has a SwipeRefreshLayout with id
 * swipe_container, this fragment becomes its refresh listener, and onRefresh calls
 * RequestService.cancelRequests(this) before refreshData. Each accessor for the refresh layout
 * tolerates a layout without that view. While the swipe indicator is showing, addMarker skips the
 * in-view loading marker so the two indicators never show together.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.RequestService;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittlemarket.android.R;

public abstract class AbstractRefreshLoadingFragment extends AbstractLoadingFragment
        implements  SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = AbstractRefreshLoadingFragment.class.getSimpleName();

    protected SwipeRefreshLayout refreshLayout;
    protected boolean hasLoadedOnce;
    /**
     * Read only in onViewCreated to enable or disable the gesture, so a subclass sets it before
     * super.onViewCreated; later changes need setEnabled.
     */
    protected boolean refreshActivated = true;
    private boolean isSwipingHorizontally;

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        hasLoadedOnce = false;
        isSwipingHorizontally = false;

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(getContext(), R.color.colorMain)
            );
            // The colour comes from the context, so this runs only once the fragment is attached,
            // which onViewCreated guarantees.
            refreshLayout.setEnabled(refreshActivated);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vertical_refresh_recycler_view;
    }

    public boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    public void setEnabled(boolean enabled) {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    abstract public void refreshData();

    @Override
    protected void addMarker() {
        if (!isRefreshing()) {
            LoaderUtil.addLoadingMarker(getBaseActivity().getLayoutInflater(), mViewToHide);
        }
    }

    @Override
    public void removeMarker() {
        LoaderUtil.removeLoadingMarker(mViewToHide);
    }

    @Override
    public void onRefresh() {
        // A swipe during a running load is refused: the indicator is switched off and the load
        // continues. Otherwise RequestService.cancelRequests(this) runs before refreshData, and a
        // pull_to_refresh_page analytics event is sent.
        if (!isLoading) {
            RequestService.cancelRequests(this);

            refreshData();

            AnalyticsService.sendEvent(
                AnalyticsService.Category.UX,
                "pull_to_refresh_page",
                    AnalyticsService.Gesture.SCROLL
            );
        } else {
            setRefreshing(false);
        }
    }
}
