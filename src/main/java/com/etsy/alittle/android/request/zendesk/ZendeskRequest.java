/*
 * Typed JSON request for a help-desk REST API at a fixed base URL, built the same way as the
 * search request. Authentication comes from the sibling HeadersBuilder in this package, whose
 * Basic credentials are the configured agent email plus "/token" and an API token. Unlike the
 * search path, no shared app headers are added.
 */
package com.etsy.alittle.android.request.zendesk;

import com.android.volley.AuthFailureError;
import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.util.HttpParams;

import java.util.Map;

public class ZendeskRequest<T extends AbstractEntity> extends JacksonRequest<T> {
    public ZendeskRequest(int method, String entityPath, JacksonRequestCallback<T> callback) {
        super(method, "https://helpdesk.example/api/v2", entityPath, callback);
    }

    public ZendeskRequest(int method, String entityPath, HttpParams bodyParams, HttpParams queryStringsParams, JacksonRequestCallback<T> callback) {
        super(method, "https://helpdesk.example/api/v2", entityPath, bodyParams, queryStringsParams, callback);
    }

    /**
     * The DTO becomes the request body; query-string params still go into the URL.
     */
    public ZendeskRequest(int method, String entityPath, AbstractDTO dto, HttpParams queryStringsParams, JacksonRequestCallback<T> callback) {
        super(method, "https://helpdesk.example/api/v2", entityPath, dto, queryStringsParams, callback);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // This resolves to this package's HeadersBuilder, so only Accept and Authorization come
        // back, without the shared app headers.
        Map<String, String> headers = HeadersBuilder.build();

        // Adding JSON content type if there is some data
        if ((getMethod() == Method.POST) || (getMethod() == Method.PUT)) {
            headers.put("Content-Type", "application/json; charset=utf8");
        }

        return headers;
    }
}
