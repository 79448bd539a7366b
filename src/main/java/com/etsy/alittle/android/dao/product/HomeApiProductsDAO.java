/*
 * Replays a request given as an HTTP method name and a full URL, and parses the answer as a page
 * of Products. get strips scheme and host from the URL so only the path is kept. It turns the
 * query string into parameters that follow fixed paging parameters, and maps the method name to a
 * Volley constant. Everything, including the caller's headers, then goes to executeRequest, and
 * the parsed result or error is passed to the inherited callback helper with the caller's
 * DAOCallback.
 */
package com.etsy.alittle.android.dao.product;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.api.AbstractHomeApiDAO;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.HashMap;

public class HomeApiProductsDAO extends AbstractHomeApiDAO<Products> {

    private static final String TAG = HomeApiProductsDAO.class.getSimpleName();

    public HomeApiProductsDAO() {
        // Overrides the page size inherited from AbstractHomeApiDAO; it is sent as resultsPerPage
        // on every call.
        hitsPerPage = 50;
    }

    public void get(String method, String url, final HashMap<String, String> headers, int page, final DAOCallback<Products> callback) {
        String path;
        HttpParams getParams = new HttpParams();
        String simpleUrl = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
        path = simpleUrl.replaceFirst("\\b(https?)://[a-zA-Z-.0-9]*/", "/");
        // For ...?x=1&y this gives [x=1, y]; with no '?' it is an empty array and the loop below
        // adds nothing.
        String[] params = url.contains("?") ? url.substring(url.indexOf("?") + 1).split("&") : new String[0];
        int meth;

        // Paging parameters are added first, then the ones taken from the URL.
        getParams.add("resultsPerPage", hitsPerPage);
        getParams.add("page", page);

        switch (method) {
            case "POST":
                meth = Request.Method.POST;
                break;
            case "PUT":
                meth = Request.Method.PUT;
                break;
            case "PATCH":
                meth = Request.Method.PATCH;
                break;
            case "DELETE":
                meth = Request.Method.DELETE;
                break;
            case "GET":
                meth = Request.Method.GET;
                break;
            // Any other name, including lowercase "get", leaves -1, which is handed to the request
            // unchanged.
            default:
                meth = -1;

        }

        for (String param : params) {
            // split drops trailing empty strings, so both "y" and "y=" give one element and are
            // added with an empty value. "a=b=c" keeps only b, and a bare "=" gives an empty array
            // and is skipped. Values are added exactly as they appear in the URL, without
            // decoding.
            String [] eq = param.split("=");
            if (eq.length > 0) {
                getParams.add(eq[0], eq.length > 1 ? eq[1] : "");
            }
        }

        executeRequest(
                new ApiRequest<>(
                        meth,
                        path,
                        null,
                        getParams,
                        headers,
                        new JacksonRequestCallback<Products>(callback.getSourceFragment(),
                                callback.getRequestPriority()) {
                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().getTypeFactory()
                                        .constructType(Products.class);
                            }

                            @Override
                            public void onResponse(Products response, int statusCode, VolleyError error) {
                                callback(response, error, callback);
                            }
                        }));
    }

}
