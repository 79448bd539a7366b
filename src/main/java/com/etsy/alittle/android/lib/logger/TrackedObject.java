package com.etsy.alittle.android.lib.logger;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * A default "key"/"value" object model when uniquely tracking an object with a single tracking
 * attribute.
 */
public class TrackedObject implements ITrackedObject {

    private AnalyticsLogAttribute mAttribute;
    private Object mValue;

    public TrackedObject(@NonNull AnalyticsLogAttribute logAttribute, Object value) {
        mAttribute = logAttribute;
        mValue = value;
    }

    @Override
    public HashMap<AnalyticsLogAttribute, Object> getTrackingParameters() {
        // Always holds exactly one entry, and the value may be null. A new map is built on each
        // call, so callers may change it.
        final HashMap<AnalyticsLogAttribute, Object> parameters = new HashMap<AnalyticsLogAttribute, Object>(1);
        parameters.put(mAttribute, mValue);
        return parameters;
    }
}
