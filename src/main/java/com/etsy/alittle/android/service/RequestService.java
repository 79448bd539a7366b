/*
 * Funnels the app's network requests into one Volley RequestQueue, built and started when the
 * class loads, using an OkHttp stack or its Stetho variant when that feature is on. Before
 * queueing, a request from a logged-in user whose token is no longer valid is held back: the first
 * such request starts a token refresh, and later ones wait in a deque until the refresh callback
 * runs them or fails them. An AtomicBoolean, set by compareAndSet and cleared at the end of each
 * refresh callback, keeps more than one refresh from starting at a time. Requests are tagged with
 * their activity or a fallback tag, so cancelRequests can reach both the Volley queue and the
 * waiting deque. runSyncRequest blocks on a RequestFuture for callers that cannot use callbacks.
 */
package com.etsy.alittle.android.service;

import android.support.v4.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.auth.Token;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.OkHttpStack;
import com.etsy.alittle.android.util.OkHttpStethoStack;
import com.etsy.alittle.android.util.StringUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestService {
	private static final String TAG = RequestService.class.getSimpleName();

	/**
	 * Created eagerly on class initialization, so the queue is built the first time any static
	 * member is used, and AppInstance.getContext() must already return a context by then.
	 */
	private static final RequestService INSTANCE = new RequestService();
	private final RequestQueue mRequestQueue;
	/**
	 * Requests parked while a token refresh is in flight, drained in FIFO order by
	 * runTokenWaitingRequests.
	 */
	private final Queue<JacksonRequest> mRequestTokenWaitingQueue;
	/**
	 * True from the moment one request wins compareAndSet until its refresh callback finishes.
	 */
	private AtomicBoolean mTokenIsLoading = new AtomicBoolean(false);

	private RequestService() {
		mRequestQueue = Volley.newRequestQueue(AppInstance.getContext(), StethoService.isActivated() ? new OkHttpStethoStack() : new OkHttpStack());
		mRequestQueue.start();

		mRequestTokenWaitingQueue = new ArrayDeque<>();
	}

	public static RequestQueue getRequestQueue() {
		return INSTANCE.mRequestQueue;
	}

	public static <T extends AbstractEntity> void addToRequestQueue(JacksonRequest<T> req) {
		INSTANCE.addToRequestQueueInternal(req);
	}

	public static void cancelRequests(Object tag) {
		INSTANCE.cancelRequestsInternal(tag);
	}

	/**
	 * Three outcomes: if the user is not logged in or the token is valid, the request runs and is
	 * queued at once. If the token is invalid but the token pair is complete, the request either
	 * starts a refresh or waits. If the token is incomplete, the request fails with NetworkError.
	 */
	private <T extends AbstractEntity> void addToRequestQueueInternal(JacksonRequest<T> req, Object tag) {
		req.setTag(tag);

		if (AccountService.userIsLogged() && !AccountService.tokenIsValid()) {
			Token currentSessionToken = AccountService.getCurrentSessionToken();
			if (currentSessionToken != null && !StringUtil.isNullOrBlank(currentSessionToken.getAccessToken()) && !StringUtil.isNullOrBlank(currentSessionToken.getRefreshToken())) {
				if (!currentSessionToken.isValid()) {
					// Example: two requests arrive with an expired token. The first flips the flag
					// from false to true and calls updateToken. The second sees true and is parked
					// in the deque.
					if (mTokenIsLoading.compareAndSet(false, true)) {
						updateToken(req);
					} else {
						mRequestTokenWaitingQueue.add(req);
					}
				}
			} else {
				// A missing token or a blank access or refresh token cannot be refreshed, so the
				// session is logged out and the request fails without ever being queued.
				CrashlyticsService.logException(new Exception("Token is not correctly set (null, accessToken or refreshToken is null/empty) : " + currentSessionToken));
				AccountService.logout();
				req.deliverError(new NetworkError());
			}
		} else {
			//Add the request to the queue
			mRequestQueue.add(req.run());
		}
	}

	private <T extends AbstractEntity> void addToRequestQueueInternal(JacksonRequest<T> req) {
		// Requests without an activity share the fixed tag "noTag", which cancelRequestsInternal
		// also uses for a null tag.
		addToRequestQueueInternal(req, (req.getActivity() != null) ? req.getActivity() : "noTag");
	}

	private void cancelRequestsInternal(Object tag) {
        Object o = (tag != null) ? tag : "noTag";
		mRequestQueue.cancelAll(o);
        cancelAll(mRequestTokenWaitingQueue, tag);
	}

    /**
     * Matches compare the simple class name of each request's tag with the given tag, and requests
     * tagged null or "noTag" are skipped. Matches are collected and removed after the loop,
     * because removing from an ArrayDeque while iterating it throws
     * ConcurrentModificationException.
     */
    private void cancelAll(Queue<JacksonRequest> requestQueue, Object tag) {
        if (requestQueue != null && !requestQueue.isEmpty()) {
            List<JacksonRequest> requestsToDelete = new ArrayList<>();
            for(JacksonRequest<? extends AbstractEntity> req : requestQueue) {
                if(req.getTag() != null && !req.getTag().equals("noTag")) {
                    if(req.getTag().getClass().getSimpleName().equals(tag)) {
                        req.cancel();
                        requestsToDelete.add(req);
                    }
                }
            }

            requestQueue.removeAll(requestsToDelete);
        }
    }

	/**
	 * Refreshes through AccountService on the same Volley queue. The request that started the
	 * refresh is appended behind those that waited during it, so on success they all run in
	 * arrival order. The loading flag is cleared only after the queue is drained.
	 */
	private void updateToken(final JacksonRequest nextRequest) {
		AccountService.refreshToken(mRequestQueue, new DAOCallback<Token>() {
			@Override
			public Fragment getSourceFragment() {
				return null;
			}

			@Override
			public void onResponse(Token response) {
				// Success requires both tokens to be non-null. Otherwise every waiting request and
				// nextRequest fail, the response is logged, and the user is logged out.
				if (response.getAccessToken() != null && response.getRefreshToken() != null) {
					AccountService.setCurrentSessionToken(response);
					mRequestTokenWaitingQueue.add(nextRequest);
					runTokenWaitingRequests(false);
				} else {
					runTokenWaitingRequests(true);
					nextRequest.deliverError(new NetworkError());
					CrashlyticsService.logException(new Exception(response.toString()));
					AccountService.logout();
				}
				mTokenIsLoading.set(false);
			}

			@Override
			public void onAPIError(ApiException<Token> error) {
				runTokenWaitingRequests(true);
				nextRequest.deliverError(new NetworkError());
                // A server error code of 500 still fails the requests but keeps the session, while
                // any other API error logs out.
                if(error.getError().getCode() != 500) {
                    CrashlyticsService.logException(error.getException());
                    AccountService.logout();
                }
				mTokenIsLoading.set(false);
			}

			@Override
			public void onRequestError(VolleyError error) {
				runTokenWaitingRequests(true);
				nextRequest.deliverError(new NetworkError());

				mTokenIsLoading.set(false);
			}
		});
	}

	/**
	 * Each polled request either gets a NetworkError (error true) or is run (error false), and in
	 * both cases it is then added to the Volley queue.
	 */
	private void runTokenWaitingRequests(boolean error) {
		while (!mRequestTokenWaitingQueue.isEmpty()) {
			JacksonRequest req = mRequestTokenWaitingQueue.poll();
			if (error) {
				req.deliverError(new NetworkError());
			} else {
				req.run();
			}
			//Adding the request to the queue
			mRequestQueue.add(req);
		}
	}

	/***
	 * Runs a synchronous JacksonRequest and waits for result, running the response through deliverResponse.
	 *
	 * This method should be run on a background thread.
	 *
	 * This method should also only be used only if absolutely necessary. All requests in this app should be asynchronous
	 *
	 * @param request
	 * @param <T>
	 * @return T - the response result
	 */
	public static <T extends AbstractEntity> T runSyncRequest(final JacksonRequest<T> request) {
		// A null request skips everything and returns null.
		if (request != null) {
			request.setRequestQueue(RequestService.getRequestQueue());
			RequestFuture<T> requestFuture = RequestFuture.newFuture();
			request.setFuture(requestFuture);
			T responseResult;
			try {
				// The get below waits at most getTimeoutMs milliseconds and throws
				// TimeoutException if no response arrives in that time.
				request.initTimers();
				//Adding the request to the queue
				INSTANCE.mRequestQueue.add(request);
				//Block until we get a response
				responseResult = requestFuture.get(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
				//Deliver the response to finalize the request
				request.deliverResponse(responseResult);
				return responseResult;
			} catch (InterruptedException e) {
				Logger.e(TAG, "runJob InterruptedException", e);
			} catch (ExecutionException e) {
				Logger.e(TAG, "runJob ExecutionException", e);

				// An HTTP error that carries a response body is parsed with the request's own
				// parser. If that parse gives a Response, its result is delivered and returned
				// just like a success.
				if (e.getCause() instanceof VolleyError) {
					VolleyError error = (VolleyError) e.getCause();
					if (error.networkResponse != null) {
						// Stays empty when the headers map is null, and may become null when the
						// X-Error-Detail header is absent.
						String errorHeader = "";
						if (error.networkResponse.headers != null) {
							errorHeader = error.networkResponse.headers.get("X-Error-Detail");
						}
						Logger.e(TAG, "Error Running Synchronous Job | \n code:%d message:%s errorheader:%s url:%s", error.networkResponse.statusCode, error.getMessage(), errorHeader, request.getUrl());
						//parse the response to get the data for the correct response and deliver it to the request
						Response<T> response = request.parseNetworkResponse(error.networkResponse);
						if (response != null) {
							responseResult = response.result;
							request.deliverResponse(responseResult);
							return responseResult;
						}

					}
				}

			} catch (TimeoutException e) {
				Logger.e(TAG, "runJob TimeoutException", e);
			}
		}

		// Reached on interruption, timeout, a non-Volley failure, an error without a response
		// body, or a parse that returns null.
		Logger.w(TAG, "runJob returning null");
		return null;
	}
}
