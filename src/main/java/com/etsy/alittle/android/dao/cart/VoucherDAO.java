/*
 * Applies a discount voucher code by posting it to the cart's discount-vouchers endpoint and
 * returns the parsed Voucher to the caller's DAOCallback. It is the adding counterpart of
 * CartDAO.removeVoucher, but it does not touch the cart product counter.
 */
package com.etsy.alittle.android.dao.cart;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cart.Voucher;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class VoucherDAO extends AbstractDAO<Voucher> {

    public void addVoucher(String code, final DAOCallback<Voucher> callback) {

        HttpParams params = new HttpParams();
        params.add("code", code);

        executeRequest(new ApiRequest<Voucher>(Method.POST, "/cart/container/discount-vouchers", null, params,
                new JacksonRequestCallback<Voucher>(callback.getSourceFragment(), callback.getRequestPriority()) {

            @Override
            public void onResponse(Voucher response, int httpStatus, VolleyError error) {
                // The response and error are forwarded unchanged, and no app state is updated.
                callback(response, error, callback);
            }

            @Override
            public JavaType getReturnType() {
                // Parses the body as a single Voucher rather than as Carts.
                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Voucher.class);
            }

        }));
    }
}
