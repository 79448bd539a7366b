/*
 * Fetches the account's address list with a parameterless GET and parses the body as Addresses. It
 * passes the result, with any Volley error, to AbstractDAO.callback for dispatch to the caller.
 */
package com.etsy.alittle.android.dao.address;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.address.Addresses;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.fasterxml.jackson.databind.JavaType;

public class AddressesDAO extends AbstractDAO<Addresses> {

    private static final String TAG = AddressesDAO.class.getSimpleName();

    /**
     * Runs asynchronously; the request carries the caller's fragment and priority, and the result
     * arrives on the callback.
     */
    public void get(final DAOCallback<Addresses> callback) {
        // build request
        ApiRequest<Addresses> request = new ApiRequest<>(
                Request.Method.GET,
                "/account/addresses",
                new JacksonRequestCallback<Addresses>(callback.getSourceFragment(), callback.getRequestPriority()) {
                    @Override
                    public void onResponse(Addresses response, int statusCode, VolleyError error) {
                        callback(response, error, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        // Tells Jackson to map the whole reply to one Addresses entity.
                        return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Addresses.class);
                    }
                }
        );

        // run request
        executeRequest(request);
    }
}
