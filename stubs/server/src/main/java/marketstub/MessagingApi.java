// Replacement server for the app's tests: conversations, messages with attachments, notifications and device tokens.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static marketstub.Res.obj;

/**
 * A conversation {subject, type (1 with a user, 2 about a product, 3 about an order), referenceId,
 * participants: [userIds], buyerId, sellerId, deletedFor: [userIds]} holds messages {conversationId,
 * authorId, recipientId, content, createdAt, read, files: [attachment ids]}; attachments {name,
 * contentType, data}; notifications {userId, type, senderId, read, createdAt, viewedAt, androidUrl}.
 */
public class MessagingApi {
    /** Mailbox labels of Conversations.LABELS: 0 all, 1 unread, 2 purchases, 3 sales. */
    static final int LABELS = 4;

    static void register(Router r, State s) {
        // ConversationsDAO.get: ?page (from 1)&nbPerPage&filter[]=label
        r.get("/personal/messaging/conversations", req -> {
            int uid = req.needUserId();
            int label = req.has("filter") ? req.intParam("filter", 0) : 0;
            List<ObjectNode> all = s.where("conversations", c -> visible(c, uid) && inLabel(s, c, uid, label));
            all.sort(Comparator.comparing((ObjectNode c) -> last(s, c).path("createdAt").asText()).thenComparing(Views::id).reversed());
            List<Object> page = new ArrayList<>();
            for (ObjectNode c : Res.page(all, req.intParam("page", 1), req.intParam("nbPerPage", 12), 1)) {
                page.add(conversation(s, c, false));
            }
            return obj("meta", obj("total", all.size()), "conversations", page, "counters", counters(s, uid));
        });
        // ConversationDAO.add*: form content, subject, receiver (username), orderId, productId
        r.post("/personal/messaging/conversations", req -> {
            ObjectNode u = req.needUser();
            int uid = Views.id(u);
            String content = req.param("content", "").trim();
            if (content.isEmpty()) {
                throw Res.fail(400, Res.ERROR_EMPTY_MESSAGE, "empty message");
            }
            int type, ref = 0, other, sellerId;
            String subject;
            if (req.has("orderId")) {
                ObjectNode o = s.need("orders", Req.num(req.param("orderId"), Res.ORDER_NOT_FOUND), Res.ORDER_NOT_FOUND);
                if (o.path("buyerId").asInt() != uid && o.path("sellerId").asInt() != uid) {
                    throw Res.fail(403, Res.ORDER_NOT_ALLOWED, "not your order");
                }
                type = 3;
                ref = Views.id(o);
                sellerId = o.path("sellerId").asInt();
                other = sellerId == uid ? o.path("buyerId").asInt() : sellerId;
                subject = "Commande n°" + ref;
            } else if (req.has("productId")) {
                ObjectNode p = s.need("products", Req.num(req.param("productId"), Res.PRODUCT_NOT_FOUND), Res.PRODUCT_NOT_FOUND);
                type = 2;
                ref = Views.id(p);
                other = sellerId = p.path("sellerId").asInt();
                subject = p.path("title").asText();
            } else if (req.has("receiver")) {
                ObjectNode to = s.userByLogin(req.param("receiver").trim());
                if (to == null) {
                    throw Res.fail(404, Res.USER_NOT_FOUND, "no user " + req.param("receiver"));
                }
                subject = req.need("subject").trim();
                type = 1;
                other = Views.id(to);
                sellerId = to.path("seller").asBoolean() ? other : u.path("seller").asBoolean() ? uid : 0;
            } else {
                throw Res.fail(400, Res.MISSING_PARAMETERS, "missing receiver, orderId or productId");
            }
            if (other == uid) {
                throw Res.fail(400, Res.INVALID_PARAMETERS, "cannot write to yourself");
            }
            int t = type, rf = ref, o2 = other;
            ObjectNode c = type == 1 ? null : s.where("conversations", x -> x.path("type").asInt() == t && x.path("referenceId").asInt() == rf
                    && Views.contains(x.path("participants"), uid) && Views.contains(x.path("participants"), o2)).stream().findFirst().orElse(null);
            if (c == null) {
                c = s.newObject().put("subject", subject).put("type", type).put("referenceId", ref).put("sellerId", sellerId)
                        .put("buyerId", sellerId == 0 ? 0 : sellerId == uid ? other : uid).put("createdAt", State.now());
                c.putArray("participants").add(uid).add(other);
                s.insert("conversations", c);
            }
            send(s, req, c, uid, content);
            return conversation(s, c, true);
        });
        // ConversationDAO.get: a one-item array
        r.get("/personal/messaging/conversations/{id}", req -> List.of(conversation(s, mine(s, req), false)));
        // ConversationDAO.remove: hidden for the user until a new message arrives
        r.delete("/personal/messaging/conversations/{id}", req -> {
            ObjectNode c = mine(s, req);
            int uid = req.needUserId();
            Views.array(c, "deletedFor").add(uid);
            markRead(s, c, uid);
            return conversation(s, c, false);
        });
        // MessagesDAO.get: ?nbPerPage&page (from 1, oldest messages first) -> bare array
        r.get("/personal/messaging/conversations/{id}/messages", req -> {
            ObjectNode c = mine(s, req);
            List<Object> res = new ArrayList<>();
            for (ObjectNode m : Res.page(messages(s, c), req.intParam("page", 1), req.intParam("nbPerPage", 25), 1)) {
                res.add(message(s, m));
            }
            return res;
        });
        // MessageDAO.add: multipart content and files[i] -> one-item array
        r.post("/personal/messaging/conversations/{id}/messages", req -> {
            ObjectNode c = mine(s, req);
            return List.of(message(s, send(s, req, c, req.needUserId(), req.param("content", "").trim())));
        });
        // ConversationDAO.get marks read: PUT ?conversationIds= -> Conversations.Counters
        r.put("/personal/messaging/flag/read", req -> {
            int uid = req.needUserId();
            for (String id : req.params("conversationIds")) {
                ObjectNode c = s.need("conversations", Req.num(id, Res.CONVERSATION_NOT_FOUND), Res.CONVERSATION_NOT_FOUND);
                if (!Views.contains(c.path("participants"), uid)) {
                    throw Res.fail(403, Res.ACCESS_DENIED, "not your conversation");
                }
                markRead(s, c, uid);
            }
            return counters(s, uid);
        });
        // attachment URLs of Message.File.webPath
        r.get("/personal/messaging/attachments/{id}/{name}", req -> {
            ObjectNode a = s.need("attachments", req.pathInt("id", Res.CONVERSATION_NOT_FOUND), Res.CONVERSATION_NOT_FOUND);
            return Res.bytes(200, a.path("contentType").asText("application/octet-stream"), a.get("data").binaryValue());
        });
        // NotificationDAO.markAsRead: ?notificationIds[]= -> Notification {success}
        r.post("/notifications/action/mark-as-read", req -> {
            int uid = req.needUserId();
            List<String> ids = req.params("notificationIds");
            if (ids.isEmpty()) {
                throw Res.fail(400, Res.MISSING_PARAMETERS, "missing notificationIds");
            }
            ObjectNode n = null;
            for (String id : ids) {
                n = s.need("notifications", Req.num(id, Res.INVALID_PARAMETERS), Res.INVALID_PARAMETERS);
                if (n.path("userId").asInt() != uid) {
                    throw Res.fail(403, Res.ACCESS_DENIED, "not your notification");
                }
            }
            for (String id : ids) {
                ObjectNode x = s.get("notifications", Integer.parseInt(id.trim()));
                if (!x.path("read").asBoolean()) {
                    x.put("read", true).put("viewedAt", State.now());
                }
            }
            return notification(s, n);
        });
        // NotificationDAO.setDeviceToken (GcmRegistration): form deviceToken -> Notification {success}
        r.post("/mobile/device-token", req -> {
            String token = req.need("deviceToken").trim();
            ObjectNode d = s.where("deviceTokens", x -> token.equals(x.path("token").asText())).stream().findFirst()
                    .orElseGet(() -> s.insert("deviceTokens", s.newObject().put("token", token)));
            ObjectNode u = req.user();
            d.put("updatedAt", State.now()).put("device", req.header("uId"));
            if (u != null) {
                d.put("userId", Views.id(u));
            } else {
                d.remove("userId");
            }
            return obj("id", Views.id(d), "success", true, "type", "device_token");
        });
    }

