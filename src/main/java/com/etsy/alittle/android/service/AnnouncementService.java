/*
 * Holds one AnnouncementsDAO in a singleton and forwards each get request to it; announcements
 * come back only through the caller's callback, not as a return value.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.announcement.AnnouncementsDAO;
import com.etsy.alittle.android.entity.announcement.Announcements;

/**
 * Announcement Service
 */
public class AnnouncementService {
    private final static AnnouncementService INSTANCE = new AnnouncementService();

    private final AnnouncementsDAO mAnnouncementsDAO;

    private AnnouncementService() {
        mAnnouncementsDAO = new AnnouncementsDAO();
    }

    public static void get(DAOCallback<Announcements> callback) {
        INSTANCE.mAnnouncementsDAO.get(callback);
    }

}
