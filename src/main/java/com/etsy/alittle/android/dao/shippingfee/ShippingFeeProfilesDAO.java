/*
 * Fetches the whole list of shipping fee profiles from the seller endpoint in one GET with no
 * params. The JSON is parsed into a ShippingFeeProfiles object and passed, with any VolleyError,
 * to the inherited callback helper.
 */
package com.etsy.alittle.android.dao.shippingfee;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfiles;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.fasterxml.jackson.databind.JavaType;

public class ShippingFeeProfilesDAO extends AbstractDAO<ShippingFeeProfiles> {


	/**
	 * The request callback takes the DAOCallback's source fragment and priority, so the request
	 * carries the caller's fragment and priority.
	 */
	public void get(final DAOCallback<ShippingFeeProfiles> callback) {
		executeRequest(new ApiRequest<ShippingFeeProfiles>(Method.GET,
						"/seller/shipping-fee-profiles",
						new JacksonRequestCallback<ShippingFeeProfiles>(callback.getSourceFragment(), callback.getRequestPriority()) {
							@Override
                            public void onResponse(ShippingFeeProfiles response, int responseCode, VolleyError error) {
								callback(response, error, callback);
							}

							@Override
							public JavaType getReturnType() {
								return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ShippingFeeProfiles.class);
							}
						}
		));
	}

}