    static boolean visible(ObjectNode c, int uid) {
        return Views.contains(c.path("participants"), uid) && !Views.contains(c.path("deletedFor"), uid);
    }

    private static boolean inLabel(State s, ObjectNode c, int uid, int label) {
        switch (label) {
            case 1:
                return unread(s, c, uid) > 0;
            case 2:
                return c.path("buyerId").asInt() == uid;
            case 3:
                return c.path("sellerId").asInt() == uid;
            default:
                return true;
        }
    }

    /** The path's conversation, which the signed-in user takes part in. */
    static ObjectNode mine(State s, Req req) {
        int uid = req.needUserId();
        ObjectNode c = s.need("conversations", req.pathInt("id", Res.CONVERSATION_NOT_FOUND), Res.CONVERSATION_NOT_FOUND);
        if (!Views.contains(c.path("participants"), uid)) {
            throw Res.fail(403, Res.ACCESS_DENIED, "not your conversation");
        }
        return c;
    }

    static List<ObjectNode> messages(State s, ObjectNode c) {
        List<ObjectNode> res = s.where("messages", m -> m.path("conversationId").asInt() == Views.id(c));
        res.sort(Comparator.comparing(Views::id));
        return res;
    }

    private static ObjectNode last(State s, ObjectNode c) {
        List<ObjectNode> m = messages(s, c);
        return m.isEmpty() ? c : m.get(m.size() - 1);
    }

    static int unread(State s, ObjectNode c, int uid) {
        return s.where("messages", m -> m.path("conversationId").asInt() == Views.id(c) && m.path("recipientId").asInt() == uid && !m.path("read").asBoolean()).size();
    }

