/*
 * Turns an absolute URL supplied by the server into a paged API request for sellers. The query
 * string is split off and its pairs are copied into HttpParams after the paging values. The scheme
 * and host are removed so that only the path is passed to ApiRequest. The HTTP method name is
 * converted to the Volley constant, and the decoded Sellers or the error is sent to the caller's
 * callback.
 */
package com.etsy.alittle.android.dao.api;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.Sellers;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class HomeApiSellersDAO extends AbstractHomeApiDAO<Sellers> {
    private static final String TAG = HomeApiSellersDAO.class.getSimpleName();

    public void get(final String httpMethod,
                    final String absoluteUrl,
                    final HashMap<String, String> clickAnalyticsMap,
                    final int page,
                    final DAOCallback<Sellers> callback) {
        final HttpParams params = new HttpParams();
        // Everything from the first "?" onward is cut off. Given a URL with path /sellers and
        // query q=hats&sale, basePath ends at /sellers, and the next line reduces it to /sellers.
        final String basePath = (absoluteUrl.contains("?")) ? absoluteUrl.substring(0, absoluteUrl.indexOf("?")) : absoluteUrl;
        // Strip scheme and host, keeping only the path
        final String relativeUrl = basePath.replaceFirst("\\b(https?)://[a-zA-Z-.0-9]*/", "/");
        // An URL without "?" gives an empty array, so the loop below adds nothing.
        final String[] routeParams = (absoluteUrl.contains("?")) ?
                absoluteUrl.substring(absoluteUrl.indexOf("?") + 1).split("&") :
                new String[0];

        params.add("resultsPerPage", hitsPerPage);
        params.add("page", page);

        int method;
        // httpMethod must be non-null, because a switch on a null String throws
        // NullPointerException. The names are matched case-sensitively, so "get" does not match.
        switch (httpMethod) {
            case "GET": method = Request.Method.GET;  break;
            case "POST": method = Request.Method.POST; break;
            case "PUT": method = Request.Method.PUT; break;
            case "PATCH": method = Request.Method.PATCH; break;
            case "DELETE": method = Request.Method.DELETE; break;
            default: method = -1; break;
        }

        // Each pair is split on "=". q=hats adds q -> hats, and sale adds sale -> "". A lone "="
        // splits into an empty array and is skipped.
        for (final String param : routeParams) {
            final String[] kv = param.split("=");

            if (kv.length > 0) {
                params.add(kv[0], (kv.length > 1) ? kv[1] : "");
            }
        }

        executeRequest(new ApiRequest<Sellers>(method, relativeUrl, null, params, clickAnalyticsMap,
            new JacksonRequestCallback<Sellers>(callback.getSourceFragment(), callback.getRequestPriority()) {
                public void onResponse(Sellers response, int statusCode, VolleyError error) {
                    callback(response, error, callback);
                }

                public JavaType getReturnType() {
                    final ObjectMapper mapper = JacksonRequest.getObjectMapper();
                    return mapper.getTypeFactory().constructType(Sellers.class);
                }
        }));
    }
}
