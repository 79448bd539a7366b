// Stand-in for Apptimize (A/B testing service): keeps the user attributes; runs no experiment.
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Apptimize {

    private static final String TAG = "Apptimize";
    private static final Map<String, Object> USER_ATTRIBUTES = new HashMap<>();

    public static void setup(Context context, String appKey) {
        Log.i(TAG, "setup");
    }

    public static void disable() {
        Log.i(TAG, "disabled");
    }

    public static void setUserAttribute(String name, String value) {
        USER_ATTRIBUTES.put(name, value);
    }

    public static void setUserAttribute(String name, int value) {
        USER_ATTRIBUTES.put(name, value);
    }

    public static void setUserAttribute(String name, long value) {
        USER_ATTRIBUTES.put(name, value);
    }

    public static void setUserAttribute(String name, double value) {
        USER_ATTRIBUTES.put(name, value);
    }

    public static void setUserAttribute(String name, boolean value) {
        USER_ATTRIBUTES.put(name, value);
    }

    public static void clearUserAttribute(String name) {
        USER_ATTRIBUTES.remove(name);
    }

    /** No experiment runs here, so no flag is on. */
    public static boolean isFeatureFlagOn(String featureFlag) {
        return false;
    }

    public static Map<String, Map<String, Object>> getVariants() {
        return new HashMap<>();
    }
}
