/*
 * Posts a new message to a conversation as a multipart request. The text goes as a regular
 * parameter, and each attached file's web path goes as an indexed file parameter. The endpoint
 * answers with a Messages list, and only its first message is returned to the caller. A Sent
 * Conversation analytics event is recorded only on complete success.
 */
package com.etsy.alittle.android.dao.messaging;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.messaging.Message;
import com.etsy.alittle.android.entity.messaging.Messages;
import com.etsy.alittle.android.lib.util.AdHocEventBuilder;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.MultiPartApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.databind.JavaType;

/**
 * MessageDAO
 *
 * <p>Manages connections with the API and communicates results to an associated fragment
 * or activity.  Provides mechanisms for interacting with Message.</p>
 *
 */
public class MessageDAO extends AbstractDAO<Message>
{
  /**
   * An API endpoint used to add a message to a conversation.
   *
   * POST /personal/messaging/conversations/:conversationId/messages
   */
  public void add(final int id, final Message message, final DAOCallback<Message> callback) {
    // Text and files are kept in separate parameter sets because the multipart request takes them
    // as distinct arguments.
    final HttpParams fileParams = new HttpParams();
    final HttpParams params = new HttpParams();
    params.add("content", message.getContent());

    // With no files the file set stays empty; message.getFiles() must hold at least getFileCount()
    // entries.
    if (message.getFileCount() > 0) {
      for (int i = 0; i < message.getFileCount(); i++) {
        // Keys are indexed from zero, so two files give files[0] and files[1], each holding that
        // file's web path.
        fileParams.add(StringUtil.format("files[%d]",i), message.getFiles().get(i).getWebPath());
      }
    }

    // The answer is decoded as Messages even though this DAO is typed on Message; the single
    // message is taken out below.
    executeRequest(new MultiPartApiRequest<Messages>(Request.Method.POST,
                                                     "/personal/messaging/conversations/" + id + "/messages",
                                                     params,
                                                     fileParams,
                                                     null,
                                                     null,
                                                     new JacksonRequestCallback<Messages>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                                     @Override
                                                     public void onResponse(Messages response, int statusCode, VolleyError e) {
                                                       // Success needs no transport error, a body, no API
                                                       // error and a non-empty item list; the first item is
                                                       // then the posted message.
                                                       if (e == null && response != null && response.getError() == null && response.getItems() != null && !response.getItems().isEmpty()) {
                                                         new AdHocEventBuilder("Sent Conversation").send();
                                                         callback(response.getItems().get(0), null, callback);
                                                       }
                                                       else {
                                                         // Every other case, including an API error in the
                                                         // body or an empty list, reaches the caller as a
                                                         // null message with only the VolleyError. That error
                                                         // is null when the failure came from the body, so
                                                         // API error details are not passed on.
                                                         callback(null, e, callback);
                                                       }
                                                     }

                                                     @Override
                                                     public JavaType getReturnType() {
                                                       return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Messages.class);
                                                     }
                                                   }));

  }
}
