/*
 * Fetches a single event by id with one GET request and passes the decoded Event, or the request
 * error, to the caller through the inherited callback helper. It uses the ApiRequest constructor
 * that takes no parameter sets, because the id travels in the path alone.
 */
package com.etsy.alittle.android.dao.event;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.event.Event;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.fasterxml.jackson.databind.JavaType;

/**
 * EventDAO
 *
 * <p>Manages connections with the API and communicates results to an associated fragment
 * or activity.  Provides mechanisms for interacting with event.</p>
 *
 */
public class EventDAO extends AbstractDAO<Event>
{
  /**
   * GET /events/:eventId
   */
  public void get(final int eventId, final DAOCallback<Event> callback)
  {
    // The event id is concatenated into the path, and the request carries the caller's own
    // fragment and priority.
    executeRequest(new ApiRequest<Event>(Request.Method.GET,
                                         "/events/" + eventId,
                                         new JacksonRequestCallback<Event>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                                       @Override
                                                       public void onResponse(Event response, int statusCode, VolleyError e) {
                                                         callback(response, e, callback);
                                                       }

                                                       @Override
                                                       public JavaType getReturnType() {
                                                         // Event.class must agree with the ApiRequest type
                                                         // argument so that the response decodes into the
                                                         // type onResponse expects.
                                                         return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Event.class);
                                                       }
                                                     }));
  }
}
