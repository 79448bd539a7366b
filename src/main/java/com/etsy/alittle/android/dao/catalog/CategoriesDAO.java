/*
 * Looks up the sizes available for a list of categories with one GET on /categoriesSizes. It
 * decodes the reply as Sizes and hands it, or the error, to the inherited callback helper.
 */
package com.etsy.alittle.android.dao.catalog;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.Sizes;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.List;

public class CategoriesDAO extends AbstractDAO<Sizes> {
    private static final String TAG = CategoriesDAO.class.getSimpleName();

    public void getSizes(List<String> categories,
                         final DAOCallback<Sizes> callback) {
        HttpParams httpParams = new HttpParams();
        // Categories are sent as numbered fields starting at 1, so ["a", "b"] becomes catN1=a and
        // catN2=b, and the position in the list sets the number. A null list sends no category
        // fields at all.
        if (categories != null) {
            for (int i = 0; i < categories.size(); ++i) {
                httpParams.add("catN" + (i + 1), categories.get(i));
            }
        }
        ApiRequest apiRequest = new ApiRequest<Sizes>(
                Request.Method.GET,
                "/categoriesSizes",
                (HttpParams) null,
                httpParams,
                new JacksonRequestCallback<Sizes>(
                        callback.getSourceFragment(),
                        callback.getRequestPriority()) {
                    @Override
                    public void onResponse(final Sizes sizes,
                                           int statusCode,
                                           final VolleyError volleyError) {
                        callback(sizes, volleyError, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory()
                                .constructType(Sizes.class);
                    }
                });

        executeRequest(apiRequest);
    }
}
