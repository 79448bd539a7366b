/*
 * Fetches the checkout summary for an order container and passes the parsed Summary to the
 * caller's DAOCallback. The single method sends orderContainerId as a GET parameter and parses the
 * body as a Summary. On any non-null response, it sets the app's cart product counter to zero
 * before calling back.
 */
package com.etsy.alittle.android.dao.cart;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cart.Summary;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class SummaryDAO extends AbstractDAO<Summary> {

    private static final String TAG = SummaryDAO.class.getSimpleName();

    public void summary(String orderContainerId, final DAOCallback<Summary> callback) {

        HttpParams params = new HttpParams();
        params.add("orderContainerId", orderContainerId);

        executeRequest(new ApiRequest<Summary>(Method.GET, "/cart/container/checkout/summary", null, params,
                new JacksonRequestCallback<Summary>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Summary response, int httpStatus, VolleyError error) {
                // The counter is set directly here and, unlike CartDAO.updateCartCounter, no
                // counters broadcast is sent.
                if (response != null) {
                    //Summary received, reset cart counter
                    AppInstance.getCounters().setCartProducts(0);
                }
                callback(response, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                // Parses the response body as one Summary object.
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Summary.class);
            }

        }));
    }
}
