/*
 * Fetches, adds and removes the current user's liked categories on the /categories/likes path,
 * using GET, POST and DELETE respectively. Each method builds an ApiRequest whose anonymous
 * JacksonRequestCallback takes the source fragment and priority from the caller's DAOCallback.
 * That callback has the body parsed as CategoryItems and forwards the result and any VolleyError
 * to the inherited callback helper. The methods return void, so results reach the caller only
 * through the DAOCallback.
 */
package com.etsy.alittle.android.dao.category;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.List;

/**
 * Category data access object, responsible for coordinating the retrieval of category information from the server.
 */
public class CategoryDAO extends AbstractDAO<Widget.Template.AdditionalContent.CategoryItems> {
    private static final String TAG = CategoryDAO.class.getSimpleName();

    public CategoryDAO() {
        super();
    }

    /**
     * Returns the current user's favorite liked categories
     * @param callback The callback for this request.
     */
    public void get(final DAOCallback<Widget.Template.AdditionalContent.CategoryItems> callback) {
        // Both HttpParams slots are null, so this GET carries no parameters. The cast on the first
        // null picks the ApiRequest constructor overload that takes HttpParams in that position.
        final ApiRequest<Widget.Template.AdditionalContent.CategoryItems> request =
                new ApiRequest<Widget.Template.AdditionalContent.CategoryItems>(
                        Request.Method.GET,
                        "/categories/likes",
                        (HttpParams) null,
                        null,
                        new JacksonRequestCallback<Widget.Template.AdditionalContent.CategoryItems>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            // Receives the parsed response and any VolleyError and passes both on
                            // unchanged. Qualifying with CategoryDAO.this makes the call reach the
                            // DAO's inherited callback method rather than any same-named member of
                            // the anonymous class.
                            @Override
                            public void onResponse(Widget.Template.AdditionalContent.CategoryItems response,
                                                   int statusCode, VolleyError error) {
                                CategoryDAO.this.callback(response, error, callback);
                            }

                            // Gives JacksonRequest the target type for parsing the body, built
                            // from the shared ObjectMapper's type factory. It names the same class
                            // as the request's type parameter, so the parsed object matches
                            // onResponse's parameter type.
                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Widget.Template.AdditionalContent.CategoryItems.class);
                            }
                        });
        // Nothing is sent until this call, and the method gives the caller nothing back directly.
        executeRequest(request);
    }

    /**
     * Add a list of favorite liked categories
     * @param callback The callback for this request.
     */
    public void add(List<Integer> categoryIds, final DAOCallback<Widget.Template.AdditionalContent.CategoryItems> callback) {
        // The whole id list is stored under the single key categories. Nothing checks the list, so
        // an empty list still produces a request.
        final HttpParams params = new HttpParams();
        params.add("categories", categoryIds);
        final ApiRequest<Widget.Template.AdditionalContent.CategoryItems> request =
                new ApiRequest<Widget.Template.AdditionalContent.CategoryItems>(
                        Request.Method.POST,
                        "/categories/likes",
                        (HttpParams) null,
                        params,
                        new JacksonRequestCallback<Widget.Template.AdditionalContent.CategoryItems>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            // Handles the POST response exactly as get does, with no extra
                            // processing of the updated likes.
                            @Override
                            public void onResponse(Widget.Template.AdditionalContent.CategoryItems response,
                                                   int statusCode, VolleyError error) {
                                CategoryDAO.this.callback(response, error, callback);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Widget.Template.AdditionalContent.CategoryItems.class);
                            }
                        });
        executeRequest(request);
    }

    /**
     * Removes a list of liked categories
     * @param callback The callback for this request.
     */
    public void remove(List<Integer> categoryIds, final DAOCallback<Widget.Template.AdditionalContent.CategoryItems> callback) {
        // Mirrors add with DELETE instead of POST: same path, same categories key, and the
        // response is again parsed as CategoryItems.
        final HttpParams params = new HttpParams();
        params.add("categories", categoryIds);
        final ApiRequest<Widget.Template.AdditionalContent.CategoryItems> request =
                new ApiRequest<Widget.Template.AdditionalContent.CategoryItems>(
                        Request.Method.DELETE,
                        "/categories/likes",
                        (HttpParams) null,
                        params,
                        new JacksonRequestCallback<Widget.Template.AdditionalContent.CategoryItems>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public void onResponse(Widget.Template.AdditionalContent.CategoryItems response,
                                                   int statusCode, VolleyError error) {
                                CategoryDAO.this.callback(response, error, callback);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Widget.Template.AdditionalContent.CategoryItems.class);
                            }
                        });
        executeRequest(request);
    }
}
