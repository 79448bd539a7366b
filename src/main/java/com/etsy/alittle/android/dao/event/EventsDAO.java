/*
 * Fetches the events of one event category with a GET request whose only query value says whether
 * to restrict the list to active events. The decoded Events object and any Volley error go
 * straight to the caller through the inherited callback helper, with no extra processing.
 */
package com.etsy.alittle.android.dao.event;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.event.Events;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

/**
 * EventsDAO
 *
 * <p>Manages connections with the API and communicates results to an associated fragment
 * or activity.  Provides mechanisms for interacting with events.</p>
 *
 */
public class EventsDAO extends AbstractDAO<Events>
{
  /**
   * GET /event-categories/:eventCategoryId
   */
  public void get(final int eventCategoryId, final boolean onlyActiveEvents, final DAOCallback<Events> callback)
  {
    HttpParams httpParams = new HttpParams();
    // The boolean is sent as an integer, so true becomes onlyActiveEvents=1 and false becomes
    // onlyActiveEvents=0; the flag is always present in the request.
    httpParams.add("onlyActiveEvents", onlyActiveEvents ? 1 : 0);

    // The category id forms the path, and the parameters go in the fourth argument after a null,
    // the same layout as the other GET calls in this package.
    executeRequest(new ApiRequest<Events>(Request.Method.GET,
                                          "/event-categories/" + eventCategoryId,
                                          null,
                                          httpParams,
                                          new JacksonRequestCallback<Events>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                       @Override
                                       public void onResponse(Events response, int statusCode, VolleyError e) {
                                         callback(response, e, callback);
                                       }

                                       @Override
                                       public JavaType getReturnType() {
                                         // Events.class must match the generic type so that the
                                         // decoded list reaches onResponse as Events.
                                         return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Events.class);
                                       }
                                     }));
  }
}
