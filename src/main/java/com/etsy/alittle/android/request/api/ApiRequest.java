/*
 * Requests to the main API endpoint, signed on each call by HeadersBuilder from the route path and
 * HTTP method. For POST and PUT, getHeaders picks a Content-Type based on whether a DTO body or
 * form params were given. It applies any caller headers last, so they override the computed ones.
 */
package com.etsy.alittle.android.request.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest<T extends AbstractEntity> extends JacksonRequest<T> {
    
    private static final String TAG = ApiRequest.class.getSimpleName();

    /**
     * Extra headers merged last in getHeaders; only the six-argument constructor replaces this
     * empty default, and a null passed there is skipped.
     */
    private HashMap<String, String> mHeaders = new HashMap<String, String>();

    public ApiRequest(int method, String routeUrl, AbstractDTO requestBody, HttpParams queryParams, 
            JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, requestBody, queryParams, callback);
    }

    public ApiRequest(int method, String routeUrl, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, callback);
    }

    public ApiRequest(int method, String routeUrl, HttpParams bodyParams, HttpParams queryParams, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, bodyParams, queryParams, callback);
    }

    public ApiRequest(int method, String routeUrl, HttpParams bodyParams, HttpParams queryParams, HashMap<String, String> headers, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, bodyParams, queryParams, callback);
        this.mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Signs only the path: mRouteUrl must be non-empty, its first character is dropped and the
        // query string is cut off, e.g. "/users/5?page=2" is signed as "users/5".
        String url = mRouteUrl.substring(1).split("\\?")[0];
        String method = StringUtil.methodToString(getMethod());
        Map<String, String> headers = HeadersBuilder.build(url, method);
        if (getMethod() == Request.Method.POST || getMethod() == Request.Method.PUT) {
            // A DTO body is sent as JSON; otherwise the body params are form-encoded.
            if (mRequestBody != null) {
                headers.put("Content-Type", "application/json; charset=utf8");
            } else {
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf8");
            }
        }
        
        if(mHeaders != null) {
            headers.putAll(mHeaders);
        }
        return headers;
    }

}
