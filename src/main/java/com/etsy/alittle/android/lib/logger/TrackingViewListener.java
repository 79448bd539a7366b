/*
 * Collects tracking parameters at construction. When a subclass calls trackAction, it sends them
 * with the view's id name to the tracker found for the view. onPreTrack runs before each action so
 * a subclass can add a label or value. Those entries stay in the same parameter map for later
 * actions until they are replaced, since the map is never cleared.
 */
package com.etsy.alittle.android.lib.logger;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;

import com.etsy.alittle.android.lib.util.AdHocEventBuilder;

import java.util.HashMap;

/**
 * Base of the view listeners that log the user's action on a view, with the parameters of the
 * tracked objects given at construction, to the tracker of the screen holding the view.
 */
public abstract class TrackingViewListener {

    private HashMap<AnalyticsLogAttribute, Object> mParameters;

    /**
     * Leaves the parameters null until a label or value is added, so a plain click is tracked with
     * null parameters.
     */
    public TrackingViewListener() {
    }

    /**
     * Wraps the single attribute and value in a TrackedObject and passes it to the varargs
     * constructor.
     */
    public TrackingViewListener(@NonNull AnalyticsLogAttribute attribute, Object value) {
        this(new TrackedObject(attribute, value));
    }

    /**
     * A later object's value for the same attribute replaces an earlier one; null objects are
     * skipped.
     */
    public TrackingViewListener(ITrackedObject... trackedObjects) {
        mParameters = new HashMap<>();
        for (ITrackedObject trackedObject : trackedObjects) {
            if (trackedObject != null && trackedObject.getTrackingParameters() != null) {
                mParameters.putAll(trackedObject.getTrackingParameters());
            }
        }
    }

    /**
     * The click target is named by the view's id resource name, e.g. "product_like_button". Views
     * without an id resource, or outside any tracked screen, are not logged.
     */
    protected void trackAction(View view, @NonNull ViewClickAnalyticsLog.ViewAction action) {
        // Runs before the view checks, so it happens even when nothing ends up logged.
        onPreTrack();
        if (view == null || view.getId() == View.NO_ID) {
            return;
        }
        ViewAnalyticsTracker tracker = AdHocEventBuilder.findViewTracker(view);
        if (tracker != null) {
            try {
                tracker.trackViewClick(view.getResources().getResourceEntryName(view.getId()), action, mParameters);
            } catch (Resources.NotFoundException e) {
                // A generated id has no resource name.
            }
        }
    }

    /**
     * Called just before the action is tracked, so a listener can add the label or value the
     * action has at that moment.
     */
    public void onPreTrack() {
    }

    protected void addEventLabelTrackedAttribute(String label) {
        addTrackedAttribute(AnalyticsLogAttribute.EVENT_LABEL, label);
    }

    protected void addEventValueTrackedAttribute(Object value) {
        addTrackedAttribute(AnalyticsLogAttribute.EVENT_VALUE, value);
    }

    private void addTrackedAttribute(AnalyticsLogAttribute attribute, Object value) {
        // Created on demand for listeners built with the no-argument constructor.
        if (mParameters == null) {
            mParameters = new HashMap<>();
        }
        mParameters.put(attribute, value);
    }
}
