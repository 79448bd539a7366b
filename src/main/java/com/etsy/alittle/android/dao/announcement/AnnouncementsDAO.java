/*
 * Fetches the announcements resource with a GET request and decodes the reply into Announcements.
 * The result or error goes to the caller's DAOCallback. The request carries the caller's source
 * fragment and priority. get returns nothing, so all results arrive through the callback.
 */
package com.etsy.alittle.android.dao.announcement;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.announcement.Announcements;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Handles "get announcement" requests.
 */
public class AnnouncementsDAO extends AbstractDAO<Announcements> {
    public void get(final DAOCallback<Announcements> callback) {
        // The path is relative, with no query parameters or body. The inherited executeRequest
        // performs the request rather than returning it.
        executeRequest(new ApiRequest<Announcements>(Request.Method.GET, "/mobile/announcements",
                new JacksonRequestCallback<Announcements>(callback.getSourceFragment(), callback.getRequestPriority()) {
            public void onResponse(Announcements response, int statusCode, VolleyError error) {
                callback(response, error, callback);
            }

            // This tells the Jackson request which concrete type to bind the response body to.
            public JavaType getReturnType() {
                final ObjectMapper mapper = JacksonRequest.getObjectMapper();
                return mapper.getTypeFactory().constructType(Announcements.class);
            }
        }));
    }
}
