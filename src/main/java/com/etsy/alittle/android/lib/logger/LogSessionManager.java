package com.etsy.alittle.android.lib.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class keeps various timings on the app session. We need this info for logging.
 */
public class LogSessionManager {


    private SharedPreferences prefs;
    /**
     * First time app was run on this device. NOT session-specific.
     */
    private long appInitialStartTime = -1;

    /**
     * Time app was last started (not merely brought back from the background).
     */
    private long appStartTime = -1;

    /**
     * Time app was last brought to the foreground
     */
    private long appForegroundTime = -1;

    private static LogSessionManager instance;

    /**
     * Loads the persisted times at once, so the getters return -1 only when a time has never been
     * recorded.
     */
    private LogSessionManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initTimes();
    }

    public long getAppInitialStartTime() {
        return appInitialStartTime;
    }


    public long getAppStartTime() {
        return appStartTime;
    }

    public long getAppForegroundTime() {
        return appForegroundTime;
    }

    /**
     * Keeps only the first context it is given. The context passed on later calls is ignored.
     */
    public synchronized static LogSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogSessionManager(context);
        }
        return instance;
    }

    private void initTimes() {
        appInitialStartTime = prefs.getLong("app_initial_start_time", -1);
        appStartTime = prefs.getLong("app_start_time", -1);
        appForegroundTime = prefs.getLong("app_foreground_time", -1);
    }

    /**
     * App start time will be now. If no initial start time has been recorded yet,
     * the initial start time will also be now.
     */
    public void setAppStartedTimeToNow() {
        appStartTime = System.currentTimeMillis();
        prefs.edit().putLong("app_start_time", appStartTime).apply();
        // -1 marks "never recorded", so the first-ever start time is written only once per
        // install.
        if (appInitialStartTime < 0) {
            appInitialStartTime = appStartTime;
            prefs.edit().putLong("app_initial_start_time", appInitialStartTime).apply();
        }
    }

    /**
     * Keep track of the time when the app was moved to the foreground.
     */
    public void setAppForegroundTimeToNow() {
        appForegroundTime = System.currentTimeMillis();
        prefs.edit().putLong("app_foreground_time", appForegroundTime).apply();
    }
}
