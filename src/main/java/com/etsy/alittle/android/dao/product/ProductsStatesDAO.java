/*
 * Looks up states for a list of product ids in one GET on /products/states, with the whole list
 * sent under the productIds key. The body is parsed as ProductsStates. It is then passed, together
 * with any Volley error, to the inherited callback helper with the caller's DAOCallback. SearchDAO
 * calls it to attach states to search hits.
 */
package com.etsy.alittle.android.dao.product;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.ProductsStates;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.List;

public class ProductsStatesDAO extends AbstractDAO<ProductsStates> {

    public void get(List<String> productIdsList, final DAOCallback<ProductsStates> callback) {
        HttpParams getParams = new HttpParams();
        // Ids are strings here; SearchDAO builds them from each hit's object id with
        // String.valueOf.
        getParams.add("productIds", productIdsList);

        executeRequest(
                new ApiRequest<ProductsStates>(
                        Request.Method.GET,
                        "/products/states",
                        null,
                        getParams,
                        new JacksonRequestCallback<ProductsStates>(callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(ProductsStates.class);
                            }

                            @Override
                            public void onResponse(ProductsStates response, int statusCode, VolleyError error) {
                                callback(response, error, callback);
                            }
                        }));

    }
}
