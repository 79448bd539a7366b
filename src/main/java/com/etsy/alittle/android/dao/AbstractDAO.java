/*
 * Base for request classes. Subclasses build JacksonRequests and queue them through
 * RequestService. Every Volley result comes back through callback, which sorts it into success,
 * API error or request error on the caller's DAOCallback and then stops any pull-to-refresh
 * spinner on the source fragment.
 */
package com.etsy.alittle.android.dao;

import android.support.v4.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractRefreshLoadingFragment;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.service.RequestService;

public abstract class AbstractDAO<T extends AbstractEntity> {

    /**
     * Default page size for subclasses that fetch results page by page.
     */
    protected int hitsPerPage = 40;

    public int getHitsPerPage() {
        return hitsPerPage;
    }

    /**
     * Dispatch is skipped when the source fragment is not added, but the spinner is still cleared.
     * The cases are checked in order. An entity with an error field becomes onAPIError, carrying
     * the network status or 200 when there is none. An entity plus a Volley error becomes
     * onAPIError with that status and error code 0. A Volley error alone becomes onRequestError.
     * Neither becomes a made-up "Unknown error" request error.
     */
    protected void callback(T response, VolleyError error, DAOCallback<T> callback) {

        if(callback.getSourceFragment() == null || callback.getSourceFragment().isAdded()) {
            if (response != null && response.getError() != null) {
                // API error
                // VolleyError error has priority over entity error object
                // we may have a network response with a 404 status for example
                ApiException<T> err = ApiException.newException(
                        (error != null && error.networkResponse != null) ? error.networkResponse.statusCode : 200,
                        response.getError(),
                        response.getDetails(),
                        response.getErrorMessage(),
                        response
                );

                callback.onAPIError(err);
            } else if (response != null) {
                if (error != null) {
                    // Response without an entity error: report the HTTP status code
                    ApiException<T> err = ApiException.newException(
                            error.networkResponse.statusCode,
                            0,
                            null,
                            null,
                            response
                    );

                    callback.onAPIError(err);
                } else
                    callback.onResponse(response);
            } else if (error != null){
                VolleyLog.e("%s", error.getMessage());
                callback.onRequestError(error);
                cancelSwipe(callback.getSourceFragment());

            } else {
                VolleyError err = new VolleyError("Unknown error");
                VolleyLog.e("%s", err.getMessage());
                callback.onRequestError(err);
            }
        }

        // Cancel refreshing
        cancelSwipe(callback.getSourceFragment());
    }

    /**
     * Acts only on refresh-capable fragments that have a refresh layout and are refreshing right
     * now.
     */
    private void cancelSwipe(Fragment f) {
        if (f != null
                && AbstractRefreshLoadingFragment.class.isAssignableFrom(f.getClass())
                && ((AbstractRefreshLoadingFragment)f).getRefreshLayout() != null
                && ((AbstractRefreshLoadingFragment)f).isRefreshing()) {
            ((AbstractRefreshLoadingFragment)f).setRefreshing(false);
        }
    }

    protected <S extends AbstractEntity> void executeRequest(JacksonRequest<S> req) {
        RequestService.addToRequestQueue(req);
    }

    /**
     * Blocks the calling thread until the request finishes and returns its parsed result.
     */
    protected <S extends AbstractEntity> S executeSyncRequest(JacksonRequest<S> req) {
        return RequestService.runSyncRequest(req);
    }
}
