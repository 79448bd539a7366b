/*
 * Turns ad hoc events into AnalyticsLog entries and writes each one as JSON into the analytics log
 * table, synchronously on the calling thread. The name and GUID are fixed when the tracker is
 * built and stay the same for its lifetime.
 */
package com.etsy.alittle.android.lib.logger;

import android.database.SQLException;
import android.support.annotation.NonNull;

import com.etsy.alittle.android.lib.util.SecurityUtil;
import com.etsy.alittle.android.util.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;

/**
 * Names a tracking context and stores its events in the analytics log table, from which
 * AnalyticsUploadService sends them. Each tracker gets its own random GUID.
 */
public class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    @NonNull
    private final String mName;

    @NonNull
    private final String mGuid = SecurityUtil.generateRandomUUID();

    public AnalyticsTracker(@NonNull String name) {
        mName = name;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getGuid() {
        return mGuid;
    }

    /**
     * The attributes may be null.
     */
    public void trackAdHocEvent(@NonNull String eventName, boolean isPrimary,
            HashMap<AnalyticsLogAttribute, Object> attributes) {
        // Always the AD_HOC type, so the stored event_type is "ad_hoc"; the event's own name,
        // type, primary flag and time replace any attribute entries with the same keys.
        sendLogEntry(new AnalyticsLog(AnalyticsLog.LogType.AD_HOC, eventName, isPrimary, attributes));
    }

    /**
     * A log that can't be serialized or stored is dropped and the error only logged.
     */
    protected void sendLogEntry(@NonNull AnalyticsLog log) {
        try {
            // Serialization and the insert both run on the calling thread.
            AnalyticsLogDatabaseHelper.getInstance().insertLog(log.toJson());
        } catch (JsonProcessingException | SQLException e) {
            Logger.e(TAG, e);
        }
    }
}
