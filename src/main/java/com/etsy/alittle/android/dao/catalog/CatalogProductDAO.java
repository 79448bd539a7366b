/*
 * Creates or updates a full catalog product, then completes the returned product with the sizes
 * available for its categories. updateOrCreate builds the base class fields plus style, recipient,
 * event and sizes, and sends them. On reply, it chains a second request through its own
 * CategoriesDAO before the caller's callback runs. Calls finish in that order: save, then the
 * sizes lookup, then a single callback to the caller.
 */
package com.etsy.alittle.android.dao.catalog;

import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.etsy.alittle.android.entity.product.Sizes;
import com.etsy.alittle.android.entity.seller.CatalogProduct;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class CatalogProductDAO extends AbstractCatalogProductDAO {
    private static final String TAG = CatalogProductDAO.class.getSimpleName();
    /**
     * This DAO is used only to look up sizes after a save and is created once per instance.
     */
    private CategoriesDAO mCategoriesDAO;

    public CatalogProductDAO() {
        super();
        mCategoriesDAO = new CategoriesDAO();
    }

    @Override
    protected HttpParams createProductHttpParams(CategoriesProduct product, Status status) {
        HttpParams httpParams = super.createProductHttpParams(product, status);
        httpParams.add("style", product.getStyle());
        httpParams.add("recipient", product.getRecipient());
        httpParams.add("event", product.getEvent());

        // An absent or empty sizes list is sent as an explicit null rather than being left out.
        httpParams.add("sizes", product.getSizes() != null &&
                !product.getSizes().isEmpty() ? product.getSizes() : null);

        return httpParams;
    }

    public void updateOrCreate(final CategoriesProduct product, Status status,
            final DAOCallback<CatalogProduct> callback) {
        HttpParams httpParams = createProductHttpParams(product, status);
        // A product without an id is created with a POST to /seller/catalog, while a product with
        // id 7 is updated with a PUT to /seller/catalog/7.
        ApiRequest apiRequest = new ApiRequest<CatalogProduct>(
                (product.getId() == null) ? Request.Method.POST : Request.Method.PUT,
                (product.getId() == null) ? "/seller/catalog" : "/seller/catalog/" + String.valueOf(product.getId()),
                (HttpParams) null,
                httpParams,
                new JacksonRequestCallback<CatalogProduct>(
                        callback.getSourceFragment(),
                        callback.getRequestPriority()) {
                    @Override
                    public void onResponse(final CatalogProduct catalogProduct,
                                           int statusCode,
                                           final VolleyError volleyError) {
                        // Sizes can only be looked up from categories. A response without
                        // categories is reported to the caller as it is, without sizes.
                        if (catalogProduct != null &&
                                catalogProduct.getProduct() != null &&
                                catalogProduct.getProduct().getCategories() != null) {
                            // The save's VolleyError is not carried on to the sizes step, and null
                            // is passed in its place.
                            getSizes(catalogProduct, null, callback);
                        } else {
                            callback(catalogProduct, volleyError, callback);
                        }
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory()
                                .constructType(CatalogProduct.class);
                    }
                });

        executeRequest(apiRequest);
    }

    private void getSizes(final CatalogProduct product,
                          final VolleyError volleyError,
                          final DAOCallback<CatalogProduct> callback) {
        // The wrapping callback borrows the caller's fragment and priority, so the sizes request
        // runs under the same settings as the save.
        mCategoriesDAO.getSizes(product.getProduct().getCategories(), new DAOCallback<Sizes>() {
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
                // The sizes are stored on the inner product, and the whole CatalogProduct is then
                // returned to the caller.
                product.getProduct().setAvailableSizes(sizes.getSizes());
                callback(product, volleyError, callback);
            }

            @Override
            public void onAPIError(final ApiException apiException) {
                // An API error from the sizes lookup is copied onto the product, which is still
                // delivered with no VolleyError. The caller must therefore check the product's
                // error fields.
                product.setError(apiException.getError().getCode());
                product.setDetails(apiException.getDetails());
                product.setErrorMessage(apiException.getErrorMessage());
                callback(product, null, callback);
            }

            @Override
            public void onRequestError(final VolleyError volleyError) {
                // A transport failure in the sizes lookup discards the saved product and reports
                // only the error.
                callback(null, volleyError, callback);
            }
        });
    }
}
