/*
 * Fills a caller's header map with client-wide values: fixed API and app versions, the device's
 * Android ID, a user agent, debug and environment flags from resources, and a fixed language. Each
 * call reads resources and system settings again rather than caching them.
 */
package com.etsy.alittle.android.request;

import android.os.Build;
import android.provider.Settings;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittlemarket.android.R;

import java.util.HashMap;

public class SharedConfig {

    /**
     * Writes into the given map and overwrites any entries with these same keys; the API
     * HeadersBuilder calls it after adding its signing headers.
     */
    public static void addSharedHeaders(HashMap<String, String> headers) {
        headers.put("X-API-VERSION", "3.1.0");
        headers.put("AppVersion", getAppVersion());
        headers.put("uId", buildUniqueId());
        headers.put("User-Agent", buildUserAgent());
        headers.put("debug", getDebug());
        headers.put("environment", getEnvironment());
        headers.put("Accept-Language", "fr-FR");
    }

    private static String getAppVersion() {
        return "4.6.2";
    }
    
    /**
     * Turns the is_debug boolean resource into "1" when true, otherwise "0".
     */
    private static String getDebug(){
        boolean bIsDebug = false;
        if (AppInstance.getContext().getResources().getBoolean(R.bool.is_debug)){
            bIsDebug = true;
        }

        String sIsDebug = "0";
        if (bIsDebug){
            sIsDebug = "1";
        }
        return sIsDebug;
    }
    
    private static String getEnvironment(){
        return AppInstance.getContext().getString(R.string.environment);
    }
    
    public static String getApp(){
        return AppInstance.getContext().getString(R.string.app);
    }
    
    public static String buildUniqueId() {
        return Settings.Secure.getString(AppInstance.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    } 

    /**
     * Reuses getAppVersion so the agent and the AppVersion header carry the same version, e.g.
     * "alm/4.6.2 (Linux; Android <release>; <model> Build/<codename>)".
     */
    private static String buildUserAgent() {
        return String.format("alm/%s (Linux; Android %s; %s Build/%s)", getAppVersion(),
                Build.VERSION.RELEASE, Build.MODEL, Build.VERSION.CODENAME);
    }



}
