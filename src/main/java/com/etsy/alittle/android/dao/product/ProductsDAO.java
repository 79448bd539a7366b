/*
 * Fetches one page of the signed-in user's favourite products. getFavorites reads the current user
 * id from AccountService. Only when there is one does it send a GET on that user's favorites path
 * with page and page-size parameters. The body is parsed as Products and handed, with any error,
 * to the inherited callback helper.
 */
package com.etsy.alittle.android.dao.product;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class ProductsDAO extends AbstractDAO<Products> {

    public void getFavorites(int page, final DAOCallback<Products> callback) {

        Integer userId = AccountService.getCurrentUserId();
        // With no signed-in user nothing is sent and the callback is never invoked, so a caller
        // waiting on it gets no answer at all.
        if (userId != null) {

            HttpParams getParams = new HttpParams();
            // The page is added as a string while the fixed page size of 15 is added as a number,
            // under the key resultsByPage.
            getParams.add("page", String.valueOf(page));
            getParams.add("resultsByPage", 15);

            executeRequest(
            new ApiRequest<Products>(
                        Request.Method.GET,
                        "/user/" + userId + "/favorites/products",
                        null,
                        getParams,
                        new JacksonRequestCallback<Products>(callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Products.class);
                            }

                            @Override
                            public void onResponse(Products response, int statusCode, VolleyError error) {
                                callback(response, error, callback);
                            }

                        }
                )
        );

        }
    }

}
