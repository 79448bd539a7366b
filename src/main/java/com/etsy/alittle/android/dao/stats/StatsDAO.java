/*
 * Fetches seller statistics for a date range that ends yesterday, asking only for the metrics
 * listed in the app config. get fills the query params in two steps, addGranularity for the dates
 * and addMetrics for the metric names. It then sends one GET whose reply is parsed into Stats and
 * handed to the inherited callback helper.
 */
package com.etsy.alittle.android.dao.stats;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.entity.config.Configs;
import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.DateUtil;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StatsDAO extends AbstractDAO<Stats>{

	/**
	 * idDays is passed unchanged to DateUtil.getRelativeFormattedDate to form start_date; the
	 * offset it stands for is decided there.
	 */
	public void get(int idDays, final DAOCallback<Stats> callback) {
		HttpParams httpGetParams = new HttpParams();
		addGranularity(httpGetParams, idDays);
		addMetrics(httpGetParams);
		
		executeRequest(new ApiRequest<Stats>(Method.GET,
				"/seller/stats",
				(HttpParams) null,
                httpGetParams,
                new JacksonRequestCallback<Stats>(callback.getSourceFragment(), callback.getRequestPriority()) {
                	@Override
                    public void onResponse(Stats response, int responseCode, VolleyError error) {
                        callback(response, error, callback);
                	}

                	@Override
                	public JavaType getReturnType() {
                		return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Stats.class);
                	}
        }));
	}
	
	private void addGranularity(HttpParams httpGetParams, int idDays) {
		httpGetParams.add("start_date", DateUtil.getRelativeFormattedDate(idDays));
        httpGetParams.add("end_date", DateUtil.getYesterdayFormattedDate());
	}
	
	/**
	 * The metric names are the keys of each config map under Stats/metrics; the map values are not
	 * used.
	 */
	private void addMetrics(HttpParams httpGetParams){
		
		Config metricsConfig = ConfigService.getConfigByKeys("Stats", "metrics");
		LinkedList<Configs> metricsList =  metricsConfig.getConfigsList();
		// A missing list, null maps or maps with no keys all leave the metrics param out, so the
		// request then goes with dates only. A key found in two maps is added twice, since an
		// ArrayList keeps duplicates.
		if(metricsList != null){
			List<String> metrics = new ArrayList<String>();
			for(Configs configs: metricsList){
				if(configs.getConfigMap() != null)
					metrics.addAll(configs.getConfigMap().keySet());
			}
			if(!metrics.isEmpty())
				httpGetParams.add("metrics", metrics);
		}
		
	}
}
