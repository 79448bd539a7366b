/*
 * Abstract callback that a JacksonRequest consults for the JavaType to parse into and for the
 * request priority, and that receives the final entity, status code and any VolleyError.
 */
package com.etsy.alittle.android.request;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.databind.JavaType;

/**
 * Callback used by {@link JacksonRequest}. Provides the type to parse the response into,
 * the request priority, and receives the parsed response.
 */
public abstract class JacksonRequestCallback<T extends AbstractEntity> {
    private Request.Priority mRequestPriority;
    private Activity mActivity;

    /**
     * On success, status is 200 and cause is null; without a network response, the entity is null
     * and status is 0.
     */
    public abstract void onResponse(T response, int statusCode, VolleyError cause);

    /**
     * Called from parseNetworkResponse before delivery; the default returns the parsed Response
     * unchanged.
     */
    public Response<T> onParseResponseComplete(Response<T> response) {
        return response;
    }

    /**
     * Returning null makes the request skip parsing and deliver a null entity.
     */
    public abstract JavaType getReturnType();

    /**
     * The activity is captured once, here; a null fragment, or one not attached to an activity,
     * leaves it null.
     */
    public JacksonRequestCallback(Fragment sourceFragment, Request.Priority requestPriority) {
        if (sourceFragment != null) {
            mActivity = sourceFragment.getActivity();
        }

        mRequestPriority = requestPriority;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Request.Priority getRequestPriority() {
        return mRequestPriority;
    }
}
