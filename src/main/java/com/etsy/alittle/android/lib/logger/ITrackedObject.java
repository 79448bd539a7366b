package com.etsy.alittle.android.lib.logger;

import java.util.HashMap;

/**
 * An interface that allows the object to report custom tracking parameters.
 */
public interface ITrackedObject {
    /**
     * Gets an object model snapshot that can be used for tracking parameters.
     *
     * @return a parameter set to be logged for this object
     */
    HashMap<AnalyticsLogAttribute, Object> getTrackingParameters();
}
