/*
 * Sends notification writes to the API: marking notifications as read and registering the device's
 * push token. Each builds HttpParams, posts an ApiRequest and turns a null or unsuccessful
 * response into a null result before calling the shared callback helper. The public device-token
 * method supplies a callback that ignores every outcome, so registration is fire-and-forget, with
 * a log line on success.
 */
package com.etsy.alittle.android.dao.notification;

import android.support.v4.app.Fragment;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.notification.Notification;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.Logger;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationDAO extends AbstractDAO <Notification>
{
	private static final String TAG = NotificationDAO.class.getSimpleName();

	/**
	 * Posts every given id in one request as the notificationIds list; each notification needs a
	 * non-null id because toString is called on it, and an empty list still sends a request.
	 */
	private void markAsRead (List<Notification> notifications, final DAOCallback<Notification> callback)
	{
		ArrayList<String> notificationIds = new ArrayList<String>();

		for (Notification notification : notifications) {
			notificationIds.add(notification.getId().toString());
		}

		HttpParams httpParams = new HttpParams();
		httpParams.add("notificationIds", notificationIds);

		executeRequest(new ApiRequest<Notification>(Method.POST, "/notifications/action/mark-as-read", null, httpParams, new JacksonRequestCallback<Notification>(callback.getSourceFragment(), callback.getRequestPriority())
		{
			@Override
			public void onResponse(Notification response, int statusCode, VolleyError error)
			{
				// A parsed but unsuccessful response becomes a null result, so callers get a
				// non-null Notification only on success; the Volley error, possibly null, is
				// passed on either way.
				if (response == null || !response.isSuccess()) {
					callback(null, error, callback);
				} else {
					callback(response, error, callback);
				}
			}

			@Override
			public JavaType getReturnType()
			{
				return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Notification.class);
			}
		}));
	}

	/**
	 * Wraps the single notification in a one-element list for the batch method.
	 */
	public void markAsRead (Notification notification, final DAOCallback<Notification> callback)
	{
		markAsRead(Collections.singletonList(notification), callback);
	}

	public void setDeviceToken (String deviceToken)
	{
		// No fragment and empty handlers: the caller learns nothing of the outcome.
		setDeviceToken(deviceToken, new DAOCallback <Notification>() {

			@Override
			public Fragment getSourceFragment ()
			{
				return null;
			}

			@Override
			public void onResponse (Notification response) { }

			@Override
			public void onAPIError (ApiException<Notification> apiException) { }

			@Override
			public void onRequestError (VolleyError error) { }
		});
	}

	private void setDeviceToken (String deviceToken, final DAOCallback <Notification> callback)
	{
		HttpParams httpParams = new HttpParams();
		httpParams.add("deviceToken", deviceToken);

		executeRequest(new ApiRequest<Notification>(Method.POST, "/mobile/device-token", httpParams, null,
			new JacksonRequestCallback<Notification>(callback.getSourceFragment(), callback.getRequestPriority())
			{
				@Override
				public void onResponse(Notification response, int statusCode, VolleyError error)
				{
					if (response == null || !response.isSuccess()) {
						callback(null, error, callback);
					} else {
						// Logged only on success, before the callback runs.
						logDeviceToken();
						callback(response, error, callback);
					}
				}

				@Override
				public JavaType getReturnType()
				{
					return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Notification.class);
				}
			}
		));
	}

	private void logDeviceToken()
	{
		// Login state is read when the response arrives, not when the request was sent.
		Logger.i(TAG, String.format("device-token updated in API : %s",
						(AccountService.userIsLogged()) ? "as linked to the user" : "as anonymous")
		);
	}
}
