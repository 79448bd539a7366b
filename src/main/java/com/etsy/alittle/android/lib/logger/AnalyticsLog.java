/*
 * Builds one analytics event as an ordered map from property name to value. The constructor fills
 * it first, then the protected helpers a subclass calls, and the shared Jackson mapper serializes
 * it. Keys come from AnalyticsLogAttribute.toString, so every property name is the lowercase
 * attribute name.
 */
package com.etsy.alittle.android.lib.logger;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.lib.util.DisplayUtil;
import com.etsy.alittle.android.request.JacksonRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One analytics event: a flat set of properties stored as a single JSON object, for example
 * {"product_id":12,"event_name":"cart","event_type":"view","primary_event":true,"epoch_ms":...}.
 */
public class AnalyticsLog {

    public enum LogType {
        VIEW, VIEW_CLICK, AD_HOC
    }

    /**
     * A LinkedHashMap, so the JSON keys keep the order in which properties were first added;
     * replacing a value leaves its key in the original position.
     */
    private final LinkedHashMap<String, Object> mProperties = new LinkedHashMap<>();

    public AnalyticsLog(@NonNull LogType type, @NonNull String eventName, boolean isPrimary) {
        this(type, eventName, isPrimary, null);
    }

    /**
     * The parameters go in first, so the event's own properties replace any of the same name.
     */
    public AnalyticsLog(@NonNull LogType type, @NonNull String eventName, boolean isPrimary,
            HashMap<AnalyticsLogAttribute, Object> parameters) {
        if (parameters != null) {
            for (Map.Entry<AnalyticsLogAttribute, Object> entry : parameters.entrySet()) {
                addProperty(entry.getKey(), entry.getValue());
            }
        }
        addProperty(AnalyticsLogAttribute.EVENT_NAME, eventName);
        // Lowercased with a fixed locale, so VIEW_CLICK becomes "view_click" and AD_HOC becomes
        // "ad_hoc".
        addProperty(AnalyticsLogAttribute.EVENT_TYPE, type.name().toLowerCase(Locale.US));
        addProperty(AnalyticsLogAttribute.PRIMARY_EVENT, isPrimary);
        // Taken at construction, so it records when the event was built, not when it is stored or
        // sent.
        addProperty(AnalyticsLogAttribute.EPOCH_MS, System.currentTimeMillis());
    }

    /**
     * A later value for the same attribute replaces the earlier one.
     */
    protected void addProperty(@NonNull AnalyticsLogAttribute attribute, Object value) {
        mProperties.put(attribute.toString(), value);
    }

    /**
     * Links the event to the tracked view through its page GUID.
     */
    protected void addTrackerProperties(@NonNull ViewAnalyticsTracker tracker) {
        addProperty(AnalyticsLogAttribute.PAGE_GUID, tracker.getGuid());
    }

    /**
     * The app session times kept by LogSessionManager; -1 for a time never recorded.
     */
    protected void addStateProperties() {
        // Reads the session times through the application context from AppInstance, so callers
        // don't need to pass a context.
        LogSessionManager session = LogSessionManager.getInstance(AppInstance.getContext());
        addProperty(AnalyticsLogAttribute.APP_INITIAL_START_TIME, session.getAppInitialStartTime());
        addProperty(AnalyticsLogAttribute.APP_START_TIME, session.getAppStartTime());
        addProperty(AnalyticsLogAttribute.APP_FOREGROUND_TIME, session.getAppForegroundTime());
    }

    protected void addViewProperties(@NonNull Context context) {
        // Any orientation other than landscape, including an undefined one, is logged as
        // "portrait".
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        addProperty(AnalyticsLogAttribute.ORIENTATION, landscape ? "landscape" : "portrait");
        addProperty(AnalyticsLogAttribute.SCREEN_DENSITY, DisplayUtil.getDensity());
    }

    @NonNull
    String toJson() throws JsonProcessingException {
        // Every value must be serializable by the mapper; otherwise a JsonProcessingException
        // reaches the caller, and sendLogEntry catches it.
        return JacksonRequest.getObjectMapper().writeValueAsString(mProperties);
    }
}
