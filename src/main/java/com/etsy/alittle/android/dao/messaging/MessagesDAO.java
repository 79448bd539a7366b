/*
 * Fetches one page of a conversation's messages, with the page size fixed at 25 by the
 * constructor, and returns the decoded Messages unchanged. ConversationDAO reads the same page
 * size to work out which page is the last one, so changing the size here also shifts that
 * calculation.
 */
package com.etsy.alittle.android.dao.messaging;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.messaging.Messages;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

/**
 * MessagesDAO
 *
 * <p>DAO for the messages API endpoints.</p>
 *
 */
public class MessagesDAO extends AbstractDAO<Messages>
{
  public MessagesDAO()
  {
    // This size is sent as nbPerPage and is also used in ConversationDAO's last-page arithmetic,
    // where 60 messages over 25 per page gives page 3.
    hitsPerPage = 25;
  }

  /**
   * An API endpoint used to get one page of the messages contained in one conversation.
   *
   * GET /personal/messaging/conversations/:conversationId/messages
   */
  public void get(final int conversationId, final int page, final DAOCallback<Messages> callback)
  {
    final HttpParams httpParams = new HttpParams();
    httpParams.add("nbPerPage", hitsPerPage);
    // The page is sent as given; ConversationDAO can pass 0 for a conversation whose message count
    // is 0.
    httpParams.add("page", page);

    // The conversation id forms the path, and the page and size travel in the fourth argument,
    // after a null.
    executeRequest(new ApiRequest<Messages>(Request.Method.GET,
                                            "/personal/messaging/conversations/" + conversationId + "/messages",
                                            null,
                                            httpParams,
                                            new JacksonRequestCallback<Messages>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                              @Override
                                              public void onResponse(Messages response, int statusCode, VolleyError e) {
                                                callback(response, e, callback);
                                              }

                                              @Override
                                              public JavaType getReturnType() {
                                                return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Messages.class);
                                              }
                                            }));
  }
}
