/*
 * Holds the install's persistent UUID and an HTTP user agent string. createInstance builds both
 * once, and any code can then read them through getInstance.
 */
package com.etsy.alittle.android.lib.config;

import android.content.Context;

import com.etsy.alittle.android.lib.util.InstallPersistentPrefsUtil;
import com.etsy.alittlemarket.android.R;

/**
 * Values that identify this install, read once when the application starts.
 */
public class InstallInfo {

    private static InstallInfo sInstance;

    private final String mUuid;
    private final String mUserAgentString;

    private InstallInfo(Context context) {
        mUuid = InstallPersistentPrefsUtil.getInstallationUUID(context);
        // The platform agent with the app appended, e.g. "Dalvik/2.1.0 (Linux; U; Android 9; ...)
        // MarketApp/4.6.2", as WebViewUtil does for web views.
        mUserAgentString = System.getProperty("http.agent") + " "
                + context.getString(R.string.app_name_analytics) + "/4.6.2";
    }

    /**
     * Each call builds a new instance and replaces the earlier one; the values of an instance
     * never change after construction.
     */
    public static void createInstance(Context context) {
        sInstance = new InstallInfo(context);
    }

    /**
     * Null until createInstance has run.
     */
    public static InstallInfo getInstance() {
        return sInstance;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getUserAgentString() {
        return mUserAgentString;
    }
}
