package com.etsy.alittle.android.lib.logger;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * Used for logging view clicks that can be associated with an ITrackingView.
 */
public class ViewClickAnalyticsLog extends AnalyticsLog {

    /**
     * Creates a log entry for a view click.
     * @param clickTargetName target view being tracked
     * @param action action that a user takes on the view, e.g. tapped, checked, etc
     * @param viewTracker the ViewTracker for the ITrackingView that this belongs to
     */
    public ViewClickAnalyticsLog(@NonNull String clickTargetName, @NonNull ViewAction action,
            @NonNull ViewAnalyticsTracker viewTracker) {
        // Click events are never primary view events and carry no caller parameters.
        super(LogType.VIEW_CLICK, createEventName(clickTargetName, action), false);
        addClickProperties(clickTargetName, action, viewTracker);
    }

    /**
     * Creates a log entry for a view click with additional parameters.
     * @param clickTargetName target view being tracked
     * @param action action that a user takes on the view, e.g. tapped, checked, etc
     * @param parameters paraemters to track with this click
     * @param viewTracker the ViewTracker for the ITrackingView that this belongs to
     */
    public ViewClickAnalyticsLog(@NonNull String clickTargetName, @NonNull ViewAction action,
                HashMap<AnalyticsLogAttribute, Object> parameters, @NonNull ViewAnalyticsTracker viewTracker) {
        // Caller parameters are passed through as given; unlike the tracker's bundle parsing, no
        // private-attribute check is made here.
        super(LogType.VIEW_CLICK, createEventName(clickTargetName, action), false, parameters);
        addClickProperties(clickTargetName, action, viewTracker);
    }

    /**
     * Adds the properties that need to exist for view clicks. This can be overridden if more properties
     * are required
     * @param clickTargetName name of view that is being clicked
     * @param action action that was taken on the view
     */
    protected void addClickProperties(@NonNull String clickTargetName, @NonNull ViewAction action, @NonNull ViewAnalyticsTracker viewTracker) {
        // Runs from the constructor, so an override sees the subclass before its own fields are
        // initialised.
        addProperty(AnalyticsLogAttribute.VIEW_NAME, clickTargetName);
        addProperty(AnalyticsLogAttribute.VIEW_ACTION, action.name());
        // Links the click to the owning tracker's properties.
        addTrackerProperties(viewTracker);
    }

    /**
     * Creates the view click event name using the name of the element and the action taken on the element.
     * This can be overridden if the event name needs to be more specific.
     * @param clickTargetName the name of the target element
     * @param action the action that was taken on the element associated
     * @return combined name of both the element name and the action
     */
    @NonNull
    protected static String createEventName(@NonNull String clickTargetName, @NonNull ViewAction action) {
        // Enum names become part of the event name, for example "buy_button_long_clicked";
        // renaming a constant changes the logged event name.
        return clickTargetName + "_" + action.name();
    }

    /**
     * Enum for all the actions that are associated with clicking some item in a view
     */
    public enum ViewAction {
        /**
         * The lowercase constant names are logged verbatim through name().
         */
        clicked, long_clicked, tapped, checked, unchecked
    }
}
