/*
 * Records the outcome of a deep link dispatch broadcast. It reads the URI and success flag from
 * the deeplinkdispatch extras, logs the result, and sends a DEEPLINKING analytics event named
 * handled_deep_link or unhandled_deep_link.
 */
package com.etsy.alittle.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.util.Logger;

/**
 * Responsible for handling successful or unhandled deep links
 */
public class DeepLinkReceiver extends BroadcastReceiver {
    private static final String TAG = DeepLinkReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String deepLinkUri = intent.getStringExtra("com.airbnb.deeplinkdispatch.EXTRA_URI");
        // A missing success extra defaults to false, so such broadcasts are counted as unhandled.
        if (intent.getBooleanExtra("com.airbnb.deeplinkdispatch.EXTRA_SUCCESSFUL", false)) {
            Logger.i(TAG, "Success deep linking: " + deepLinkUri);
            AnalyticsService.sendEvent(AnalyticsService.Category.DEEPLINKING, "handled_deep_link", AnalyticsService.Gesture.NONE, deepLinkUri, 0);
        } else {
            // The error message is read only for failures, and it goes only to the log, not to
            // analytics.
            String errorMessage = intent.getStringExtra("com.airbnb.deeplinkdispatch.EXTRA_ERROR_MESSAGE");
            Logger.e(TAG, "Error deep linking: " + deepLinkUri + " with error message : " + errorMessage);
            AnalyticsService.sendEvent(AnalyticsService.Category.DEEPLINKING, "unhandled_deep_link", AnalyticsService.Gesture.NONE, deepLinkUri, 0);
        }
    }
}
