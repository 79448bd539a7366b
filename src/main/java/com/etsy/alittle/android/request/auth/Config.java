/*
 * Reads the auth API client ID and client secret from string resources once, when the class is
 * first loaded, choosing the dev or regular pair by the UseAuthAPIDevCredentials feature flag.
 */
package com.etsy.alittle.android.request.auth;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittlemarket.android.R;

public class Config {
  /**
   * Both values are fixed during class initialization, so changing the flag later has no effect on
   * them in the same process.
   */
  public static final String CLIENT_ID = getClientId();
  public static final String CLIENT_SECRET = getClientSecret();

  private static String getClientId() {
    return AppInstance.getContext().getString(
        ConfigService.isFeatureEnabled("UseAuthAPIDevCredentials") ?
            R.string.api_user_client_id_dev : R.string.api_user_client_id
    );
  }

  private static String getClientSecret() {
    return AppInstance.getContext().getString(
        ConfigService.isFeatureEnabled("UseAuthAPIDevCredentials") ?
            R.string.api_user_client_secret_dev : R.string.api_user_client_secret
    );
  }
}
