/*
 * Runs a product search and enriches the hits before answering the caller. search writes page,
 * facet list and page size into the SearchDTO, logs an analytics event for queries that carry
 * filters, and posts the DTO to /search. When the result has hits and no error, a second request
 * through ProductsStatesDAO fetches states for those hit ids. On its answer each hit has its
 * promotional fields cleared when sales are off and its states set, and only then is the caller
 * called back. A failure at either step is reported through the caller's callback instead.
 */
package com.etsy.alittle.android.dao.search;

import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.product.ProductsStatesDAO;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.entity.algolia.Product;
import com.etsy.alittle.android.entity.algolia.Products;
import com.etsy.alittle.android.entity.product.ProductsStates;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.search.SearchRequest;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchDAO extends AbstractDAO<Products> {
    private static final String TAG = SearchDAO.class.getSimpleName();
    /**
     * Used by every search call on this instance to send the follow-up states request from inside
     * the search response handler.
     */
    private ProductsStatesDAO mProductStatesDAO = new ProductsStatesDAO();

    public void search(int page, SearchDTO search, final DAOCallback<Products> callback) {
        // These setters change the caller's own SearchDTO, so after the call it keeps this page,
        // the full facet list and the chosen page size.
        search.setPage(page);
        search.setFacets(Arrays.asList(Facets.getFacetTypes()));

        // A page size set by the caller is kept; only null falls back to the inherited default.
        if (search.getHitsPerPage() == null) {
            search.setHitsPerPage(super.hitsPerPage);
        }

        if (!StringUtil.isNullOrBlank(search.getQuery())) {
            // The text of an empty ArrayList, "[]", is the reference value: a null filter value
            // and one that prints as "[]" both count as no filters.
            String emptyStr = new ArrayList().toString();
            String numericFiltersStr = search.getNumericFilters() != null ? search.getNumericFilters().toString() : emptyStr;
            String facetFiltersStr = search.getFacetFilters() != null ? search.getFacetFilters().toString() : emptyStr;
            if (!numericFiltersStr.equals(emptyStr) || !facetFiltersStr.equals(emptyStr)) {
                // Sent only for a non-blank query with at least one filter. The label joins query,
                // numeric filters and facet filters with spaces, and the value is the sum of the
                // two filter counts.
                AnalyticsService.sendEvent(AnalyticsService.Category.SEARCH, "query_with_filters", AnalyticsService.Gesture.NONE, search.getQuery() + " " + numericFiltersStr + " " + facetFiltersStr, (search.getNumericFiltersCount() + search.getFacetFiltersCount()));
            }
        }

        executeRequest(
                new SearchRequest<Products>(
                        Request.Method.POST,
                        "/search",
                        search,
                        null,
                        new JacksonRequestCallback<Products>(callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Products.class);
                            }

                            @Override
                            public void onResponse(final Products response, int statusCode, final VolleyError error) {
                                // A response with an error field counts as failed and is passed
                                // on as is; a Volley error is passed on with a null response.
                                if (error == null && response.getError() == null) {
                                    // Object ids are turned into strings to match the
                                    // ProductsStatesDAO parameter type.
                                    final List<String> productIds = new ArrayList<>();
                                    if (response.getHits() != null && !response.getHits().isEmpty()) {
                                        for (Product product : response.getHits()) {
                                            productIds.add(String.valueOf(product.getObjectID()));
                                        }
                                        // The states request carries the caller's fragment and
                                        // priority, and the caller hears nothing until this second
                                        // request answers.
                                        mProductStatesDAO.get(productIds, new DAOCallback<ProductsStates>() {
                                            @Override
                                            public Fragment getSourceFragment() {
                                                return callback.getSourceFragment();
                                            }

                                            @Override
                                            public Request.Priority getRequestPriority() {
                                                return callback.getRequestPriority();
                                            }

                                            @Override
                                            public void onResponse(ProductsStates resp) {
                                                // Read once per states answer; missing metadata
                                                // counts as sales off.
                                                boolean salesOn = AppInstance.getMetadata() != null && AppInstance.getMetadata().isSales();
                                                for (Product p : response.getHits()) {
                                                    // With sales off, promo and promotional price are
                                                    // zeroed on every hit before the caller sees them.
                                                    if (!salesOn) {
                                                        p.setPromo(0);
                                                        p.setPromotionalPrice(0f);
                                                    }
                                                    // Each hit's states are looked up by its object id.
                                                    // When the states result is null or empty, the hits
                                                    // keep whatever states they already had.
                                                    if (resp.getStates() != null && !resp.getStates().isEmpty()) {
                                                        p.setStates(resp.getStates().get(p.getObjectID()));
                                                    }
                                                }
                                                // The original search response is passed on, now
                                                // carrying the merged fields; error is null on this
                                                // path.
                                                callback(response, error, callback);
                                            }

                                            @Override
                                            public void onAPIError(ApiException e) {
                                                // A states API failure is reported as a new Products
                                                // that holds only the error code, details and
                                                // message, so the search hits are not delivered.
                                                Products products = new Products();
                                                products.setError(e.getError().getCode());
                                                products.setDetails(e.getDetails());
                                                products.setErrorMessage(e.getErrorMessage());
                                                callback(products, null, callback);
                                            }

                                            @Override
                                            public void onRequestError(VolleyError err) {
                                                // A transport failure of the states request is
                                                // reported with a null response, the same way as a
                                                // failed search.
                                                callback(null, err, callback);
                                            }
                                        });
                                    } else {
                                        // No hits means no states request; the response goes
                                        // straight to the caller.
                                        callback(response, error, callback);
                                    }
                                } else {
                                    callback(error == null ? response : null, error, callback);
                                }
                            }

                        }
                )
        );
    }

}
