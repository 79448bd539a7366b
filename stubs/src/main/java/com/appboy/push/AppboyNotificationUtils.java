// Stand-in for Appboy's AppboyNotificationUtils: an Appboy push carries the "appboy_push" extra
// set to "true"; an uninstall-tracking push the "appboy_uninstall_tracking" extra.
package com.appboy.push;

import android.content.Intent;
import android.os.Bundle;

public class AppboyNotificationUtils {

    public static boolean isAppboyPushMessage(Intent intent) {
        return "true".equals(intent.getStringExtra("appboy_push"));
    }

    public static boolean isUninstallTrackingPush(Bundle extras) {
        return extras != null && extras.containsKey("appboy_uninstall_tracking");
    }
}