    private static void markRead(State s, ObjectNode c, int uid) {
        s.where("messages", m -> m.path("conversationId").asInt() == Views.id(c) && m.path("recipientId").asInt() == uid)
                .forEach(m -> m.put("read", true));
    }

    /** Unread messages by mailbox label, as Conversations.Counters.status. */
    static Map<String, Object> counters(State s, int uid) {
        List<Integer> status = new ArrayList<>();
        for (int label = 0; label < LABELS; label++) {
            int l = label, n = 0;
            for (ObjectNode c : s.where("conversations", c -> visible(c, uid) && inLabel(s, c, uid, l))) {
                n += unread(s, c, uid);
            }
            status.add(n);
        }
        return obj("status", status);
    }

    /** Stores a message from uid (with the request's files[i] attachments) and notifies the other participant. */
    private static ObjectNode send(State s, Req req, ObjectNode c, int uid, String content) {
        List<Req.Part> files = req.files("files\\[\\d+]|files");
        if (content.isEmpty() && files.isEmpty()) {
            throw Res.fail(400, Res.ERROR_EMPTY_MESSAGE, "empty message");
        }
        int to = Views.ints(c.path("participants")).stream().filter(p -> p != uid).findFirst().orElse(uid);
        ObjectNode m = s.newObject().put("conversationId", Views.id(c)).put("authorId", uid).put("recipientId", to)
                .put("content", content).put("createdAt", State.now()).put("read", false);
        for (Req.Part f : files) {
            String name = f.filename.replaceAll(".*[/\\\\]", "");
            ObjectNode a = s.newObject().put("name", name).put("contentType", f.contentType == null ? "application/octet-stream" : f.contentType);
            a.put("data", f.data);
            Views.array(m, "files").add(Views.id(s.insert("attachments", a)));
        }
        s.insert("messages", m);
        c.remove("deletedFor");
        notify(s, to, uid, "message", "alm:///conversations/" + Views.id(c));
        return m;
    }

    static Map<String, Object> member(State s, int uid) {
        ObjectNode u = s.get("users", uid);
        return obj("id", uid, "login", u == null ? null : u.path("username").asText(),
                "avatarUrl", u == null || !u.hasNonNull("avatar") ? null : Views.pictureUrl(s, u.get("avatar").asInt(), "_236x236"),
                "seller", u != null && u.path("seller").asBoolean());
    }

    static Map<String, Object> message(State s, ObjectNode m) {
        List<Object> files = new ArrayList<>();
        for (int id : Views.ints(m.path("files"))) {
            String name = s.get("attachments", id).path("name").asText();
            files.add(obj("path", name, "webPath", s.url("/personal/messaging/attachments/" + id + "/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"))));
        }
        return obj("id", Views.id(m), "conversationId", m.path("conversationId").asInt(), "author", obj("member", member(s, m.path("authorId").asInt()), "read", true),
                "content", m.path("content").asText(), "creationTime", Views.tzDate(m.get("createdAt")), "fileCount", files.size(), "files", files);
    }

    /** The conversation as entity/messaging/Conversation reads it; withMessages adds them all. */
    static Map<String, Object> conversation(State s, ObjectNode c, boolean withMessages) {
        List<ObjectNode> msgs = messages(s, c);
        List<Object> participants = new ArrayList<>(), list = new ArrayList<>();
        for (int p : Views.ints(c.path("participants"))) {
            participants.add(obj("member", member(s, p), "read", unread(s, c, p) == 0));
        }
        for (ObjectNode m : msgs) {
            list.add(message(s, m));
        }
        return obj("id", Views.id(c), "subject", c.path("subject").asText(), "type", c.path("type").asInt(), "referenceId", c.path("referenceId").asInt(),
                "participants", participants, "lastMessage", msgs.isEmpty() ? null : message(s, msgs.get(msgs.size() - 1)),
                "messageCount", msgs.size(), "messages", withMessages ? list : null);
    }

    /** A notification for userId (unread until marked), read by NotificationDAO and the counters. */
    static void notify(State s, int userId, int senderId, String type, String androidUrl) {
        s.insert("notifications", s.newObject().put("userId", userId).put("senderId", senderId).put("type", type)
                .put("androidUrl", androidUrl).put("read", false).put("createdAt", State.now()));
    }

    static Map<String, Object> notification(State s, JsonNode n) {
        ObjectNode from = s.get("users", n.path("senderId").asInt());
        return obj("id", Views.id(n), "success", true, "type", n.path("type").asText(), "created_at", n.path("createdAt").asText(null),
                "updated_at", n.path("viewedAt").asText(n.path("createdAt").asText(null)), "viewed_at", n.path("viewedAt").asText(null),
                "android_url", n.path("androidUrl").asText(null), "sender", from == null ? null : obj("id", Views.id(from),
                        "username", from.path("username").asText(), "isSeller", from.path("seller").asBoolean(), "isActive", true,
                        "profileUrl", s.url("/profile/" + Views.id(from))));
    }
}
