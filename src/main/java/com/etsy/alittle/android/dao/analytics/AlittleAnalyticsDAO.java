/*
 * Sends a batch of analytics events to the server through a blocking request and reports the
 * outcome both as a return value and through the caller's callback. The events are wrapped in a
 * JSON envelope, and the reply is decoded as an Empties body by Jackson.
 */
package com.etsy.alittle.android.dao.analytics;

import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.common.Empties;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.analytics.AnalyticsRequest;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

public class AlittleAnalyticsDAO extends AbstractDAO<Empties> {
    public Empties uploadEvents(@NonNull String eventJSON, final DAOCallback<Empties> callback) {
        // The argument is inserted verbatim as the value of "events", so it must already be valid
        // JSON. For example, [{"a":1}] becomes {"shared":{},"events":[{"a":1}]}; nothing is
        // escaped or checked here.
        eventJSON = "{\"shared\":{},\"events\":" + eventJSON + "}";
        // The callback must be non-null, because its fragment and priority are read before the
        // request is built. The same outcome reaches the callback through callback(...) and is
        // also returned by executeSyncRequest.
        return executeSyncRequest(new AnalyticsRequest<Empties>(eventJSON, new JacksonRequestCallback<Empties>(callback.getSourceFragment(), callback.getRequestPriority()) {
            public void onResponse(Empties response, int statusCode, VolleyError error) {
                callback(response, error, callback);
            }

            public JavaType getReturnType() {
                final ObjectMapper mapper = JacksonRequest.getObjectMapper();
                return mapper.getTypeFactory().constructType(Empties.class);
            }
        }));
    }
}
