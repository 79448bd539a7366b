// Stand-in for Appboy's push receiver: shows the push built by the custom notification factory.
package com.appboy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppboyGcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IAppboyNotificationFactory factory = Appboy.getNotificationFactory();
        // With no custom factory nothing is shown here, unlike Appboy, which uses its default
        // factory.
        Notification notification = factory != null ? factory.createNotification(context, intent.getExtras()) : null;
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify("appboy", (int) System.currentTimeMillis(), notification);
        }
    }
}
