/*
 * Adds context to crash reports: the current screen name, a dialog tag, log lines, caught
 * exceptions, the user's identity and login flags. Every write is skipped unless the remote
 * Crashlytics feature flag is on. getCore reads the Crashlytics kit registered through Fabric,
 * which FabricService.init sets up.
 */
package com.etsy.alittle.android.service;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.user.User;

public class CrashlyticsService extends FabricService {

    @SuppressWarnings("unused")
    private static final String TAG = CrashlyticsService.class.getSimpleName();

    public static CrashlyticsCore getCore() {
        return Crashlytics.getInstance().core;
    }

    /**
     * Each call overwrites the single ACTIVITY_NAME key, so a report carries only the most
     * recently sent name.
     */
    public static void sendActivity(String activityName) {
        if (isActivated()) {
            CrashlyticsService.getCore().setString("ACTIVITY_NAME", activityName);
        }
    }

    /**
     * Goes through setString, so the feature-flag check happens there.
     */
    public static void setDialogTag(String tag) {
        CrashlyticsService.setString("DIALOG_TAG", tag);
    }

    private static void setString(String key, String value) {
        if (isActivated()) {
            CrashlyticsService.getCore().setString(key, value);
        }
    }

    public static void log(String value) {
        if (isActivated()) {
            CrashlyticsService.getCore().log(value);
        }
    }

    public static void logException(Exception exception) {
        if (isActivated()) {
            CrashlyticsService.getCore().logException(exception);
        }
    }

    public static void setUser(User user) {
        if (isActivated()) {
            // A null user sends null for the identifier, email and name. The id is sent as its
            // decimal string, so 42 becomes "42".
            CrashlyticsService.getCore().setUserIdentifier(user != null ? String.valueOf(user.getId()) : null);
            CrashlyticsService.getCore().setUserEmail(user != null ? user.getEmail() : null);
            CrashlyticsService.getCore().setUserName(user != null ? user.getUsername() : null);
        }
    }

    public static void setUserLogin() {
        if (isActivated()) {
            CrashlyticsService.getCore().setBool("USER_IS_CONNECTED", AccountService.userIsLogged());
            // The && short-circuits, so the current session is read only when a user is logged in.
            // A logged-out user reports false for both flags.
            CrashlyticsService.getCore().setBool("USER_IS_SELLER", AccountService.userIsLogged() && AccountService.getCurrentSession().getUser().isSeller());
        }
    }

    /**
     * The flag is checked again on every call instead of being cached here, so each method gates
     * on the flag value at the time of the call.
     */
    public static boolean isActivated() {
        return ConfigService.isFeatureEnabled("Crashlytics");
    }
}
