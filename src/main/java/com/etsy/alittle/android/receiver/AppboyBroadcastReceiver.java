/*
 * Handles Appboy broadcasts whose action names are prefixed with the running package name. A
 * received push is only logged, and an uninstall-tracking push returns early. An opened
 * notification either logs a custom button press or passes its "uri" extra to Navigator. Any other
 * action is logged and ignored.
 */
package com.etsy.alittle.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appboy.push.AppboyNotificationUtils;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.Logger;

/**
 * Responsible for handling Appboy push notifications and extract deep links from them.
 */
public class AppboyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = AppboyBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both action names are built at runtime from the package name, so they match the package
        // the app is installed under.
        String pushReceivedAction = context.getPackageName() + ".intent.APPBOY_PUSH_RECEIVED";
        String notificationOpenedAction = context.getPackageName() + ".intent.APPBOY_NOTIFICATION_OPENED";
        String action = intent.getAction();

        Logger.i(TAG, String.format("Received intent with action %s", action));
        if (pushReceivedAction.equals(action)) {
            Logger.i(TAG, "Received push notification.");
            if (AppboyNotificationUtils.isUninstallTrackingPush(intent.getExtras())) {
                Logger.i(TAG, "Got uninstall tracking push");
                return;
            }
        } else if (notificationOpenedAction.equals(action)) {
            // The custom-action flag defaults to false when absent, so a plain tap on the
            // notification follows the uri branch.
            if (intent.getBooleanExtra("appboy_is_custom_action", false)) {
                Logger.i(TAG, "Notification button clicked");
            } else {
                // Otherwise, open the uri.
                String deepLink = intent.getStringExtra("uri");
                // A notification without a "uri" extra passes null on to Navigator.
                Navigator.navigate(context, deepLink);
            }
        } else {
            Logger.i(TAG, String.format("Ignoring intent with unsupported action %s", action));
        }
    }
}
