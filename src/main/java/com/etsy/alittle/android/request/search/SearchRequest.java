/*
 * Typed JSON request against the search endpoint read from config. The three constructors differ
 * only in how the body is given, and all send Config.ENDPOINT as the base URL. Headers come from
 * this package's HeadersBuilder, so every call carries Basic auth and the shared headers.
 */
package com.etsy.alittle.android.request.search;

import com.android.volley.AuthFailureError;
import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.util.HttpParams;

import java.util.Map;

public class SearchRequest<T extends AbstractEntity> extends JacksonRequest<T> {
    public SearchRequest(int method, String entityPath, JacksonRequestCallback<T> callback) {
        // Config.ENDPOINT is resolved when Config first loads, so ConfigService and the app
        // context must be ready before the first request is built.
        super(method, Config.ENDPOINT, entityPath, callback);
    }

    public SearchRequest(int method, String entityPath, HttpParams bodyParams, HttpParams queryStringsParams, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, entityPath, bodyParams, queryStringsParams, callback);
    }

    public SearchRequest(int method, String entityPath, AbstractDTO body, HttpParams queryStringsParams, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, entityPath, body, queryStringsParams, callback);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built per call, so adding Content-Type below never leaks into another
        // request.
        Map<String, String> headers = HeadersBuilder.build();

        // Adding JSON content type if there is some data
        if ((getMethod() == Method.POST) || (getMethod() == Method.PUT)) {
            // Only POST and PUT get a Content-Type; a GET, for example, ends up with just Accept,
            // Authorization and the shared headers.
            headers.put("Content-Type", "application/json; charset=utf8");
        }

        return headers;
    }
}
