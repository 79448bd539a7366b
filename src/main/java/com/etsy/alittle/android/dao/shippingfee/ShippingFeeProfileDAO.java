/*
 * Creates, renames and deletes a seller's shipping fee profiles by title and id. Each call builds
 * one ApiRequest whose callback parses a ShippingFeeProfile and hands it, with any VolleyError, to
 * the inherited callback helper. Only the title is ever sent; the fees inside a profile are
 * handled by ShippingFeeDAO against the same base path.
 */
package com.etsy.alittle.android.dao.shippingfee;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class ShippingFeeProfileDAO extends AbstractDAO<ShippingFeeProfile> {


	/**
	 * The title goes in the third ApiRequest argument for this POST, while update puts the same
	 * field in the fourth.
	 */
	public void add(final String title, final DAOCallback<ShippingFeeProfile> callback) {
		HttpParams httpPostParams = new HttpParams();
		httpPostParams.add("title", title);

		executeRequest(new ApiRequest<ShippingFeeProfile>(Method.POST,
						"/seller/shipping-fee-profiles",
						httpPostParams,
						null,
						new JacksonRequestCallback<ShippingFeeProfile>(callback.getSourceFragment(), callback.getRequestPriority()) {
							@Override
                            public void onResponse(ShippingFeeProfile response, int responseCode, VolleyError error) {
                                callback(response, error, callback);
							}

							@Override
							public JavaType getReturnType() {
								return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ShippingFeeProfile.class);
							}
						}
		));
	}

	/**
	 * The id only builds the path and the title is the sole field sent.
	 */
	public void update(final int id, final String title, final DAOCallback<ShippingFeeProfile> callback) {
		HttpParams httpPostParams = new HttpParams();
		httpPostParams.add("title", title);

		executeRequest(new ApiRequest<ShippingFeeProfile>(Method.PUT,
						"/seller/shipping-fee-profiles/" + id,
						(HttpParams) null,
						httpPostParams,
						new JacksonRequestCallback<ShippingFeeProfile>(callback.getSourceFragment(), callback.getRequestPriority()) {
							@Override
                            public void onResponse(ShippingFeeProfile response, int responseCode, VolleyError error) {
                                callback(response, error, callback);
							}

							@Override
							public JavaType getReturnType() {
								return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ShippingFeeProfile.class);
							}
						}
		));
	}

	/**
	 * Removes the profile by id with no params; the reply is still parsed as a ShippingFeeProfile.
	 */
	public void delete(final int id, final DAOCallback<ShippingFeeProfile> callback) {
		executeRequest(new ApiRequest<ShippingFeeProfile>(Method.DELETE,
						"/seller/shipping-fee-profiles/" + id,
						new JacksonRequestCallback<ShippingFeeProfile>(callback.getSourceFragment(), callback.getRequestPriority()) {
							@Override
                            public void onResponse(ShippingFeeProfile response, int responseCode, VolleyError error) {
                                callback(response, error, callback);
							}

							@Override
							public JavaType getReturnType() {
								return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ShippingFeeProfile.class);
							}
						}
		));
	}

}
