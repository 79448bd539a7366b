/*
 * Fetches the user's counters with a GET to /counters and, on a good response, stores them
 * app-wide in AppInstance and broadcasts the change before handing the result to the caller's
 * callback.
 */
package com.etsy.alittle.android.dao.metadata;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.Counters;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class CountersDAO extends AbstractDAO<Counters>
{
	public void getCounters (final DAOCallback<Counters> callback)
	{
		executeRequest(new ApiRequest<Counters>(Method.GET, "/counters", (HttpParams) null, null,
			new JacksonRequestCallback<Counters>(callback.getSourceFragment(), callback.getRequestPriority()) {

				@Override
				public void onResponse (Counters response, int statusCode, VolleyError error)
				{
					// Only a non-null response with no error field updates the global counters and
					// notifies listeners; the store happens before the broadcast, so the app-wide
					// copy is already set when the broadcast goes out.
					if (response != null && response.getError() == null) {
						AppInstance.setCounters(response);
						LocalBroadcastService.sendCountersChanged(getActivity(), response);
					}
					// Runs for every outcome, so the callback also receives null responses and
					// request errors.
					callback(response, error, callback);
				}

				@Override
				public JavaType getReturnType ()
				{
					return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Counters.class);
				}
			}
		));
	}
}
