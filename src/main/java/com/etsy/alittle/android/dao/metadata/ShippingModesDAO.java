/*
 * Requests the available shipping modes with a GET to /shipping-modes and passes the parsed result
 * straight to the caller's callback, with no stored state or other side effects.
 */
package com.etsy.alittle.android.dao.metadata;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.fasterxml.jackson.databind.JavaType;

public class ShippingModesDAO extends AbstractDAO<ShippingFee.ShippingModes>
{
	public void get (final DAOCallback<ShippingFee.ShippingModes> callback)
	{
		// The request sends no parameters; its callback reuses the caller's source fragment and
		// request priority.
		executeRequest(new ApiRequest<ShippingFee.ShippingModes>(Method.GET, "/shipping-modes", new JacksonRequestCallback<ShippingFee.ShippingModes>(callback.getSourceFragment(), callback.getRequestPriority())
		{
			@Override
			public void onResponse(ShippingFee.ShippingModes response, int statusCode, VolleyError error)
			{
				// Forwarded unchanged, whether the body parsed or the request failed.
				callback(response, error, callback);
			}

			@Override
			public JavaType getReturnType()
			{
				// Tells the Jackson request to parse the body into the nested
				// ShippingFee.ShippingModes class.
				return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ShippingFee.ShippingModes.class);
			}
		}));
	}
}
