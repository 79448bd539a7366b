/*
 * Loads a single product by listing id with a GET on /product/{id} and parses the body as Product.
 * The request carries the caller's fragment and priority. The parsed result or Volley error goes
 * to the inherited callback helper together with the caller's DAOCallback.
 */
package com.etsy.alittle.android.dao.product;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.fasterxml.jackson.databind.JavaType;

public class ProductDAO extends AbstractDAO<Product> {

    private static final String TAG = ProductDAO.class.getSimpleName();

    /**
     * The id is concatenated in decimal, so 42 gives /product/42. This request uses the ApiRequest
     * constructor that takes no parameter or body arguments.
     */
    public void get(int listingId, final DAOCallback<Product> callback) {
        executeRequest(
                new ApiRequest<Product>(
                        Request.Method.GET,
                        "/product/" + listingId,
                        new JacksonRequestCallback<Product>(callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Product.class);
                            }

                            @Override
                            public void onResponse(Product response, int statusCode, VolleyError error) {
                                callback(response, error, callback);
                            }
                        }));
    }

}
