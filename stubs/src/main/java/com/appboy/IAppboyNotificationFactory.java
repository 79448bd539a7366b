// Stand-in for Appboy's notification factory hook: builds the notification shown for a push.
package com.appboy;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

public interface IAppboyNotificationFactory {

    Notification createNotification(Context context, Bundle notificationExtras);
}
