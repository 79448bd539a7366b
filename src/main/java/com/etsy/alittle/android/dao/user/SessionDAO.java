/*
 * Registers a new account and then logs in with the same credentials, so the caller gets one
 * Session holding both the registration reply and the login result. The register reply is parsed
 * as a Session. On success AccountService.login runs, and its outcome is written into that Session
 * before the inherited callback helper is called once.
 */
package com.etsy.alittle.android.dao.user;

import android.support.v4.app.Fragment;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.Session;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class SessionDAO extends AbstractDAO<Session> {


	public final static String TAG = SessionDAO.class.getSimpleName();
	
	public void register(final String email, final String username, final String password, final DAOCallback<Session> callback) {
		HttpParams httpPostParams = new HttpParams();
		httpPostParams.add("email", email);
		httpPostParams.add("username", username);
		httpPostParams.add("password", password);
		
		executeRequest(new ApiRequest<Session>(Method.POST,
				"/users",
				httpPostParams,
				null,
				new JacksonRequestCallback<Session>(callback.getSourceFragment(), callback.getRequestPriority()) {
					@Override
                    public void onResponse(final Session response, int responseCode, VolleyError error) {

						// Any failure at registration is passed on as is and login is not tried. A
						// null or error-bearing Session then reaches the caller, together with the
						// VolleyError if there is one.
						if (error != null || response == null || response.getError() != null) {
							callback(response, error, callback);
							return;
						}

						// Registration succeeded: log in to obtain the session token and user
						AccountService.login(username, password, new DAOCallback<User>() {
							// The login callback reports against the same source fragment as the
							// register call; the captured final username and password are reused,
							// so the caller supplies nothing more.
							@Override
							public Fragment getSourceFragment() {
								return callback.getSourceFragment();
							}

							@Override
							public void onResponse(User user) {
                                // The token is read from AccountService after login rather than
                                // from the login reply, which carries only the User.
                                response.setToken(AccountService.getCurrentSessionToken());
                                response.setUser(user);
                                SessionDAO.this.callback(response, null, callback);
							}

                            @Override
                            public void onAPIError(ApiException<User> e) {
                                // A login rejected by the API is reported with a null VolleyError
                                // and its error code set on the Session. The caller therefore sees
                                // an API error even though registration itself succeeded.
                                response.setError(e.getError().getCode());
                                SessionDAO.this.callback(response, null, callback);
                            }

                            @Override
                            public void onRequestError(VolleyError error){
                                // A request failure at login passes the login's VolleyError on,
                                // together with the Session from registration.
                                SessionDAO.this.callback(response, error, callback);
                            }
						});
					}

					@Override
					public JavaType getReturnType() {
						return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Session.class);
					}
				}
		));
	}

}
