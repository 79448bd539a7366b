/*
 * Makes every subclass a tracked view by sending each lifecycle callback to one
 * TrackingFragmentDelegate and answering every ITrackingView query from it. The delegate builds
 * its ViewAnalyticsTracker in onCreate, so getAnalyticsContext returns null before then. The name,
 * parent and context answers come straight from the delegate and from the fragment's current
 * attachment.
 */
package com.etsy.alittle.android.fragment.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.etsy.alittle.android.lib.logger.ITrackingView;
import com.etsy.alittle.android.lib.logger.TrackingFragmentDelegate;
import com.etsy.alittle.android.lib.logger.ViewAnalyticsTracker;

/**
 * Base fragment that forwards each lifecycle call to a tracking delegate, always after the
 * superclass has handled it.
 */
public abstract class TrackingAbstractBaseFragment extends AbstractBaseFragment implements ITrackingView {
    /**
     * The delegate is built along with the fragment, so it exists before the first lifecycle
     * callback reaches it.
     */
    protected TrackingFragmentDelegate mTrackingDelegate = new TrackingFragmentDelegate(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate reads the user visible hint and the arguments here to build the tracker,
        // and every later lifecycle forward depends on this call having run.
        mTrackingDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTrackingDelegate.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mTrackingDelegate.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mTrackingDelegate.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTrackingDelegate.onDestroy();
    }

    /**
     * This overrides the Activity form of onAttach, so only that callback reaches the delegate.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mTrackingDelegate.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mTrackingDelegate.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mTrackingDelegate.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mTrackingDelegate.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Final, so a subclass can change only the tracking name and never the class-name default it
     * falls back to.
     */
    @NonNull
    @Override
    public final String getDefaultName() {
        return mTrackingDelegate.getDefaultName();
    }

    @Override
    @NonNull
    public String getTrackingName() {
        return mTrackingDelegate.getTrackingName();
    }

    /**
     * Stores the name on the delegate; passing null brings back the class-name default.
     */
    public void setTrackingName(String trackingName) {
        mTrackingDelegate.setTrackingName(trackingName);
    }

    @Override
    public ITrackingView getTrackingParent() {
        return mTrackingDelegate.getTrackingParent();
    }

    @Override
    public ViewAnalyticsTracker getAnalyticsContext() {
        return mTrackingDelegate.getAnalyticsContext();
    }

    /**
     * Returns the hosting activity, so it is null while the fragment is detached.
     */
    @Override
    public Context getAndroidContext() {
        return mTrackingDelegate.getAndroidContext();
    }
}
