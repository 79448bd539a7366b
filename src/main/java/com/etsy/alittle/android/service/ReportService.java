/*
 * Sends a report about a resource, named by type and id, with a reason, link and email, through
 * EmptiesDAO.sendReport on a DAO created with the class. The callback is typed to Empties.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.empty.EmptiesDAO;
import com.etsy.alittle.android.entity.common.Empties;

public class ReportService {

    private static final ReportService INSTANCE = new ReportService();

    private final EmptiesDAO mEmptiesDAO;

    private ReportService() {
        mEmptiesDAO = new EmptiesDAO();
    }

    public static void send(String resourceType, int resourceId, String reason, String link, String email, DAOCallback<Empties> callback) {
        INSTANCE.mEmptiesDAO.sendReport(resourceType, resourceId, reason, link, email, callback);
    }

}
