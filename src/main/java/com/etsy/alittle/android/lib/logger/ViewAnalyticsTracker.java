package com.etsy.alittle.android.lib.logger;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * In charge of fragment/activity analytics functionality and tracks the different view
 * state depending on the associated activity/fragment's lifecycle.
 */
public class ViewAnalyticsTracker extends AnalyticsTracker {
    private static final String TAG = ViewAnalyticsTracker.class.getSimpleName();

    private static ViewAnalyticsTrackerFactory sViewAnalyticsTrackerFactory = new ViewAnalyticsTrackerFactory();

    private boolean mShouldTrackView = true;

    /* Keeps a map of all the parameters that the caller added (probably other than a view) */
    private HashMap<AnalyticsLogAttribute, Object> mParameters;

    private String mParentGuid;

    private boolean mHasCalledSetUserVisibleHint;

    private boolean mHasCalledCreateView;

    private boolean mIsSurfaced;

    private boolean mHasTrackedSinceActive;

    private boolean mHasTrackedSinceSurfaced;

    private ViewAnalyticsTracker(@NonNull ITrackingView view, boolean isSurfaced, Bundle params) {
        super(view.getTrackingName());
        // Must run before init, because parsing the bundle is skipped when the view is not to be
        // tracked.
        setShouldTrackView(view);
        init(view, isSurfaced, params);
    }

    public static ViewAnalyticsTracker from(@NonNull ITrackingView view, boolean isSurfaced, Bundle params) {
        return sViewAnalyticsTrackerFactory.from(view, isSurfaced, params);
    }

    /**
     * Resets the caller parameters, so any parameters added earlier are discarded if this is
     * called again.
     */
    protected void init(@NonNull ITrackingView view, boolean isSurfaced) {
        mParameters = new HashMap<AnalyticsLogAttribute, Object>();
        mIsSurfaced = isSurfaced;

        ITrackingView parentView = view.getTrackingParent();

        // The parent GUID stays null when there is no parent or the parent has no analytics
        // context.
        if (parentView != null && parentView.getAnalyticsContext() != null) {
            mParentGuid = parentView.getAnalyticsContext().getGuid();
        }
    }

    private void init(@NonNull ITrackingView view, boolean isSurfaced, Bundle params) {
        init(view, isSurfaced);
        parseBundleForParams(params);
    }

    /**
     * Gets all the parameters in the bundle and determines if they are simple values or an
     * ITrackedObject that needs to be parsed as well. This method is recursive and will
     * parse nested bundles for ITrackedObjects at any level.
     * @param params The parameter bundle to parse for params to track
     */
    private void parseBundleForParams(Bundle params) {
        // A null bundle or an untracked view leaves the parameter map empty.
        if (params != null && mShouldTrackView) {
            for (String key : params.keySet()) {

                ViewAnalyticsParameter viewAnalyticsParameter = ViewAnalyticsParameters.getParameter(key);
                if (viewAnalyticsParameter != null) {
                    Object value = viewAnalyticsParameter.parseValue(params);
                    // Null parse results are dropped, so absent keys never add a null entry.
                    if (value != null) {
                        addCallerParameter(viewAnalyticsParameter.getTrackingAttribute(),
                                value);
                    }
                } else {
                    Object object = params.get(key);

                    // Handle the nested cases.
                    if (object instanceof Bundle) {
                        // Nested bundles are searched at every depth; a later key for the same
                        // attribute overwrites an earlier one.
                        parseBundleForParams((Bundle) object);
                    } else if (object instanceof ITrackedObject) {
                        addCallerParameters(((ITrackedObject)object).getTrackingParameters());
                    }
                }
            }
        }
    }

