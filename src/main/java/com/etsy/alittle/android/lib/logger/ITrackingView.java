package com.etsy.alittle.android.lib.logger;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * A screen or view that takes part in analytics, naming itself and its parent so tracking can walk
 * up the view hierarchy.
 */
public interface ITrackingView {
    /**
     * Gets the tracking view context.
     *
     * @return the view analytics tracker object that contains information about
     * this view
     */
    ViewAnalyticsTracker getAnalyticsContext();

    /**
     * Gets the android context for the view
     *
     * @return the android context
     */
    Context getAndroidContext();

    /**
     * Gets the name of this context/view that should be used by default tracking methods.
     *
     * @return the view name context
     */
    @NonNull
    String getDefaultName();

    /**
     * Gets the name of the view used for tracking.
     *
     * @return the view name used for tracking
     */
    @NonNull
    String getTrackingName();

    /**
     * @return the tracking parent
     */
    ITrackingView getTrackingParent();
}
