/*
 * Fetches one page of the seller's catalog with a GET on /seller/catalog and decodes the reply as
 * a Catalog. The single-state overload wraps its state in a one-element list and passes no sort,
 * category or search. The full method adds each filter to the parameters only when it is given.
 */
package com.etsy.alittle.android.dao.catalog;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.seller.Catalog;
import com.etsy.alittle.android.entity.seller.Category;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.Collections;
import java.util.List;

/**
 * The DAO for communicating the user's catalog items
 */
public class CatalogDAO extends AbstractDAO<Catalog> {
    private static final String TAG = CatalogDAO.class.getSimpleName();

    public CatalogDAO() {
        super();
        // Each page request asks for 10 results, which are sent as resultsByPage.
        hitsPerPage = 10;
    }

    public void get(int page,
                    String state,
                    final DAOCallback<Catalog> callback) {
        get(page, Collections.singletonList(state), null, null, null, callback);
    }

    /**
     * Gets data from the catalog endpoint
     */
    public void get(int page,
                    List<String> states,
                    Catalog.SortSetting sortSetting,
                    Category category,
                    String search,
                    final DAOCallback<Catalog> callback) {

        HttpParams httpParams = new HttpParams();
        httpParams.add("page", String.valueOf(page));
        httpParams.add("resultsByPage", hitsPerPage);
        // A list whose first entry is null counts as no filter, which is what the single-state
        // overload produces for a null state. Otherwise the whole list is sent as states.
        if (states != null && !states.isEmpty() && states.get(0) != null) {
            httpParams.add("states", states);
        }
        // The sort name and the sort order are sent together or not at all.
        if (sortSetting != null) {
            httpParams.add("sort", sortSetting.getName());
            httpParams.add("sort_order", sortSetting.getOrder());
        }
        // A category may contribute its id, its type, both or neither, because each is checked for
        // null separately.
        if (category != null) {
            if (category.getId() != null) {
                httpParams.add("category", category.getId());
            }
            if (category.getType() != null) {
                httpParams.add("category_type", category.getType());
            }
        }
        if (search != null) {
            httpParams.add("search", search);
        }

        ApiRequest apiRequest = new ApiRequest<Catalog>(Request.Method.GET,
                "/seller/catalog",
                (HttpParams) null,
                httpParams,
                new JacksonRequestCallback<Catalog>(
                        callback.getSourceFragment(),
                        callback.getRequestPriority()) {
                    @Override
                    public void onResponse(final Catalog catalog,
                                           int statusCode,
                                           final VolleyError volleyError) {
                        callback(catalog, volleyError, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory()
                                .constructType(Catalog.class);
                    }
                });

        executeRequest(apiRequest);
    }
}
