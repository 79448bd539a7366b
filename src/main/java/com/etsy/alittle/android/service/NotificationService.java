/*
 * Static facade over one NotificationDAO created with the class. markAsRead forwards the
 * notification with a callback, while setDeviceToken takes none, so its caller gets no result from
 * it.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.notification.NotificationDAO;
import com.etsy.alittle.android.entity.notification.Notification;

public class NotificationService {

    private static final NotificationService INSTANCE = new NotificationService();

    private final NotificationDAO mNotificationDAO;

    private NotificationService() {
        mNotificationDAO = new NotificationDAO();
    }

    public static void markAsRead(Notification notification, DAOCallback<Notification> callback) {
        INSTANCE.mNotificationDAO.markAsRead(notification, callback);
    }

    public static void setDeviceToken(String deviceToken) {
        INSTANCE.mNotificationDAO.setDeviceToken(deviceToken);
    }

}
