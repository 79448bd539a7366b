// Stand-in for Crashlytics' CrashlyticsCore (crash-report service): writes what it is given to the log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public void setBool(String key, boolean value) {
        Log.d(TAG, key + " = " + value);
    }

    public void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier = " + identifier);
    }

    public void setUserEmail(String email) {
        Log.d(TAG, "user email = " + email);
    }

    public void setUserName(String name) {
        Log.d(TAG, "user name = " + name);
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Only writes to logcat here, whereas Crashlytics records the throwable as a non-fatal report.
     */
    public void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
