package com.etsy.alittle.android.request.analytics;

import com.etsy.alittle.android.config.ConfigService;

public class Config {
    /**
     * Read once at class initialisation: the NativeAnalyticsEndpoint config value with
     * "/bcn/beacon" appended.
     */
    public static final String ENDPOINT = ConfigService.getConfigByKeys("NativeAnalyticsEndpoint").getStringValue() + "/bcn/beacon";
}
