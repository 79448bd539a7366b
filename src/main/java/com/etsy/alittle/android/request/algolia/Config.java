package com.etsy.alittle.android.request.algolia;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittlemarket.android.R;

public class Config {
    public static final String APP_ID = getAppId();
    public static final String API_KEY = getAppKey();
    /**
     * APP_ID is declared above, so it is already set when this line runs; reversing the order
     * would format null into the host.
     */
    public static final String ENDPOINT = String.format("https://%s.algolia.net", APP_ID);


    private static String getAppId() {
        return AppInstance.getContext().getString(R.string.algolia_app_id);
    }

    private static String getAppKey() {
        return AppInstance.getContext().getString(R.string.algolia_app_key);
    }
}
