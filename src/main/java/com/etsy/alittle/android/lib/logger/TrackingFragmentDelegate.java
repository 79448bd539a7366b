/*
 * Holds one fragment's ViewAnalyticsTracker and optional tracking name. It relays each lifecycle
 * call to the tracker and answers the ITrackingView queries from the fragment's own state. The
 * tracker is built in onCreate. Resume, pause, stop and destroy assume it exists, while attach,
 * detach and visibility hint calls are skipped until then.
 */
package com.etsy.alittle.android.lib.logger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

/**
 * Gives a fragment its ITrackingView behaviour: the fragment forwards its lifecycle calls here and
 * they reach its ViewAnalyticsTracker, which exists from onCreate on.
 */
public class TrackingFragmentDelegate {

    private final Fragment mFragment;
    private final ITrackingView mTrackingView;
    private ViewAnalyticsTracker mAnalyticsContext;
    private String mTrackingName;

    /**
     * The bound makes the caller pass one object that is both a Fragment and an ITrackingView,
     * kept in two fields under the two types.
     */
    public <T extends Fragment & ITrackingView> TrackingFragmentDelegate(@NonNull T fragment) {
        mFragment = fragment;
        mTrackingView = fragment;
    }

    /**
     * Builds the tracker from the fragment's arguments. The fragment counts as surfaced unless a
     * pager has already hidden it, and its creation is logged at once.
     */
    public void onCreate(Bundle savedInstanceState) {
        mAnalyticsContext = ViewAnalyticsTracker.from(mTrackingView, mFragment.getUserVisibleHint(), mFragment.getArguments());
        mAnalyticsContext.onViewCreate(mTrackingView);
    }

    public void onResume() {
        // Like pause, stop and destroy, this needs onCreate to have run first, because the tracker
        // is null until then.
        mAnalyticsContext.onViewResume(mTrackingView);
    }

    public void onPause() {
        mAnalyticsContext.onViewPause();
    }

    public void onStop() {
        mAnalyticsContext.onViewStop();
    }

    public void onDestroy() {
        mAnalyticsContext.onViewDestroy();
    }

    /**
     * The first attach comes before onCreate, when there is no tracker yet.
     */
    public void onAttach(Activity activity) {
        if (mAnalyticsContext != null) {
            mAnalyticsContext.onViewAttach();
        }
    }

    public void onDetach() {
        if (mAnalyticsContext != null) {
            mAnalyticsContext.onViewDetach();
        }
    }

    /**
     * Nothing is kept: a re-created fragment gets a new tracker and page GUID.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * A pager may call this before onCreate; onCreate then reads the hint itself.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (mAnalyticsContext != null) {
            mAnalyticsContext.onSetUserVisibleHint(mTrackingView, isVisibleToUser);
        }
    }

    /**
     * The fragment's class name. While the tracking name stays the default, the fragment is not
     * tracked.
     */
    @NonNull
    public String getDefaultName() {
        return mFragment.getClass().getSimpleName();
    }

    @NonNull
    public String getTrackingName() {
        // A null name, including one set later with setTrackingName(null), falls back to the class
        // name.
        return mTrackingName != null ? mTrackingName : getDefaultName();
    }

    public void setTrackingName(String trackingName) {
        mTrackingName = trackingName;
    }

    /**
     * The parent fragment if it is tracked, else the activity if it is, else null.
     */
    public ITrackingView getTrackingParent() {
        // The parent fragment is checked first, so a nested fragment reports its tracked parent
        // fragment rather than the activity.
        if (mFragment.getParentFragment() instanceof ITrackingView) {
            return (ITrackingView) mFragment.getParentFragment();
        }
        if (mFragment.getActivity() instanceof ITrackingView) {
            return (ITrackingView) mFragment.getActivity();
        }
        return null;
    }

    public ViewAnalyticsTracker getAnalyticsContext() {
        return mAnalyticsContext;
    }

    public Context getAndroidContext() {
        // Null while the fragment is not attached to an activity.
        return mFragment.getActivity();
    }
}
