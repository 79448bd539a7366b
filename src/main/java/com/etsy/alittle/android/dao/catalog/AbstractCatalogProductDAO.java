/*
 * Sends catalog product changes to the /seller/catalog endpoint for subclasses to build on.
 * updateQuantity sends a PUT that carries only available_quantity, then hands the decoded
 * CatalogProduct or the Volley error to the inherited callback helper. createProductHttpParams
 * turns a CategoriesProduct and a Status into the form fields for a full create or update.
 * Subclasses extend that method with their own fields and send the request themselves.
 */
package com.etsy.alittle.android.dao.catalog;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.entity.seller.CatalogProduct;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.List;

/**
 * A partially built DAO for updating catalog data
 */
public abstract class AbstractCatalogProductDAO extends AbstractDAO<CatalogProduct> {
    private static final String TAG = AbstractCatalogProductDAO.class.getSimpleName();

    /**
     * Only the ordinal of this enum reaches the server, as the online field: OFFLINE sends 0 and
     * ONLINE sends 1, while UNCHANGED sends nothing. Reordering these constants therefore changes
     * the values the server receives.
     */
    public enum Status {
        OFFLINE,
        ONLINE,
        UNCHANGED
    }

    public AbstractCatalogProductDAO() {
        super();
    }

    /**
     * Updates a quantity for a product
     */
    public void updateQuantity(int listingId,
                               int quantity,
                               final DAOCallback<CatalogProduct> callback) {

        HttpParams httpParams = new HttpParams();
        httpParams.add("available_quantity", quantity);


        // The listing id is appended to the path, so listing 42 becomes a PUT to
        // /seller/catalog/42. The reply is decoded as the type that getReturnType gives.
        ApiRequest apiRequest = new ApiRequest<CatalogProduct>(Request.Method.PUT,
                "/seller/catalog/" + String.valueOf(listingId),
                (HttpParams) null,
                httpParams,

                new JacksonRequestCallback<CatalogProduct>(
                        callback.getSourceFragment(),
                        callback.getRequestPriority()) {
                    @Override
                    public void onResponse(final CatalogProduct catalogProduct,
                                           int statusCode,
                                           final VolleyError volleyError) {
                        callback(catalogProduct, volleyError, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory()
                                .constructType(CatalogProduct.class);
                    }
                });

        executeRequest(apiRequest);
    }

    protected HttpParams createProductHttpParams(CategoriesProduct product, Status status) {
        HttpParams httpParams = new HttpParams();
        httpParams.add("title", product.getTitle());
        httpParams.add("subtitle", product.getSubtitle());
        httpParams.add("description", product.getDescription());
        httpParams.add("categories", product.getCategories());

        // An absent or empty materials list is still sent, as an explicit null value rather than
        // being left out, and colors below follow the same rule.
        if (product.getMaterials() != null && !product.getMaterials().isEmpty()) {
            httpParams.add("materials", product.getMaterials());
        } else {
            httpParams.add("materials", (String) null);
        }

        if (product.getColors() != null && !product.getColors().isEmpty()) {
            httpParams.add("colors", product.getColors());
        } else {
            httpParams.add("colors", (String) null);
        }

        // Quantity, shipping delay and shipping profile are left out when they are null. Both
        // prices are left out when they equal -1, so these fields are sent only when set.
        if (product.getQuantityAvailable() != null) {
            httpParams.add("available_quantity", product.getQuantityAvailable());
        }
        if (product.getPrice() != -1) {
            httpParams.add("price", product.getPrice());
        }
        if (product.getDiscountPrice() != -1) {
            httpParams.add("discount_price", product.getDiscountPrice());
        }

        if (product.getDelay() != null) {
            httpParams.add("shipping_delay", product.getDelay());
        }
        if (product.getShippingFeeProfile() != null) {
            httpParams.add("shipping_fee_profile", product.getShippingFeeProfile().getId());
        }

        // Only pictures that have variances, are marked old and are not local are kept, and their
        // ids are sent as strings. For example, a product with three pictures, of which one is old
        // and remote, sends picture_ids with that one id.
        List<String> ids = new ArrayList<>();
        if (product.getPictures() != null) {
            for (final ProductStates.Picture p : product.getPictures()) {
                if(p.getVariances() != null && p.isOld() && !p.isLocal()) {
                    ids.add(String.valueOf(p.getId()));
                }
            }
        }
        // With no kept ids, the literal string "null" is sent as picture_ids, unlike the null
        // values used for materials and colors above.
        if (ids.isEmpty()) {
            httpParams.add("picture_ids", "null");
        } else {
            httpParams.add("picture_ids", ids);
        }
        // UNCHANGED leaves the online field out entirely, so the request carries no online state.
        if (status != Status.UNCHANGED) {
            httpParams.add("online", status.ordinal());
        }
        return httpParams;
    }
}
