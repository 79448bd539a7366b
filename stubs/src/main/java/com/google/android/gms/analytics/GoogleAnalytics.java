// Stand-in for Google Play services' GoogleAnalytics: hands out trackers that keep their hits
// instead of sending them; activity reports are not tracked.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
