/*
 * Pages through the logged-in user's orders with a GET to /orders, filtered by type and an
 * optional state, and forwards each parsed Orders page to the callback.
 */
package com.etsy.alittle.android.dao.order;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.order.Orders;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class OrdersDAO extends AbstractDAO<Orders>
{
	public OrdersDAO()
	{
		// Page size for this DAO, sent as resultsByPage on every request.
		hitsPerPage = 10;
	}

	public void get (int page, String type, String state, final DAOCallback<Orders> callback)
	{
		// With no logged-in user nothing is sent and the callback is never called, so callers must
		// not wait on it in that case.
		if (AccountService.userIsLogged()) {

			HttpParams httpParams = new HttpParams();

			httpParams.add("page", page);
			httpParams.add("resultsByPage", hitsPerPage);
			httpParams.add("type", type);

			// The state filter is optional: null leaves the parameter out, while type is always
			// added.
			if (state != null) {
				httpParams.add("state", state);
			}

			executeRequest(new ApiRequest<Orders>(Method.GET, "/orders", null, httpParams, new JacksonRequestCallback<Orders> (callback.getSourceFragment(), callback.getRequestPriority())
			{
				@Override
				public void onResponse (Orders response, int statusCode, VolleyError error)
				{
					callback(response, error, callback);
				}

				@Override
				public JavaType getReturnType ()
				{
					return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Orders.class);
				}
			}));
		}
	}
}
