/*
 * Static facade over four messaging DAOs built once with the class. One handles a single
 * conversation, one conversation lists, one adding a message and one message lists. Each public
 * method forwards its arguments and callback to one DAO. A conversation can be started from a
 * seller's user name with a subject, from a product or from an order, each with a first message.
 * The two hits-per-page accessors expose the list DAOs' page sizes for callers that page through
 * getConversations and getMessages.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.messaging.ConversationDAO;
import com.etsy.alittle.android.dao.messaging.ConversationsDAO;
import com.etsy.alittle.android.dao.messaging.MessageDAO;
import com.etsy.alittle.android.dao.messaging.MessagesDAO;
import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.messaging.Conversations;
import com.etsy.alittle.android.entity.messaging.Message;
import com.etsy.alittle.android.entity.messaging.Messages;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.product.Product;

public class MessagingService {

    /**
     * Created when the class loads, so all four DAOs are ready before the first call and are
     * shared by every caller.
     */
    private static final MessagingService INSTANCE = new MessagingService();

    private final ConversationDAO mConversationDAO;
    private final ConversationsDAO mConversationsDAO;
    private final MessageDAO mMessageDAO;
    private final MessagesDAO mMessagesDAO;

    private MessagingService() {
        mConversationDAO = new ConversationDAO();
        mConversationsDAO = new ConversationsDAO();
        mMessageDAO = new MessageDAO();
        mMessagesDAO = new MessagesDAO();
    }

    public static void getConversation(int conversationId, DAOCallback<Conversation> callback) {
        INSTANCE.mConversationDAO.get(conversationId, callback);
    }

    public static void addConversationFromSeller(String userName, String subject, String message, DAOCallback<Conversation> callback) {
        INSTANCE.mConversationDAO.addFromSeller(userName, subject, message, callback);
    }

    public static void addConversationFromProduct(Product product, String message, DAOCallback<Conversation> callback) {
        INSTANCE.mConversationDAO.addFromProduct(product, message, callback);
    }

    public static void addConversationFromOrder(Order order, String message, DAOCallback<Conversation> callback) {
        INSTANCE.mConversationDAO.addFromOrder(order, message, callback);
    }

    /**
     * Removal goes through the same conversation DAO that fetches and creates conversations, and
     * reports back as a Conversation.
     */
    public static void removeConversation(int conversationId, DAOCallback<Conversation> callback) {
        INSTANCE.mConversationDAO.remove(conversationId, callback);
    }

    /**
     * Messages are added through their own DAO, keyed by the conversation id. The result type is
     * Message, not Conversation.
     */
    public static void addMessage(int conversationId, Message message, DAOCallback<Message> callback) {
        INSTANCE.mMessageDAO.add(conversationId, message, callback);
    }

    /**
     * page and label are passed through unchanged; how label filters the list is decided by
     * ConversationsDAO.
     */
    public static void getConversations(int page, int label, DAOCallback<Conversations> callback) {
        INSTANCE.mConversationsDAO.get(page, label, callback);
    }

    public static int getConversationsHitsPerPage() {
        return INSTANCE.mConversationsDAO.getHitsPerPage();
    }

    public static void getMessages(int conversationId, int page, DAOCallback<Messages> callback) {
        INSTANCE.mMessagesDAO.get(conversationId, page, callback);
    }

    public static int getMessagesHitsPerPage() {
        return INSTANCE.mMessagesDAO.getHitsPerPage();
    }

}