    /**
     * Add all of the params in the hashmap to mParameters. This is for pulling
     * out the ITrackedObject's parameters in one swoop.
     * @param parameters All of the params to track
     */
    private void addCallerParameters(HashMap<AnalyticsLogAttribute, Object> parameters) {
        if (parameters != null) {
            for (Map.Entry<AnalyticsLogAttribute,Object> entry : parameters.entrySet()) {
                addCallerParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds an analytic parameter to the list that the caller passed in. Throws an
     * IllegalArgumentException if a private attribute is passed in.
     * @param attribute the {@link AnalyticsLogAttribute} to add
     * @param value the corresponding value
     */
    private void addCallerParameter(@NonNull AnalyticsLogAttribute attribute, Object value) {
        // Private attributes throw, so a single ITrackedObject exposing one aborts tracker
        // construction.
        if (attribute.isPrivate()) {
            throw new IllegalArgumentException("Tried tracking with private attribute: " + attribute.toString());
        }

        mParameters.put(attribute, value);
    }

    /**
     * Gets the parent GUID. This is the GUID of the view that is a direct parent to the view associated with
     * this ViewAnalytics object. For example, the fragment that contains this view could be a parent if this is
     * a sub-fragment.
     * @return parent uuid, or null if no parent object with GUID is found.
     */
    public String getParentGuid() {
        return mParentGuid;
    }

    /**
     * Returns the parameters that represent all the parameters that the caller submitted for tagging
     */
    @NonNull
    HashMap<AnalyticsLogAttribute, Object> getParameters() {
        // Returns the live map, not a copy, so changes by the caller affect later logs.
        return mParameters;
    }

    public void onViewCreate(@NonNull ITrackingView view) {
        trackView(view);
    }

    public void onViewResume(@NonNull ITrackingView view) {
        trackView(view);
    }

    public void onViewDetach() {
        // Views are offscreen when they are detached.
        onInactive();
        // Cleared after onInactive so that a later attach or visible hint decides visibility
        // again.
        mIsSurfaced = false;
    }

    public void onViewAttach() {
        // Android renders a view after the view is attached, we only update the surface state if
        // there no calls to setUserVisibleHint.  If there is a call to setUserVisibleHint that offers that
        // visible state.
        // It's true up until setUserVisibleHint is called.  This makes the behavior consistent across the app
        if (!mHasCalledSetUserVisibleHint) {
            mIsSurfaced = true;
        }
    }

    public void onSetUserVisibleHint(@NonNull ITrackingView view, boolean isVisible) {
        mIsSurfaced = isVisible;
        mHasCalledSetUserVisibleHint = true;

        if (mIsSurfaced) {
            trackView(view);
        } else {
            onInactive();
        }
    }

    public void onViewPause() {
        onInactive();
    }

    public void onViewStop() {
        onInactive();
    }

    public void onViewDestroy() {
        onInactive();
    }

    /**
     * Handles the cases where the view is offscreen or outside the user's sight. The view may pause, lose visibility, or detach.
     */
    protected void onInactive() {
        // Allows the next trackView call to log again, and to log as a resume once the first
        // create has been logged.
        mHasTrackedSinceActive = false;
    }

    /**
     * Tracks the view as being APPEARED. Will send the view to the analytics system only if the
     * tracking name is not the same as the default name of the view.
     * @param view The TrackingView containing the information to track to the analytics system
     */
    protected final void trackView(@NonNull ITrackingView view) {
        // Logs at most once per active period; the first call logs the creation and every later
        // one logs a resume.
        if (mShouldTrackView && !mHasTrackedSinceActive) {
            if (mHasCalledCreateView) {
                trackViewResumed(view);
            } else {
                // The created event is logged even when the view is not surfaced, giving a "_init"
                // event; only a surfaced view marks itself tracked.
                trackViewCreated(view);
                // Set after logging, so every later trackView call goes to trackViewResumed.
                mHasCalledCreateView = true;
            }
        }
    }

    /**
     * Tracks then view without a resume property
     * @param view The TrackingView containing the information to track to the analytics system
     */
    private void trackViewCreated(@NonNull ITrackingView view) {
        if (mIsSurfaced) {
            mHasTrackedSinceActive = true;
            mHasTrackedSinceSurfaced = true;
        }

        ViewAnalyticsLog viewAnalyticsLog = new ViewAnalyticsLog(view, mIsSurfaced);
        sendLogEntry(viewAnalyticsLog);
    }

    /**
     * Tracks the view with a resume property
     * @param view The TrackingView containing the information to track to the analytics system
     */
    private void trackViewResumed(@NonNull ITrackingView view) {
        // Hidden views log nothing on resume and stay untracked, so the next call tries again.
        if (mIsSurfaced) {
            mHasTrackedSinceActive = true;
            // The resume flag is false until the view has been logged while visible, so the first
            // visible log after an "_init" event is not marked as a resume.
            ViewAnalyticsLog viewAnalyticsLog = new ViewAnalyticsLog(view, mIsSurfaced, mHasTrackedSinceSurfaced);
            sendLogEntry(viewAnalyticsLog);
            mHasTrackedSinceSurfaced = true;
        }
    }

    /**
     * Tracks a view's click or gesture event. This is used mostly for nav and other gestures or actions that
     * are associated with the current view.
     * @param clickTargetName The name of the item that is clicked
     * @param action The enum action of this click (clicked, tapped, checked, unchecked, long_clicked)
     * @param parameters the parameters to pass with this click
     */
    public void trackViewClick(@NonNull String clickTargetName, @NonNull ViewClickAnalyticsLog.ViewAction action,
                                HashMap<AnalyticsLogAttribute, Object> parameters) {
        ViewClickAnalyticsLog viewClickLog = new ViewClickAnalyticsLog(clickTargetName, action, parameters, this);
        sendLogEntry(viewClickLog);
    }

    /**
     * Determins whether the tracker should track this view. The reason to not track is because a fragment
     * may have a default name same as the tracking name. In that case it's likely that the caller doesn't
     * care to track this fragment/activity
     * @param view the ITrackingView to check
     */
    private void setShouldTrackView(@NonNull ITrackingView view) {
        // getDefaultName must be non-null. A view that keeps its default name is never logged and
        // its bundle is not parsed.
        if (view.getDefaultName().equals(view.getTrackingName())) {
            mShouldTrackView = false;
        }
    }

    /**
     * Factory for creating view analytics
     */
    public static class ViewAnalyticsTrackerFactory {
        /**
         * Non-static and public so that it can be subclassed to supply other trackers.
         */
        public ViewAnalyticsTracker from(@NonNull ITrackingView view, boolean isSurfaced, Bundle params) {
            return new ViewAnalyticsTracker(view, isSurfaced, params);
        }
    }
}
