package com.etsy.alittle.android.lib.logger;

import android.support.annotation.NonNull;

/**
 * Used for logging views that can be associated with an ITrackingView which will allow us to eventually create Maps of
 * events.
 */
public class ViewAnalyticsLog extends AnalyticsLog {

    /**
     * Creates a log entry for a view.  Use this in the onCreate method for views and intent receivers that include an
     * action in thier event name.
     * @param view target view being tracked
     * @param isSurfaced true if the view is visible to the user
     */
    public ViewAnalyticsLog(@NonNull ITrackingView view, boolean isSurfaced) {
        this(view, isSurfaced, false);
    }

    /**
     * Creates a log entry for a view.  Use this in the onCreate method for views and intent receivers that include an
     * action in thier event name.
     * @param view target view being tracked
     * @param isSurfaced true if the view is visible to the user
     * @param isResume is the event part of a resume event (user re-entering app from a session) or an individual view
     */
    public ViewAnalyticsLog(@NonNull ITrackingView view, boolean isSurfaced, boolean isResume) {
        // Event name, primary flag and caller parameters come from the view's analytics context;
        // the context must be non-null since it is dereferenced several times here.
        super(LogType.VIEW, createEventName(view.getAnalyticsContext().getName(), isSurfaced, isResume), isPrimaryViewEvent(view.getAnalyticsContext()), view.getAnalyticsContext().getParameters());
        addProperty(AnalyticsLogAttribute.IS_SURFACED, isSurfaced);
        addProperty(AnalyticsLogAttribute.IS_RESUME, isResume);
        addProperty(AnalyticsLogAttribute.PAGE_GUID, view.getAnalyticsContext().getGuid());

        // isPrimaryViewEvent currently always returns true, so state properties are added to every
        // view log.
        if (ViewAnalyticsLog.isPrimaryViewEvent(view.getAnalyticsContext())) {
            addStateProperties();
        }

        // Views without an Android context still log, just without the view properties.
        if (view.getAndroidContext() != null) {
            addViewProperties(view.getAndroidContext());
        }

        // Top-level views have no parent GUID, so the key is omitted rather than logged as null.
        if (view.getAnalyticsContext().getParentGuid() != null) {
            addProperty(AnalyticsLogAttribute.PARENT_PAGE_GUID, view.getAnalyticsContext().getParentGuid());
        }
    }

    static boolean isPrimaryViewEvent(@NonNull ViewAnalyticsTracker tracker) {
        return true;
    }

    /**
     * Creates a name from the view and the action depending on the activity lifecycle
     * @param viewName  name of the view
     * @param isSurfaced view that has been surfaced
     * @param isResume used for distinguising resume cases
     */
    @NonNull
    static String createEventName(@NonNull String viewName, boolean isSurfaced, boolean isResume) {
        // Only a first, not-yet-visible creation gets the suffix: "cart" becomes "cart_init";
        // surfaced or resumed events keep "cart".
        if (!isSurfaced && !isResume) {
            return viewName + "_init";
        } else {
            return viewName;
        }
    }
}
