/*
 * Loads the home screen widgets with a single GET to /home and passes the decoded Widgets, or the
 * request error, to the caller's callback.
 */
package com.etsy.alittle.android.dao.home;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.Widgets;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

public class WidgetsDAO extends AbstractDAO<Widgets>
{
  static private final String TAG = WidgetsDAO.class.getSimpleName();

  /**
   * An API endpoint for retrieving all Home Widgets for the landing page.
   *
   * GET /home
   */
  public void get(final DAOCallback<Widgets> callback) {
    // The parameter set is created but stays empty, because this endpoint takes no query values.
    final HttpParams httpParams = new HttpParams();

    // This request uses a fixed Request.Priority.HIGH instead of the priority the callback
    // reports, so whatever priority the caller asks for is ignored here.
    executeRequest(new ApiRequest<Widgets>(Request.Method.GET,
                                           "/home",
                                           null,
                                           httpParams,
                                           new JacksonRequestCallback<Widgets>(callback.getSourceFragment(), Request.Priority.HIGH) {
                                                    @Override
                                                    public void onResponse(Widgets responseWidgets, int statusCode, VolleyError e) {
                                                      // The decoded widgets and any Volley error are
                                                      // forwarded unchanged to the inherited callback
                                                      // helper.
                                                      callback(responseWidgets, e, callback);
                                                    }

                                                    @Override
                                                    public JavaType getReturnType() {
                                                      return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Widgets.class);
                                                    }
                                                  }));
  }
}
