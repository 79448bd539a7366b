package com.etsy.alittle.android.lib.logger;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * We use this wrapper to extend standard {@link View.OnClickListener} implementations
 * so that the click is tracked as a {@link ViewClickAnalyticsLog.ViewAction#clicked} action.
 */
public abstract class TrackingOnClickListener extends TrackingViewListener implements View.OnClickListener {

    public TrackingOnClickListener() {
    }

    /**
     * Constructor with default single tracked object setup and attribute
     *
     * @param attribute the tracked attribute
     * @param value the tracked value
     */
    public TrackingOnClickListener(@NonNull AnalyticsLogAttribute attribute, Object value) {
        super(attribute, value);
    }

    /**
     * Constructor with multiple tracked objects
     *
     * @param trackedObjects the tracked objects
     */
    public TrackingOnClickListener(ITrackedObject... trackedObjects) {
        super(trackedObjects);
    }

    /**
     * Tracks the click on the view, then hands it on to {@link #onViewClick(android.view.View)}.
     * Subclasses should implement that method to react to the click and keep tracking in place.
     *
     * @param v the view that was clicked
     */
    @Override
    public final void onClick(View v) {
        // The click is tracked before the subclass handler runs. onClick is final so subclasses
        // can't skip tracking and handle clicks in onViewClick instead.
        trackAction(v, ViewClickAnalyticsLog.ViewAction.clicked);
        onViewClick(v);
    }

    /**
     * Implementations of this class handle the view click here
     *
     * @param v the view that was clicked
     */
    public abstract void onViewClick(View v);
}
