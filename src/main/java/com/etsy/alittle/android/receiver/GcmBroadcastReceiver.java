package com.etsy.alittle.android.receiver;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.android.volley.VolleyError;
import com.appboy.AppboyGcmReceiver;
import com.appboy.push.AppboyNotificationUtils;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.notification.Notification;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.gcm.GcmIntentService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.AppboyService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.NotificationService;

/**
 * Class responsible for handling broadcasts intended for GCM. Forwards Appboy pushes to Appboy and
 * starts the IntentService for other received GCM messages. Also handles any user presses on push notifications.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only GCM RECEIVE broadcasts are pushes; every other action is taken as a tap or dismiss
        // on a notification this app posted.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            boolean isAppboyPush = AppboyNotificationUtils.isAppboyPushMessage(intent);
            if (isAppboyPush) {
                // The flag is set before handing off to Appboy, so it is recorded even if Appboy's
                // receiver fails.
                AppboyService.setHasReceivedPush(true);
                new AppboyGcmReceiver().onReceive(context, intent);
            } else {
                onGcmNotificationReceived(context, intent);
            }
        } else {
            onActionNotificationReceived(context, intent);
        }
    }

    /**
     * Called when a received push notification is sent to the app. Forwards the
     * intent to the {@link com.etsy.alittle.android.request.gcm.GcmIntentService}
     *
     * @param context context
     * @param intent received intent
     */
    private void onGcmNotificationReceived(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        // RESULT_OK is reported back to the ordered GCM broadcast after the service is started.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Called when an action on a notification shown on the user's device is received.
     * Cancels the notification and clears the conversation from the "do not show" list.
     * If the notification was clicked, marks the notification as read and navigates the
     * user to the notification's data URL.
     *
     * @param context context
     * @param intent  received intent
     */
    private void onActionNotificationReceived(Context context, Intent intent) {
        // clear the notification from the device
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing id gives -1, which cancels nothing unless a notification really uses -1.
        notificationManager.cancel(intent.getIntExtra("NOTIFICATION_ID", -1));

        // remove the conversation associated with this notification from the "mute" list
        removeConversation(context, intent);

        // getAction() was already non-null-checked upstream only by equals on a constant; a null
        // action here would throw.
        if (intent.getAction().equals("NOTIFICATION_CLICKED_ACTION")) {
            sendEventPushOpened();
            // Marking as read is fire-and-forget; the result and any errors are ignored, so
            // navigation never waits on the network.
            markNotificationAsRead(intent);
            handleData(context, intent);
        }
    }

    private void sendEventPushOpened() {
        AnalyticsService.sendEvent(AnalyticsService.Category.APP, "push_notification_opened", AnalyticsService.Gesture.NONE);
    }

    private void removeConversation(Context context, Intent intent) {
        // The "mute" list lives in prefs named after GcmIntentService.TAG; ShutdownReceiver clears
        // the same file, so the names must stay equal.
        SharedPreferences prefs = context.getSharedPreferences(GcmIntentService.TAG, Context.MODE_PRIVATE);
        int convoId = intent.getIntExtra("NOTIFICATION_CONVERSATION_ID", -1);
        // -1 means no conversation id was attached.
        if (convoId > -1) {
            prefs.edit().remove(String.valueOf(convoId)).apply();
        }
    }

    private void markNotificationAsRead(Intent intent) {
        int almId = intent.getIntExtra("NOTIFICATION_ALM_ID", -1);
        // -1 means no notification id; no request is sent.
        if (almId > -1) {
            Notification notification = new Notification();
            notification.setId(almId);
            NotificationService.markAsRead(notification, new DAOCallback<Notification>() {
                @Override
                public void onResponse(Notification response) {
                    // no-op - current implementation is unaffected by result
                }

                @Override
                public void onAPIError(ApiException e) {
                    // no-op - current implementation is unaffected by result
                }

                @Override
                public void onRequestError(VolleyError requestError) {
                    // no-op - current implementation is unaffected by result
                }

                @Override
                public Fragment getSourceFragment() {
                    // With no source fragment, the callback holds no Activity.
                    return null;
                }
            });
        }
    }

    private void handleData(Context context, Intent intent) {
        String data = intent.getStringExtra("NOTIFICATION_DATA");
        Navigator.navigate(context, data);
    }
}
