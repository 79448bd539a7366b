package com.etsy.alittle.android.request.search;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittlemarket.android.R;

/**
 * Search API settings, read once when the class is first loaded; a later change to the config or
 * strings is not seen until the process restarts.
 */
public class Config {
    /**
     * The endpoint
     */
    public static final String ENDPOINT = ConfigService.getConfigByKeys("SearchAPIBaseURL").getStringValue();

    /**
     * The username
     */
    public static final String USERNAME = getUsername();

    /**
     * The password
     */
    public static final String PASSWORD = getPassword();

    /**
     * Gets the username from the stored strings
     *
     * @return The username
     */
    private static String getUsername() {
        // Needs the application context to be set already, since it runs during static
        // initialization.
        return AppInstance.getContext().getString(R.string.search_username);
    }

    /**
     * Gets the password from the stored strings
     *
     * @return The password
     */
    private static String getPassword() {
        return AppInstance.getContext().getString(R.string.search_password);
    }
}
