/*
 * Reads a single order and runs actions on an order through the API. Both calls parse an Order and
 * pass it, with any Volley error, unchanged to the caller's callback.
 */
package com.etsy.alittle.android.dao.order;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.HashMap;
import java.util.Map;

public class OrderDAO extends AbstractDAO<Order>
{
	/**
	 * Adds the apps.cb3x feature flag, "on" when ConfigService reports the Financing feature
	 * enabled and "off" otherwise; only get() sends it.
	 */
	private void addParamFinancing (HttpParams httpParams)
	{
		httpParams.addFeature("apps.cb3x", ConfigService.isFeatureEnabled("Financing") ? "on" : "off");
	}

	/**
	 * GETs /order/{orderId}, e.g. /order/42 for orderId 42, with the financing flag as its only
	 * parameter.
	 */
	public void get (int orderId, final DAOCallback<Order> callback)
	{
		HttpParams httpParams = new HttpParams();

		addParamFinancing(httpParams);

		executeRequest(new ApiRequest<Order>(Method.GET, "/order/" + orderId, null, httpParams, new JacksonRequestCallback<Order>(callback.getSourceFragment(), callback.getRequestPriority())
			{
				@Override
				public void onResponse (Order response, int statusCode, VolleyError error)
				{
					callback(response, error, callback);
				}

				@Override
				public JavaType getReturnType ()
				{
					return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Order.class);
				}
			}
		));
	}

	/**
	 * POSTs to /order/{transactionId}/action with the action name plus any extra key/value pairs;
	 * a null or empty actionData sends just the action.
	 */
	public void executeAction (int transactionId, String action, final HashMap<String, String> actionData, final DAOCallback <Order> callback)
	{
		HttpParams httpParams = new HttpParams();
		// The action parameter goes in first, then the extra entries in the HashMap's unspecified
		// iteration order.
		httpParams.add("action", action);

		if (actionData != null && !actionData.isEmpty()) {
			for (Map.Entry<String, String> entry : actionData.entrySet()) {
				httpParams.add(entry.getKey(), entry.getValue());
			}
		}

		executeRequest(new ApiRequest<Order>(Method.POST, "/order/" + transactionId + "/action", httpParams, null,

			new JacksonRequestCallback<Order>(callback.getSourceFragment(), callback.getRequestPriority())
			{
				@Override
				public void onResponse (Order response, int statusCode, VolleyError error)
				{
					// Passed on as-is; no success check is made here, unlike the notification
					// calls.
					callback(response, error, callback);
				}

				@Override
				public JavaType getReturnType ()
				{
					return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Order.class);
				}
			}
		));
	}
}
