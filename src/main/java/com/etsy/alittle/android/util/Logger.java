/*
 * Wraps android.util.Log so that messages are written only while the logger_activated boolean
 * resource is true, with every tag prefixed by "Logger: ". The varargs overloads format the
 * message through StringUtil.format and then delegate to the plain ones.
 */
package com.etsy.alittle.android.util;

import android.util.Log;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittlemarket.android.R;

public class Logger {

    private static boolean loggerActivated() {
        // Read from resources on every call, so it needs the application context to be available.
        return AppInstance.getContext().getResources().getBoolean(R.bool.logger_activated);
    }

    public static void d(String tag, Object string) {
        if (loggerActivated()) {
            // String.valueOf turns a null message into the text "null" rather than failing.
            Log.d("Logger: " + tag,
                    String.valueOf(string));
        }
    }

    public static void d(String tag, Object string, Object... args) {
        d(tag, StringUtil.format(String.valueOf(string), args));
    }

    public static void i(String tag, Object string) {
        if (loggerActivated()) {
            Log.i("Logger: " + tag, String.valueOf(string));
        }
    }

    public static void i(String tag, Object string, Object... args) {
        i(tag, StringUtil.format(String.valueOf(string), args));
    }

    public static void e(String tag, Object string) {
        if (loggerActivated()) {
            Log.e("Logger: " + tag, String.valueOf(string));
        }
    }

    public static void e(String tag, Object string, Object... args) {
        e(tag, StringUtil.format(String.valueOf(string), args));
    }

    public static void w(String tag, Object string) {
        if (loggerActivated()) {
            Log.w("Logger: " + tag, String.valueOf(string));
        }
    }

}
