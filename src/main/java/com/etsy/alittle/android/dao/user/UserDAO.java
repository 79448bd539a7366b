/*
 * Reads and changes the logged-in user's account: profile fields, avatar upload, account fetch and
 * password recovery. When the reply is good, the profile, avatar and account calls also refresh
 * the user or session kept in AccountService, so later reads there see the new User.
 * recoverPassword only passes its reply on. Each call ends in the inherited callback helper with
 * the parsed User and any VolleyError.
 */
package com.etsy.alittle.android.dao.user;

import android.app.Activity;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.Session;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.request.api.MultiPartApiRequest;
import com.etsy.alittle.android.request.gcm.GcmRegistration;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class UserDAO extends AbstractDAO<User> {

	/**
	 * The three fields go in the fourth argument of the six-argument ApiRequest, and the third and
	 * fifth are null.
	 */
	public void updateProfile(final String birthdate, final String firstname, final String lastname, final DAOCallback<User> callback){
		HttpParams httpPostParams = new HttpParams();
		httpPostParams.add("birthdate", birthdate);
		httpPostParams.add("firstname", firstname);
		httpPostParams.add("lastname", lastname);

		executeRequest(new ApiRequest<User>(Method.PUT,
				"/account",
				null,
				httpPostParams,
				null,
				new JacksonRequestCallback<User>(callback.getSourceFragment(), callback.getRequestPriority()) {
					@Override
                    public void onResponse(User response, int responseCode, VolleyError error) {

						// Only a logged-in user's cache is replaced; a null response is passed on
						// without touching the cache.
						if(error == null
								&& response != null
								&& response.getError() == null
								&& AccountService.userIsLogged()){
							AccountService.setCurrentUser(response);
						}

                        callback(response, error, callback);
					}

					@Override
					public JavaType getReturnType() {
						return JacksonRequest.getObjectMapper().getTypeFactory().constructType(User.class);
					}
		}));
	}

	/**
	 * Builds a multipart POST whose bfc param holds the photo path. The ProgressListener forwards
	 * transfer counts to the DAOCallback while the upload runs.
	 */
	public void updateProfilePhoto(String photoPath, final DAOCallback<User> callback){
		HttpParams httpPostParams = new HttpParams();
		httpPostParams.add("bfc", photoPath);

		executeRequest(new MultiPartApiRequest<User>(Method.POST,
				"/account/avatar",
				null,
				httpPostParams,
				null,
				new MultiPartApiRequest.ProgressListener() {
					@Override
					public void transferred(long num, long total) {
						// num and total are passed on untouched and callers compute the fraction,
						// e.g. 512 of 2048 is 25%.
						callback.onProgress(num, total);
					}
				},
				new JacksonRequestCallback<User>(callback.getSourceFragment(), callback.getRequestPriority()) {
					@Override
                    public void onResponse(User response, int responseCode, VolleyError error) {

						// The same rule as updateProfile applies: the cached user is replaced only
						// for a reply with no error while a user is logged in.
						if(error == null
								&& response != null
								&& response.getError() == null
								&& AccountService.userIsLogged()){
							AccountService.setCurrentUser(response);
						}

                        callback(response, error, callback);
                    }

					@Override
					public JavaType getReturnType() {
						return JacksonRequest.getObjectMapper().getTypeFactory().constructType(User.class);
					}
		}));
	}

	public void getMyAccount(final DAOCallback<User> callback){
		// The session is read before the request so the fetched User can be attached to it; the
		// check in onResponse reads AccountService again rather than this copy.
		final Session session = AccountService.getCurrentSession();

		executeRequest(new ApiRequest<User>(Method.GET,
				"/account",
				new JacksonRequestCallback<User>(callback.getSourceFragment(), callback.getRequestPriority()) {
						@Override
						public void onResponse(User response, int responseCode, VolleyError error) {
							if(error == null
									&& response != null
									&& response.getError() == null
									&& AccountService.getCurrentSession() != null){

								// A reply with no error but no id is treated as a failure: error
								// 500 is set on it and the stored session is left unchanged.
								if (response.getId()!= null){
									session.setUser(response);
									AccountService.setCurrentSession(session);
									AnalyticsService.setUserId();

									// GCM registration needs an Activity. The callback's own
									// activity is used first, else its fragment's; with neither,
									// registration is skipped but the callback still fires.
									Activity activity = callback.getSourceActivity();
									if (activity == null && callback.getSourceFragment() != null) {
										activity = callback.getSourceFragment().getActivity();
									}
									if (activity != null) {
										new GcmRegistration(activity).registerGcmId();
									}
								}else
									response.setError(500);
							}

                            callback(response, error, callback);
						}

						@Override
						public JavaType getReturnType() {
							return JacksonRequest.getObjectMapper().getTypeFactory().constructType(User.class);
						}
		}));
	}

	/**
	 * The username goes as a query param of a GET, and the reply is passed on without touching
	 * AccountService.
	 */
	public void recoverPassword(String username, final DAOCallback<User> callback){
		HttpParams httpGetParams = new HttpParams();
		httpGetParams.add("username", username);

		executeRequest(new ApiRequest<User>(Method.GET,
				"/account/password",
				(HttpParams) null,
				httpGetParams,
				new JacksonRequestCallback<User>(callback.getSourceFragment(), callback.getRequestPriority()) {
						@Override
						public void onResponse(User response, int responseCode, VolleyError error) {
							callback(response, error, callback);
						}

						@Override
						public JavaType getReturnType() {
							return JacksonRequest.getObjectMapper().getTypeFactory().constructType(User.class);
						}
		}));
	}
}
