// Stand-in for Apptimize (A/B testing service): takes the user attributes; runs no experiment.
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Apptimize {

    private static final String TAG = "Apptimize";

    public static void setup(Context context, String appKey) {
        // Only logs here, unlike Apptimize, which starts its SDK and fetches experiments; the app
        // key is ignored.
        Log.i(TAG, "setup");
    }

    public static void disable() {
        Log.i(TAG, "disabled");
    }

    public static void setUserAttribute(String name, String value) {
    }

    public static void setUserAttribute(String name, int value) {
    }

    public static void setUserAttribute(String name, long value) {
    }

    public static void setUserAttribute(String name, double value) {
    }

    public static void setUserAttribute(String name, boolean value) {
    }

    public static void clearUserAttribute(String name) {
    }

    /** No experiment runs here, so no flag is on. */
    public static boolean isFeatureFlagOn(String featureFlag) {
        return false;
    }

    public static Map<String, Map<String, Object>> getVariants() {
        return new HashMap<>();
    }
}
