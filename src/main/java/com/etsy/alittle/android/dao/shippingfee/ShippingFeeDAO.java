/*
 * Creates, updates and deletes the shipping fees inside one shipping fee profile, and asks the
 * server to compute a price for a fee. add and update share buildParams, so both send the same
 * fields from the ShippingFee. Each method builds one ApiRequest whose JacksonRequestCallback
 * parses the JSON into the named type and passes the result, with any VolleyError, to the
 * inherited callback helper. The DAOCallback's source fragment and priority are copied onto every
 * request. getMondialRelayPrice parses a separate response type and reports back the caller's own
 * ShippingFee with its price filled in.
 */
package com.etsy.alittle.android.dao.shippingfee;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.shipping.MondialRelay;
import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class ShippingFeeDAO extends AbstractDAO<ShippingFee> {


	/**
	 * The fee is posted under the profile's path, with the params in the third ApiRequest
	 * argument; update and the GET calls put theirs in the fourth.
	 */
	public void add(final int shippingProfileId, final ShippingFee shippingFee, final DAOCallback<ShippingFee> callback) {
		HttpParams httpPostParams = buildParams(shippingFee);
		executeRequest(new ApiRequest<ShippingFee>(Method.POST,
						"/seller/shipping-fee-profiles/" + shippingProfileId + "/shipping-fees",
						httpPostParams,
						null,
						new JacksonRequestCallback<ShippingFee>(callback.getSourceFragment(), callback.getRequestPriority()) {
							@Override
                            public void onResponse(ShippingFee response, int responseCode, VolleyError error) {
                                callback(response, error, callback);
							}

							@Override
							public JavaType getReturnType() {
								return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ShippingFee.class);
							}
						}
		));
	}


	/**
	 * The fee's own getId() picks the resource and the profile id only builds the path, so the
	 * ShippingFee must already carry the id of a saved fee.
	 */
	public void update(final int shippingProfileId, final ShippingFee shippingFee, final DAOCallback<ShippingFee> callback) {
		HttpParams httpPutParams = buildParams(shippingFee);
		executeRequest(new ApiRequest<ShippingFee>(Method.PUT,
						"/seller/shipping-fee-profiles/" + shippingProfileId + "/shipping-fees/" + shippingFee.getId(),
						(HttpParams) null,
						httpPutParams,
						new JacksonRequestCallback<ShippingFee>(callback.getSourceFragment(), callback.getRequestPriority()) {
							@Override
                            public void onResponse(ShippingFee response, int responseCode, VolleyError error) {
                                callback(response, error, callback);
							}

							@Override
							public JavaType getReturnType() {
								return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ShippingFee.class);
							}
						}
		));
	}

	/**
	 * Only ids are needed, so this uses the constructor without params; the reply is still parsed
	 * as a ShippingFee like the others.
	 */
	public void delete(final int shippingProfileId, final int shippingFeeId, final DAOCallback<ShippingFee> callback) {
		executeRequest(new ApiRequest<ShippingFee>(Method.DELETE,
						"/seller/shipping-fee-profiles/" + shippingProfileId + "/shipping-fees/" + shippingFeeId,
						new JacksonRequestCallback<ShippingFee>(callback.getSourceFragment(), callback.getRequestPriority()) {
							@Override
                            public void onResponse(ShippingFee response, int responseCode, VolleyError error) {
								callback(response, error, callback);
							}

							@Override
							public JavaType getReturnType() {
								return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ShippingFee.class);
							}
						}
		));
	}


	/**
	 * Sends only country, mode and weight rather than the full buildParams set, because the price
	 * is the value being asked for.
	 */
	public void getMondialRelayPrice(final ShippingFee shippingFee, final DAOCallback<ShippingFee> callback) {
		HttpParams httpGetParams = new HttpParams();
		httpGetParams.add("country_id", shippingFee.getCountry().getId());
        httpGetParams.add("shipping_mode_id", shippingFee.getShippingMode().getId());
        httpGetParams.add("weight", shippingFee.getWeight());

        executeRequest(new ApiRequest<MondialRelay>(Method.GET,
                "/seller/shipping-fees/compute",
                (HttpParams) null,
                httpGetParams,
                new JacksonRequestCallback<MondialRelay>(callback.getSourceFragment(), callback.getRequestPriority()) {
                    @Override
                    public void onResponse(MondialRelay response, int responseCode, VolleyError error) {
                        // A null reply leaves the fee's old price in place, yet the same
                        // ShippingFee is still returned with the error, so callers must check the
                        // error rather than the price.
                        if (response != null)
                            shippingFee.setPrice(response.getPrice());

                        callback(shippingFee, error, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory().constructType(MondialRelay.class);
                    }
                }
        ));
	}

    /* PRIVATE */

    private HttpParams buildParams(ShippingFee shippingFee) {
        // Country and shipping mode are read through getters with no null checks, so both must be
        // set before add or update is called.
        HttpParams httpPostParams = new HttpParams();

        httpPostParams.add("country_id", shippingFee.getCountry().getId());
        httpPostParams.add("shipping_mode_id", shippingFee.getShippingMode().getId());
        httpPostParams.add("price", shippingFee.getPrice());
        httpPostParams.add("additional_price", shippingFee.getAdditionalPrice());
        httpPostParams.add("weight", shippingFee.getWeight());

        // Relay shipping mode with no price: relay delivery is offered
        if (shippingFee.getShippingMode().getId() == 18) {
            // Both conditions are needed: a mode 18 fee priced 2.5 sends no flag, and a price of 0
            // under any other mode sends none either; only mode 18 with price 0 adds
            // offer_relay_delivery=1.
            if (shippingFee.getPrice() == 0)
                httpPostParams.add("offer_relay_delivery", 1);
        }

        return httpPostParams;
    }

}
