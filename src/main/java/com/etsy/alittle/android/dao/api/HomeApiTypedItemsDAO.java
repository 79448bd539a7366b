/*
 * Builds a paged request for typed items from a server-given absolute URL, using 50 results per
 * page. The optional feature name is also passed along as an on/off flag. The URL is broken into a
 * path with scheme and host removed, plus query pairs copied into HttpParams. The method name is
 * mapped to a Volley constant. The response is decoded into TypedItems and sent to the caller's
 * callback.
 */
package com.etsy.alittle.android.dao.api;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class HomeApiTypedItemsDAO extends AbstractHomeApiDAO<Widget.Template.AdditionalContent.TypedItems> {
    private static final String TAG = HomeApiTypedItemsDAO.class.getSimpleName();


    public HomeApiTypedItemsDAO() {
        // This overrides the inherited page size, so every request from this DAO asks for 50
        // results.
        this.hitsPerPage = 50;
    }

    /**
     * Delegates with a null feature, which the longer overload sends as "off".
     */
    public void get(final String httpMethod,
                    final String absoluteUrl,
                    final HashMap<String, String> clickAnalyticsMap,
                    final int page,
                    final DAOCallback<Widget.Template.AdditionalContent.TypedItems> callback) {
        get(null, httpMethod, absoluteUrl, clickAnalyticsMap, page, callback);
    }

    public void get(final String feature,
                    final String httpMethod,
                    final String absoluteUrl,
                    final HashMap<String, String> clickAnalyticsMap,
                    final int page,
                    final DAOCallback<Widget.Template.AdditionalContent.TypedItems> callback) {
        final HttpParams params = new HttpParams();
        final String basePath = (absoluteUrl.contains("?")) ? absoluteUrl.substring(0, absoluteUrl.indexOf("?")) : absoluteUrl;
        // Strip scheme and host, keeping only the path
        final String relativeUrl = basePath.replaceFirst("\\b(https?)://[a-zA-Z-.0-9]*/", "/");
        final String[] routeParams = (absoluteUrl.contains("?")) ?
                absoluteUrl.substring(absoluteUrl.indexOf("?") + 1).split("&") :
                new String[0];

        // The paging values go in before the copied query pairs.
        params.add("resultsPerPage", hitsPerPage);
        params.add("page", page);
        // A null or blank feature is sent with value "off", and any other feature with "on".
        params.addFeature(feature, (StringUtil.isNullOrBlank(feature)) ? "off" : "on");

        int method;
        switch (httpMethod) {
            case "GET": method = Request.Method.GET;  break;
            case "POST": method = Request.Method.POST; break;
            case "PUT": method = Request.Method.PUT; break;
            case "PATCH": method = Request.Method.PATCH; break;
            case "DELETE": method = Request.Method.DELETE; break;
            default: method = -1; break;
        }

        // Each pair is split on "=". "color=red" adds color -> red, and a bare "new" adds new ->
        // "". A lone "=" yields no parts and is skipped.
        for (final String param : routeParams) {
            final String[] kv = param.split("=");

            if (kv.length > 0) {
                params.add(kv[0], (kv.length > 1) ? kv[1] : "");
            }
        }

        // The path comes from the previous steps without a host, for example /items from a URL
        // whose path is /items. The click analytics map is passed through unchanged.
        executeRequest(new ApiRequest<Widget.Template.AdditionalContent.TypedItems>(method, relativeUrl, null, params, clickAnalyticsMap,
            new JacksonRequestCallback<Widget.Template.AdditionalContent.TypedItems>(callback.getSourceFragment(), callback.getRequestPriority()) {
                public void onResponse(Widget.Template.AdditionalContent.TypedItems response, int statusCode, VolleyError error) {
                    callback(response, error, callback);
                }

                public JavaType getReturnType() {
                    final ObjectMapper mapper = JacksonRequest.getObjectMapper();
                    return mapper.getTypeFactory().constructType(Widget.Template.AdditionalContent.TypedItems.class);
                }
            }));
    }
}
