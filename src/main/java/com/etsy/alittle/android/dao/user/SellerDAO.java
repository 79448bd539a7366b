/*
 * Loads one seller by id with a GET and no params, parsing the reply into a User and passing it,
 * with any VolleyError, to the inherited callback helper.
 */
package com.etsy.alittle.android.dao.user;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.fasterxml.jackson.databind.JavaType;

public class SellerDAO extends AbstractDAO<User> {


	private final static String TAG = SellerDAO.class.getSimpleName();

	/**
	 * The id is appended to the path as given, and the constructor without params is used.
	 */
	public void get(final int id, final DAOCallback<User> callback) {
		executeRequest(new ApiRequest<User>(Method.GET,
				"/seller/" + id,
				new JacksonRequestCallback<User>(callback.getSourceFragment(), callback.getRequestPriority()) {
					@Override
                    public void onResponse(User response, int responseCode, VolleyError error) {
                        callback(response, error, callback);
					}
					
					@Override
					public JavaType getReturnType() {
						return JacksonRequest.getObjectMapper().getTypeFactory().constructType(User.class);
					}
				} 
		));
	}
	
}
