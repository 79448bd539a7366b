/*
 * Wraps the messaging conversation endpoints: opening one conversation, starting a new one from a
 * seller, product or order, and deleting one. Opening a conversation chains three requests: fetch
 * the conversation, flag it as read with a PUT, then load the last page of its messages through
 * MessagesDAO and attach them. The caller's callback runs once, at the end of the chain. A failure
 * at any step stops the chain and reports an error built by errorOf or from the API exception. All
 * three start variants funnel into one private add, which posts only the non-null fields.
 */
package com.etsy.alittle.android.dao.messaging;

import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.messaging.Conversations;
import com.etsy.alittle.android.entity.messaging.Messages;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.lib.util.AdHocEventBuilder;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;

/**
 * ConversationDAO
 *
 * <p>DAO for the conversation API endpoints.</p>
 *
 */
public class ConversationDAO extends AbstractDAO<Conversation> {
  static private final String TAG = ConversationDAO.class.getSimpleName();


  /**
   * An API endpoint used to get one conversation, mark it as read and attach the last page
   * of messages contained in this conversation.
   *
   * GET /personal/messaging/conversations/:conversationId
   */
  public void get(final int id, final DAOCallback<Conversation> callback)
  {
    // The conversation comes back wrapped in a Conversations list, and only its first item is
    // handed back at the end.
    executeRequest(new ApiRequest<Conversations>(Request.Method.GET,
                                                 "/personal/messaging/conversations/" + id,
                                                 new JacksonRequestCallback<Conversations>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                                      @Override
                                                      public void onResponse(final Conversations response, int statusCode, VolleyError conversationError) {
                                                        // response is dereferenced when conversationError is
                                                        // null; an API error in the body is reported to the
                                                        // caller as a Conversation carrying that error.
                                                        if (conversationError != null || response.getError() != null) {
                                                          // errorOf gives null for a transport error, so the
                                                          // caller gets a null entity with the VolleyError;
                                                          // for an API error the caller gets a Conversation
                                                          // holding the error fields and a null VolleyError.
                                                          callback(errorOf(response, conversationError), conversationError, callback);
                                                          // Returning here means no mark-as-read request is
                                                          // sent for a conversation that failed to load.
                                                          return;
                                                        }

                                                        final HttpParams markAsReadParams = new HttpParams();
                                                        // The PUT carries this conversation's id as the only
                                                        // entry in conversationIds.
                                                        markAsReadParams.add("conversationIds", id);
                                                         // The mark-as-read answer is the messaging counters,
                                                         // which are used below to decide whether the
                                                         // app-wide counters need a refresh.
                                                         executeRequest(new ApiRequest<Conversations.Counters> (Request.Method.PUT,
                                                                                                                "/personal/messaging/flag/read",
                                                                                                                null,
                                                                                                                markAsReadParams,
                                                                                                                new JacksonRequestCallback<Conversations.Counters>(callback.getSourceFragment(),
                                                                                                                                                                   callback.getRequestPriority()) {
                                                                                                                @Override
                                                                                                                public void onResponse(final Conversations.Counters conversationsCounters, int statusCode, VolleyError markAsReadError) {
                                                                                                                  // If marking as read fails, the conversation already
                                                                                                                  // fetched is thrown away and the caller gets the error.
                                                                                                                  if (markAsReadError != null || conversationsCounters.getError() != null) {
                                                                                                                    // A mark-as-read failure is converted into the
                                                                                                                    // caller's error in the same way as a fetch failure.
                                                                                                                    callback(errorOf(conversationsCounters, markAsReadError), markAsReadError, callback);
                                                                                                                    return;
                                                                                                                  }

                                                                                                                  // When the item list is missing, the else branch
                                                                                                                  // reports a Conversation with error code 0 instead
                                                                                                                  // of loading messages.
                                                                                                                  if (response.getItems() != null) {
                                                                                                                    // Stays at page 1 when the first item is null.
                                                                                                                    int messagesPageNumber = 1;

                                                                                                                    if (response.getItems().get(0) != null) {
                                                                                                                      // The last page is the message count divided by the
                                                                                                                      // MessagesDAO page size, rounded up: 60 messages at
                                                                                                                      // 25 per page gives 2.4, so page 3, and 50 gives
                                                                                                                      // exactly 2. A fresh MessagesDAO is built only to
                                                                                                                      // read that size, which keeps this arithmetic in
                                                                                                                      // step with the size MessagesDAO.get sends. A count
                                                                                                                      // of 0 gives page 0.
                                                                                                                      messagesPageNumber = (int)Math.ceil((float)response.getItems().get(0).getMessageCount() / new MessagesDAO().getHitsPerPage());
                                                                                                                    }

                                                                                                                    // The messages request gets its own callback that
                                                                                                                    // reports no source fragment and no priority
                                                                                                                    // override; the caller's callback is invoked only
                                                                                                                    // from inside it.
                                                                                                                    new MessagesDAO().get(id, messagesPageNumber, new DAOCallback<Messages>() {
                                                                                                                      @Override
                                                                                                                      public Fragment getSourceFragment() {
                                                                                                                        return null;
                                                                                                                      }

                                                                                                                      @Override
                                                                                                                      public void onResponse(Messages messagesResponse) {
                                                                                                                        // Messages are attached only when the first
                                                                                                                        // conversation exists; the conversation fetched
                                                                                                                        // earlier is the object that receives them.
                                                                                                                        if (response.getItems().get(0) != null) {
                                                                                                                          response.getItems().get(0).setMessages(messagesResponse.getItems());
                                                                                                                        }

                                                                                                                        // Counters are rebroadcast when the app holds none
                                                                                                                        // yet, or when the first status value returned by
                                                                                                                        // the mark-as-read call differs from the stored
                                                                                                                        // message count.
                                                                                                                        if (AppInstance.getCounters().isEmpty() || (conversationsCounters.getStatus() != null
                                                                                                                                                                                      && AppInstance.getCounters().getMessages() != conversationsCounters.getStatus().get(0))) {
                                                                                                                          LocalBroadcastService.sendCounters(getActivity(), true);
                                                                                                                        }

                                                                                                                        // The caller receives the first conversation itself,
                                                                                                                        // not the Conversations wrapper, with a null error.
                                                                                                                        callback(response.getItems().get(0), null, callback);
                                                                                                                      }

                                                                                                                      @Override
                                                                                                                      public void onAPIError(ApiException e) {
                                                                                                                        // An API error while loading messages becomes a new
                                                                                                                        // Conversation carrying its code, details and
                                                                                                                        // message, so the conversation fetched earlier is
                                                                                                                        // discarded.
                                                                                                                        Conversation conversation = new Conversation();
                                                                                                                        conversation.setError(e.getError().getCode());
                                                                                                                        conversation.setDetails(e.getDetails());
                                                                                                                        conversation.setErrorMessage(e.getErrorMessage());
                                                                                                                        callback(conversation, null, callback);
                                                                                                                      }

                                                                                                                      @Override
                                                                                                                      public void onRequestError(VolleyError e) {
                                                                                                                        // A transport failure while loading messages reaches
                                                                                                                        // the caller as a null entity with the VolleyError.
                                                                                                                        callback(null, e, callback);
                                                                                                                      }
                                                                                                                    });
                                                                                                                  } else {
                                                                                                                    Conversation conversation = new Conversation();
                                                                                                                    // The caller gets a Conversation whose error is set
                                                                                                                    // to 0 and no VolleyError.
                                                                                                                    conversation.setError(0);
                                                                                                                    callback(conversation, null, callback);
                                                                                                                  }
                                                                                                                }

                                                                                                                @Override
                                                                                                                 public JavaType getReturnType() {
                                                                                                                    // The PUT answer decodes as Conversations.Counters,
                                                                                                                    // not as a conversation.
                                                                                                                    return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Conversations.Counters.class);
                                                                                                                }
                                                                                                              }));
                                                         }

                                                      @Override
                                                      public JavaType getReturnType() {
                                                        // The first request decodes into the Conversations
                                                        // wrapper, matching its ApiRequest type argument.
                                                        return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Conversations.class);
                                                      }
                                                    }));

  }

  /**
   * Starts a conversation with the given user, with the given subject.
   *
   * POST /personal/messaging/conversations
   */
  public void addFromSeller(final String name, final String subject, final String content, final DAOCallback<Conversation> callback) {
    // The name is sent as the receiver and the subject is kept; no order id or product id is sent.
    add(content,
        subject,
        name,
        null,
        null,
            callback);

  }

  /**
   * Starts a conversation about a product.
   *
   * POST /personal/messaging/conversations
   */
  public void addFromProduct(final Product item, final String content, final DAOCallback<Conversation> callback) {
    // Only the product id is attached, so item must be non-null because its id is read here.
    add(content,
        null,
        null,
        null,
        item.getId(),
        callback);
  }

  /**
   * Starts a conversation about an order.
   *
   * POST /personal/messaging/conversations
   */
  public void addFromOrder(final Order item, final String content, final DAOCallback<Conversation> callback) {
    // Only the order id is attached, and item must be non-null because its id is read here.
    add(content,
        null,
        null,
        item.getId(),
        null,
        callback);
  }

  /**
   * Starts a conversation; only the non-null optional parameters are sent.
   *
   * POST /personal/messaging/conversations
   */
  private void add(final String content,
                   final String subject,
                   final String receiver,
                   final Integer orderId,
                   final Integer productId,
                   final DAOCallback<Conversation> callback)
  {
    final HttpParams httpParams = new HttpParams();
    // content is added unconditionally, while subject, receiver, orderId and productId are added
    // only when non-null, so each public variant sends just its own fields.
    httpParams.add("content", content);

    if (subject != null) {
      httpParams.add("subject", subject);
    }

    if (receiver != null) {
      httpParams.add("receiver", receiver);
    }

    if (orderId != null) {
      httpParams.add("orderId", orderId);
    }

    if (productId != null) {
      httpParams.add("productId", productId);
    }

    // For this POST the parameters go in the third argument and the fourth is null, the reverse of
    // the GET calls in this package.
    executeRequest(new ApiRequest<Conversation>(Request.Method.POST,
                                                "/personal/messaging/conversations",
                                                httpParams,
                                                null,
                                                new JacksonRequestCallback<Conversation>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                                 @Override
                                                 public void onResponse(Conversation response, int statusCode, VolleyError e) {
                                                   // The analytics event is recorded only on full
                                                   // success, meaning no transport error, a body, and
                                                   // no API error in it; the caller is called back in
                                                   // every case.
                                                   if (e == null && response != null && response.getError() == null) {
                                                     new AdHocEventBuilder("Sent Conversation").send();
                                                   }
                                                   callback(response, e, callback);
                                                 }

                                                 @Override
                                                 public JavaType getReturnType() {
                                                   return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Conversation.class);
                                                 }
                                               }));
  }

  /**
   * An API endpoint used to delete one conversation.
   *
   * DELETE /personal/messaging/conversations/:id
   */
  public void remove(final int id, final DAOCallback<Conversation> callback) {
    executeRequest(new ApiRequest<Conversation>(Request.Method.DELETE,
                                                "/personal/messaging/conversations/" + id,
                                                new JacksonRequestCallback<Conversation>(callback.getSourceFragment(), callback.getRequestPriority()) {
                                                  @Override
                                                  public void onResponse(Conversation response, int statusCode, VolleyError e) {
                                                    if (e == null && response != null && response.getError() == null) {
                                                      // Only a successful delete broadcasts a change for
                                                      // the "messages" counter; failures are passed on
                                                      // without it.
                                                      LocalBroadcastService.sendCountersChanged(getActivity(), "messages");
                                                    }
                                                    callback(response, e, callback);
                                                  }

                                                  @Override
                                                  public JavaType getReturnType() {
                                                    return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Conversation.class);
                                                  }
                                                }));
  }

  /**
   * The Conversation that carries the API error of an answer, or null when the request itself
   * failed.
   */
  private static Conversation errorOf(AbstractEntity answer, VolleyError requestError) {
    // On a transport error, answer is not read and may be null, and the caller sees only the
    // VolleyError.
    if (requestError != null) {
      return null;
    }
    // Otherwise the error code, details and message are copied into a new Conversation, whatever
    // entity type answer is. This lets callbacks typed on Conversation receive errors that came
    // from a Conversations or a Counters answer.
    Conversation errorConversation = new Conversation();
    errorConversation.setError(answer.getError());
    errorConversation.setDetails(answer.getDetails());
    errorConversation.setErrorMessage(answer.getErrorMessage());
    return errorConversation;
  }
}
