/*
 * A static entry point that passes a counters request to one DAO, built when the class loads. The
 * result comes back only through the callback.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.metadata.CountersDAO;
import com.etsy.alittle.android.entity.user.Counters;

public class CounterService {

    private final static CounterService INSTANCE = new CounterService();

    private final CountersDAO mCountersDAO = new CountersDAO();

    private CounterService() {
    }

    public static void get(final DAOCallback<Counters> callback) {
        INSTANCE.mCountersDAO.getCounters(callback);
    }
}
