/*
 * Turns an Appboy push payload into a notification in the app's icon and colour, and tapping it
 * sends a broadcast carrying the push's deep link. The package-prefixed action together with
 * setPackage keeps that broadcast inside this app.
 */
package com.etsy.alittle.android.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.appboy.IAppboyNotificationFactory;
import com.etsy.alittlemarket.android.R;

/**
 * Builds Appboy push notifications in the app's style (icon, colour, lights, as for the app's own
 * pushes). A tap broadcasts the "APPBOY_NOTIFICATION_OPENED" intent with the push's "uri", which
 * AppboyBroadcastReceiver opens.
 */
public class AlittleAppboyNotificationFactory implements IAppboyNotificationFactory {

    // Appboy push payload keys: title, alert text and deep link.
    private static final String TITLE_KEY = "t";
    private static final String CONTENT_KEY = "a";
    private static final String URI_KEY = "uri";

    @Override
    public Notification createNotification(Context context, Bundle notificationExtras) {
        // Null when the payload has no alert text; the same value fills both the collapsed text
        // and the expanded big text.
        String text = notificationExtras.getString(CONTENT_KEY);

        Intent intent = new Intent(context.getPackageName() + ".intent.APPBOY_NOTIFICATION_OPENED");
        intent.setPackage(context.getPackageName());
        intent.putExtra(URI_KEY, notificationExtras.getString(URI_KEY));
        // A distinct request code per push, so an older notification keeps its own uri.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The lights blink 5000 ms on and 5000 ms off, the title falls back to the app title
        // string when the payload has none, and auto-cancel dismisses the notification once it is
        // tapped.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_launcher)
                .setColor(ContextCompat.getColor(context, R.color.colorMain))
                .setLights(ContextCompat.getColor(context, R.color.colorMain), 5000, 5000)
                .setContentTitle(notificationExtras.getString(TITLE_KEY, context.getString(R.string.app_name_title)))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
    }
}
