/*
 * Thin static wrappers over the support library's permission calls. Checks compare against
 * PERMISSION_GRANTED, and requests hand the code back through the activity callback.
 */
package com.etsy.alittle.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests.
 */
public class PermissionUtil {

    public static boolean checkPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when every permission is granted.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        // It stops at the first missing permission; with no permissions given, the loop is skipped
        // and the result is true.
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
