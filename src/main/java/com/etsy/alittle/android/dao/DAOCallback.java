/*
 * Receives a DAO request's outcome. AbstractDAO calls at most one of onResponse, onAPIError or
 * onRequestError, and uses the source fragment both to skip delivery to detached screens and to
 * stop refresh spinners.
 */
package com.etsy.alittle.android.dao;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.error.ApiException;

public abstract class DAOCallback<T extends AbstractEntity> {

    public abstract Fragment getSourceFragment();

    public Activity getSourceActivity() {
        return (getSourceFragment() != null) ? getSourceFragment().getActivity() : null;
    }

    public abstract void onResponse(T response);

    public abstract void onAPIError(ApiException<T> error);

    public abstract void onRequestError(VolleyError error);

    public Request.Priority getRequestPriority() {
        return Request.Priority.NORMAL;
    }

    public void onProgress(long progress, long total) {}
}
