// Stand-in for Appboy (push and CRM service): keeps the current user and logs the events.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appboy.models.outgoing.AppboyProperties;

import java.math.BigDecimal;

public class Appboy {

    private static final String TAG = "Appboy";
    private static Appboy sInstance;
    private static IAppboyNotificationFactory sNotificationFactory;
    private static boolean sDropEvents;

    private AppboyUser mCurrentUser = new AppboyUser(null);

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    public static void setCustomAppboyNotificationFactory(IAppboyNotificationFactory factory) {
        sNotificationFactory = factory;
    }

    static IAppboyNotificationFactory getNotificationFactory() {
        return sNotificationFactory;
    }

    public static void enableMockAppboyNetworkRequestsAndDropEventsMode() {
        sDropEvents = true;
    }

    public void openSession(Activity activity) {
        log("open session " + activity.getClass().getSimpleName());
    }

    public void closeSession(Activity activity) {
        log("close session " + activity.getClass().getSimpleName());
    }

    public void changeUser(String userId) {
        if (!userId.equals(mCurrentUser.getUserId())) {
            mCurrentUser = new AppboyUser(userId);
        }
    }

    public AppboyUser getCurrentUser() {
        return mCurrentUser;
    }

    public void logCustomEvent(String eventName) {
        log("event " + eventName);
    }

    public void logPurchase(String productId, String currencyCode, BigDecimal price, int quantity,
                            AppboyProperties properties) {
        log("purchase " + productId + " " + quantity + " x " + price + " " + currencyCode + " "
                + properties.getProperties());
    }

    public void registerAppboyPushMessages(String registrationId) {
        log("push registration " + registrationId);
    }

    /**
     * Events only reach Logcat here, unlike the Appboy SDK, which queues them and sends them to
     * its servers.
     */
    private static void log(String message) {
        if (!sDropEvents) {
            Log.d(TAG, message);
        }
    }
}
