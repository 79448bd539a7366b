/*
 * Loads one page of the logged-in user's conversations, filtered by a label, and keeps the
 * app-wide message counter in step with the counters in the answer. When no user is logged in,
 * nothing is sent and the callback is never invoked.
 */
package com.etsy.alittle.android.dao.messaging;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.messaging.Conversations;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

import java.util.Collections;

/**
 * ConversationsDAO
 *
 * <p>DAO for the conversations API endpoints.</p>
 *
 */
public class ConversationsDAO extends AbstractDAO<Conversations> {
  public ConversationsDAO()
  {
    // Twelve conversations per page; this value is sent below as nbPerPage.
    hitsPerPage = 12;
  }

  /**
   * An API endpoint used to get all the conversations contained in the user's mailbox
   * according to a specified filter.
   *
   * GET /personal/messaging/conversations
   */
  public void get(final int page, final int label, final DAOCallback<Conversations> callback)
  {
    // Returning here skips the callback entirely, so a caller waiting for a response or an error
    // gets neither.
    if (!AccountService.userIsLogged()) {
      return;
    }

    final HttpParams httpParams = new HttpParams();
    httpParams.add("page", page);
    httpParams.add("nbPerPage", hitsPerPage);
    // The label is sent as a one-element list holding its decimal string, so label 3 becomes
    // filter ["3"].
    httpParams.add("filter", Collections.singletonList(String.valueOf(label)));

    executeRequest(new ApiRequest<Conversations>(Request.Method.GET,
                                                 "/personal/messaging/conversations",
                                                 null,
                                                 httpParams,
                                                 new JacksonRequestCallback<Conversations>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                                    @Override
                                                    public void onResponse(final Conversations response, int statusCode, VolleyError e) {
                                                      // The stored message count changes only when the
                                                      // answer carries a status list with at least two
                                                      // entries; the first entry then becomes the new
                                                      // count.
                                                      if (response != null && response.getCounters() != null
                                                          && response.getCounters().getStatus() != null
                                                          && response.getCounters().getStatus().size() > 1) {
                                                        AppInstance.getCounters().setMessages(response.getCounters().getStatus().get(0));
                                                      }

                                                      // The caller is called back whether or not the
                                                      // counter was updated, together with any Volley
                                                      // error.
                                                      callback(response, e, callback);
                                                    }

                                                    @Override
                                                    public JavaType getReturnType() {
                                                      return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Conversations.class);
                                                    }
                                                  }));
  }
}
