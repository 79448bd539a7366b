/*
 * Holds the API base URL from ConfigService and the client and shared secrets from string
 * resources, each read once when the class first initialises. HeadersBuilder uses the secrets to
 * build the nonce and the signature.
 */
package com.etsy.alittle.android.request.api;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittlemarket.android.R;

public class Config {
    public static final String ENDPOINT = ConfigService.getConfigByKeys("ALAPIBaseUrl").getStringValue();
    public static final String CLIENT_SECRET = getClientSecret();
    public static final String SHARED_SECRET = getSharedSecret();

    private static String getClientSecret() {
        return AppInstance.getContext().getString(R.string.api_client_secret);
    }

    private static String getSharedSecret() {
        return AppInstance.getContext().getString(R.string.api_shared_secret);
    }
}
