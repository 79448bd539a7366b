/*
 * Turns a share-completion broadcast into analytics. Every extra except "category" is cast to a
 * ComponentName, and its package is resolved to an app label through the PackageManager. When a
 * label is found, a share_to_app event tagged with the "category" extra is sent and a Branch
 * "Share Completed" event is logged. Extras that fail the cast are only logged.
 */
package com.etsy.alittle.android.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.BranchService;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;

/**
 * Responsible for tracking shares and where they get shared
 */
public class SharingReceiver extends BroadcastReceiver {
    private static final String TAG = SharingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        for (String key : intent.getExtras().keySet()) {
            // The "category" extra names the analytics category rather than a share target, so it
            // is skipped. Null values are skipped too.
            if (!StringUtil.equals(key, "category") && intent.getExtras().get(key) != null) {
                try {
                    // A value of any other type throws ClassCastException here. The catch below
                    // logs it, and the loop continues with the remaining keys.
                    ComponentName component = (ComponentName) intent.getExtras().get(key);
                    if (component != null && component.getPackageName() != null) {
                        String appName = getAppName(component.getPackageName());
                        // getAppName returns null for packages that cannot be resolved, so no
                        // event is sent for them.
                        if (!StringUtil.isNullOrBlank(appName)) {
                            AnalyticsService.sendEvent(
                                    AnalyticsService.Category.fromString((String) intent.getExtras().get("category")),
                                    "share_to_app",
                                    AnalyticsService.Gesture.NONE,
                                    appName);
                            // Both events fire once for each extra that resolves to a labelled
                            // app.
                            BranchService.logEvent("Share Completed");
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e);
                }
            }
        }
    }

    /**
     * Gets the name of the application given a package name
     *
     * @param packageName the package name of the app
     *
     * @return name of app given package name
     */
    private static String getAppName(String packageName) {
        // Stays null for a blank package name and for packages the PackageManager does not know,
        // because NameNotFoundException is swallowed below.
        String name = null;
        if (!StringUtil.isNullOrBlank(packageName)) {
            final PackageManager packageManager = AppInstance.getContext().getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException ignored) {
            }
            if (applicationInfo != null) {
                name = (String) packageManager.getApplicationLabel(applicationInfo);
            }
        }
        return name;
    }
}
