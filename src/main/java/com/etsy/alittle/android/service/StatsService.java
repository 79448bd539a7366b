/*
 * Static facade over one eagerly built StatsDAO. get forwards a period in days and returns Stats
 * through the callback.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.stats.StatsDAO;
import com.etsy.alittle.android.entity.stats.Stats;

public class StatsService {
	private static final StatsService INSTANCE = new StatsService();
	private final StatsDAO mStatsDAO;

	private StatsService() {
		mStatsDAO = new StatsDAO();
	}

	public static void get(int dayPeriod, final DAOCallback<Stats> callback) {
		INSTANCE.mStatsDAO.get(dayPeriod, callback);
	}
}
