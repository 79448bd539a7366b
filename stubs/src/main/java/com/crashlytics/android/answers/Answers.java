// Stand-in for Crashlytics' Answers (event analytics service): writes the events to the log.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final String TAG = "Answers";

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, "purchase " + event);
    }

    public void logSearch(SearchEvent event) {
        Log.d(TAG, "search " + event);
    }
}
