package com.etsy.alittle.android.request.zendesk;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittlemarket.android.R;

/**
 * Helpdesk API settings, fixed when the class is first loaded.
 */
public class Config {
    /**
     * The Zendesk agent email
     */
    public static final String EMAIL_ADDRESS = ConfigService.getConfigByKeys("Zendesk", "agentEmail").getStringValue();

    /**
     * The API token
     */
    public static final String API_TOKEN = getApiToken();

    /**
     * Api username
     */
    public static final String USERNAME = String.format("%s/token", EMAIL_ADDRESS);

    /**
     * Gets the API Token from the stored strings
     *
     * @return The api token
     */
    private static String getApiToken() {
        return AppInstance.getContext().getString(R.string.zendesk_api_token);
    }
}
