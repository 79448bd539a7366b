/*
 * Fetches recommended products for a set of category ids. getFavorites packs the ids into a
 * parameter set, builds a GET request on the category-products path and hands it to the inherited
 * executeRequest. The anonymous Jackson callback tells the parser to read the body as Products. It
 * then forwards the parsed value and any Volley error to the inherited callback helper, together
 * with the caller's DAOCallback, whose fragment and priority are copied onto the request.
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
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.List;

public class CategoryProductsDAO extends AbstractDAO<Products> {

    public void getFavorites(List<Integer> categoryIds, final DAOCallback<Products> callback) {

        // Named postParams but sent with a GET; it fills the same argument slot that
        // ProductsStatesDAO uses for query parameters. The whole id list goes under the single key
        // categories, and how a list is written out is left to HttpParams.
        HttpParams postParams = new HttpParams();
        postParams.add("categories", categoryIds);

        executeRequest(
                new ApiRequest<Products>(
                        Request.Method.GET,
                        "/recommendations/category-products",
                        null,
                        postParams,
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
