/*
 * Loads one catalog product with a GET on /seller/catalog/<listingId>. When the product has
 * categories, a second request made by its own CategoriesDAO completes it with its available
 * sizes. The caller's callback runs once: after the sizes step when that step happens, otherwise
 * directly with the product and any error.
 */
package com.etsy.alittle.android.dao.catalog;

import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.etsy.alittle.android.entity.product.Sizes;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class CategoriesProductDAO extends AbstractCategoriesProductDAO {
    private static final String TAG = CategoriesProductDAO.class.getSimpleName();

    /**
     * Kept for the sizes lookup that follows the load of a product with categories.
     */
    private final CategoriesDAO mCategoriesDAO;

    public CategoriesProductDAO() {
        super();
        mCategoriesDAO = new CategoriesDAO();
    }

    /**
     * Gets a catalog product
     */
    public void getCatalogProduct(int listingId,
                                  final DAOCallback<CategoriesProduct> callback) {
        ApiRequest apiRequest = new ApiRequest<CategoriesProduct>(
                Request.Method.GET,
                "/seller/catalog/" + String.valueOf(listingId),
                (HttpParams) null,
                null,
                new JacksonRequestCallback<CategoriesProduct>(
                        callback.getSourceFragment(),
                        callback.getRequestPriority()) {
                    @Override
                    public void onResponse(final CategoriesProduct product,
                                           int statusCode,
                                           final VolleyError volleyError) {
                        // A product without categories cannot have its sizes looked up, so it is
                        // passed on as it came, together with any request error.
                        if (product != null &&
                                product.getCategories() != null) {
                            // null replaces any VolleyError from the load, because the load
                            // returned a product.
                            getSizes(product, null, callback);
                        } else {
                            callback(product, volleyError, callback);
                        }
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory()
                                .constructType(CategoriesProduct.class);
                    }
                });

        executeRequest(apiRequest);
    }

    private void getSizes(final CategoriesProduct product,
                          final VolleyError volleyError,
                          final DAOCallback<CategoriesProduct> callback) {
        // The wrapping callback borrows the caller's fragment and priority, so the sizes request
        // runs under the same settings as the load.
        mCategoriesDAO.getSizes(product.getCategories(), new DAOCallback<Sizes>() {
            @Override
            public Fragment getSourceFragment() {
                return callback.getSourceFragment();
            }

            @Override
            public Request.Priority getRequestPriority() {
                return callback.getRequestPriority();
            }

            @Override
            public void onResponse(final Sizes sizes) {
                // The sizes are set on the same product object that the load returned.
                product.setAvailableSizes(sizes.getSizes());
                callback(product, volleyError, callback);
            }

            @Override
            public void onAPIError(final ApiException apiException) {
                // An API error in the sizes step is recorded on the product itself and delivered
                // without a VolleyError. The product still carries the loaded data, just without
                // available sizes.
                product.setError(apiException.getError().getCode());
                product.setDetails(apiException.getDetails());
                product.setErrorMessage(apiException.getErrorMessage());
                callback(product, null, callback);
            }

            @Override
            public void onRequestError(final VolleyError volleyError) {
                // A transport failure here drops the loaded product, and the caller receives null
                // together with the error.
                callback(null, volleyError, callback);
            }
        });
    }
}
