/*
 * Requests to the search service, routed to the host built in this package's Config and carrying
 * the key and application-id headers from HeadersBuilder. The constructors pass straight through
 * to JacksonRequest with that host filled in. getHeaders adds a JSON content type only for POST
 * and PUT.
 */
package com.etsy.alittle.android.request.algolia;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.util.HttpParams;

import java.util.Map;

public class AlgoliaRequest<T extends AbstractEntity> extends JacksonRequest<T> {

    public AlgoliaRequest(int method, String routeUrl, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, callback);
    }

    public AlgoliaRequest(int method, String routeUrl, HttpParams bodyParams, HttpParams queryParams, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, bodyParams, queryParams, callback);
    }

    public AlgoliaRequest(int method, String routeUrl, AbstractDTO requestBody, HttpParams queryParams, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, requestBody, queryParams, callback);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map on every call, so adding Content-Type here never leaks into another
        // request's headers.
        Map<String, String> headers = HeadersBuilder.build();
        if (getMethod() == Request.Method.POST || getMethod() == Request.Method.PUT) {
            headers.put("Content-Type", "application/json; charset=utf8");
        }
        return headers;
    }

}
