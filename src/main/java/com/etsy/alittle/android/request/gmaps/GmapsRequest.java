/*
 * Typed JSON request whose three constructors all pass the same fixed maps API base URL to
 * JacksonRequest. They differ only in how a body is given: none, form-style params, or a DTO. No
 * headers are added here, so requests use whatever JacksonRequest supplies.
 */
package com.etsy.alittle.android.request.gmaps;

import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.util.HttpParams;

public class GmapsRequest<T extends AbstractEntity> extends JacksonRequest<T> {
    public GmapsRequest(int method, String entityPath, JacksonRequestCallback<T> callback) {
        super(method, "https://maps.googleapis.com/maps/api", entityPath, callback);
    }

    /**
     * Body params and query-string params are kept apart, so a field lands either in the body or
     * in the URL, never both.
     */
    public GmapsRequest(int method, String entityPath, HttpParams bodyParams, HttpParams queryStringsParams, JacksonRequestCallback<T> callback) {
        super(method, "https://maps.googleapis.com/maps/api", entityPath, bodyParams, queryStringsParams, callback);
    }

    public GmapsRequest(int method, String entityPath, AbstractDTO body, HttpParams queryStringsParams, JacksonRequestCallback<T> callback) {
        super(method, "https://maps.googleapis.com/maps/api", entityPath, body, queryStringsParams, callback);
    }
}
