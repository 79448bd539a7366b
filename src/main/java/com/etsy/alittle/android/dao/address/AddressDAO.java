/*
 * Creates and edits the account's postal addresses through the API. Each method copies the Address
 * fields into form parameters and sends them. It then hands the parsed Address reply, plus any
 * Volley error, to AbstractDAO.callback, which picks the matching DAOCallback method.
 */
package com.etsy.alittle.android.dao.address;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class AddressDAO extends AbstractDAO<Address> {

    /**
     * POSTs a new address. Company name and phone are sent only when non-null and non-empty; the
     * other six fields are always sent.
     */
    public void add(final Address address, final DAOCallback<Address> callback) {
        // build params
        HttpParams params = new HttpParams();
        params.add("firstname", address.getFirstname());
        params.add("lastname", address.getLastname());
        params.add("address", address.getAddress());
        params.add("zipCode", address.getZipCode());
        params.add("city", address.getCity());
        params.add("country", address.getCountry());

        if (address.getCompanyName() != null && !address.getCompanyName().isEmpty())
            params.add("companyName", address.getCompanyName());
        if (address.getPhone() != null && !address.getPhone().isEmpty())
            params.add("phone", address.getPhone());

        // build request
        ApiRequest<Address> request = new ApiRequest<>(
                Request.Method.POST,
                "/account/addresses",
                (HttpParams) null,
                params,
                new JacksonRequestCallback<Address>(callback.getSourceFragment(), callback.getRequestPriority()) {
                    @Override
                    public void onResponse(Address response, int statusCode, VolleyError error) {
                        callback(response, error, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        // Tells Jackson to map the response body to a single Address.
                        return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Address.class);
                    }
                }
        );

        // run request
        executeRequest(request);
    }

    /**
     * PUTs to the address's own path, built from its id. Unlike add, it always includes company
     * name and phone, even when they are null or empty.
     */
    public void update(final Address address, final DAOCallback<Address> callback) {
        // build params
        HttpParams params = new HttpParams();
        params.add("firstname", address.getFirstname());
        params.add("lastname", address.getLastname());
        params.add("address", address.getAddress());
        params.add("zipCode", address.getZipCode());
        params.add("city", address.getCity());
        params.add("country", address.getCountry());
        params.add("companyName", address.getCompanyName());
        params.add("phone", address.getPhone());

        // build request
        ApiRequest<Address> request = new ApiRequest<>(
                Request.Method.PUT,
                "/account/address/" + String.valueOf(address.getId()),
                (HttpParams) null,
                params,
                new JacksonRequestCallback<Address>(callback.getSourceFragment(), callback.getRequestPriority()) {
                    @Override
                    public void onResponse(Address response, int statusCode, VolleyError error) {
                        callback(response, error, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Address.class);
                    }
                }
        );

        // run request
        executeRequest(request);
    }
}
