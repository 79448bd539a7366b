// Replacement server for the app's tests: purchases and sales, order details, order actions and evaluations.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static marketstub.Res.obj;

/**
 * An order {buyerId, sellerId, status, inProgress, createdAt, paidAt, shippedAt, receivedAt, entries: [{productId,
 * title, quantity, size, unitPrice}], productsAmount, shippingAmount, reduction, total, shippingMode, paymentMethod,
 * trackingNumber, promoCode, buyerMessage, billingAddress, shippingAddress, delay} goes
 * waiting_payment -> to_ship -> shipped -> finished through the actions below.
 */
public class OrderApi {
    static final String[][] STATUSES = {{"waiting_payment", "En attente de paiement"}, {"to_ship", "À expédier"},
            {"shipped", "Expédiée"}, {"finished", "Terminée"}};

    static void register(Router r, State s) {
        // OrdersDAO.get: ?page (from 1)&resultsByPage&type=purchases|sales&state=
        r.get("/orders", req -> {
            int uid = req.needUserId();
            String type = req.param("type", "purchases"), state = req.param("state");
            if (!type.equals("purchases") && !type.equals("sales")) {
                throw Res.fail(400, Res.INVALID_PARAMETERS, "unknown type " + type);
            }
            boolean sales = type.equals("sales");
            List<ObjectNode> mine = s.where("orders", o -> o.path(sales ? "sellerId" : "buyerId").asInt() == uid);
            mine.sort(Views.newestFirst());
            List<Object> filters = new ArrayList<>();
            String[][] kinds = sales ? STATUSES : new String[][]{{"current", "En cours"}, {"finished", "Terminées"}};
            for (String[] k : kinds) {
                filters.add(obj("label", k[1], "type", k[0], "total", mine.stream().filter(o -> matches(o, k[0], sales)).count(), "selected", k[0].equals(state)));
            }
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode o : mine) {
                if (state == null || matches(o, state, sales)) {
                    list.add(o);
                }
            }
            List<Object> page = new ArrayList<>();
            for (ObjectNode o : Res.page(list, req.intParam("page", 1), req.intParam("resultsByPage", 10), 1)) {
                page.add(view(s, o, req.user()));
            }
            return obj("orders", page, "meta", obj("filters", filters, "resultsCount", list.size(),
                    "purchaseCount", s.where("orders", o -> o.path("buyerId").asInt() == uid).size(),
                    "salesCount", s.where("orders", o -> o.path("sellerId").asInt() == uid).size()));
        });
        // OrderDAO.get
        r.get("/order/{id}", req -> view(s, party(s, req), req.user()));
        // OrderDAO.executeAction: form action plus the action's fields
        r.post("/order/{id}/action", req -> {
            ObjectNode o = party(s, req);
            int uid = req.needUserId();
            String type = req.need("action");
            Map<?, ?> action = actions(s, o, uid).stream().filter(a -> type.equals(a.get("type"))).findFirst()
                    .orElseThrow(() -> Res.fail(400, Res.ORDER_UPDATE_FAILED, "action " + type + " not available on this order"));
            for (Object f : (List<?>) action.get("requiredFields")) {
                String name = (String) ((Map<?, ?>) f).get("name");
                if (req.param(name, "").trim().isEmpty()) {
                    throw Res.fail(400, Res.MISSING_PARAMETERS, "missing " + name, name);
                }
            }
            String now = State.now();
            boolean buyer = uid == o.path("buyerId").asInt();
            switch (type) {
                case "confirm_payment_reception":
                    o.put("status", "to_ship").put("paidAt", now);
                    break;
                case "confirm_shipping":
                    o.put("status", "shipped").put("shippedAt", now).put("trackingNumber", req.param("trackingNumber").trim());
                    if (!req.param("comment", "").trim().isEmpty()) {
                        o.put("shippingComment", req.param("comment").trim());
                    }
                    break;
                case "confirm_expedition":
                    o.put("status", "finished").put("receivedAt", now).put("inProgress", false);
                    break;
                default: // evaluate_order
                    int grade = req.intParam("grade", 0);
                    if (grade < 1 || grade > 5) {
                        throw Res.fail(400, Res.INVALID_PARAMETERS, "grade must be 1 to 5", "grade");
                    }
                    ObjectNode e = s.newObject().put("userId", o.path(buyer ? "sellerId" : "buyerId").asInt()).put("authorId", uid)
                            .put("role", buyer ? "SELLER" : "BUYER").put("grade", grade).put("message", req.param("comment").trim())
                            .put("orderId", Views.id(o)).put("active", true).put("status", "VALIDATED").put("createdAt", now);
                    s.insert("evaluations", e);
                    if (buyer && "shipped".equals(o.path("status").asText())) {
                        o.put("status", "finished").put("receivedAt", now).put("inProgress", false);
                    }
            }
            MessagingApi.notify(s, o.path(buyer ? "sellerId" : "buyerId").asInt(), uid, "order_" + type, "alm:///orders/" + Views.id(o));
            return view(s, o, req.user());
        });
    }

    private static boolean matches(ObjectNode o, String state, boolean sales) {
        return sales ? state.equals(o.path("status").asText()) : state.equals("current") == o.path("inProgress").asBoolean();
    }

    /** The path's order, which the signed-in user bought or sold. */
    static ObjectNode party(State s, Req req) {
        int uid = req.needUserId();
        ObjectNode o = s.need("orders", req.pathInt("id", Res.ORDER_NOT_FOUND), Res.ORDER_NOT_FOUND);
        if (o.path("buyerId").asInt() != uid && o.path("sellerId").asInt() != uid) {
            throw Res.fail(403, Res.ORDER_NOT_ALLOWED, "not your order");
        }
        return o;
    }

    static Map<String, Object> field(String type, String label, String name) {
        return obj("type", type, "label", label, "name", name);
    }

    /** What the user may do on the order now, as Order.Action. */
    static List<Map<String, Object>> actions(State s, ObjectNode o, int uid) {
        boolean seller = uid == o.path("sellerId").asInt(), buyer = uid == o.path("buyerId").asInt();
        String st = o.path("status").asText();
        List<Map<String, Object>> res = new ArrayList<>();
        if (seller && st.equals("waiting_payment")) {
            res.add(obj("type", "confirm_payment_reception", "label", "Confirmer la réception du paiement", "requiredFields", List.of(), "optionalFields", List.of(), "importanceLevel", 0));
        } else if (seller && st.equals("to_ship")) {
            res.add(obj("type", "confirm_shipping", "label", "Confirmer l'expédition", "requiredFields", List.of(field("text", "Numéro de suivi", "trackingNumber")),
                    "optionalFields", List.of(field("textarea", "Message pour l'acheteur", "comment")), "importanceLevel", 0));
        } else if (buyer && st.equals("shipped")) {
            res.add(obj("type", "confirm_expedition", "label", "Confirmer la réception", "requiredFields", List.of(), "optionalFields", List.of(), "importanceLevel", 0));
        }
        boolean given = !s.where("evaluations", e -> e.path("orderId").asInt() == Views.id(o) && e.path("authorId").asInt() == uid).isEmpty();
        if (!given && (buyer && (st.equals("shipped") || st.equals("finished")) || seller && st.equals("finished"))) {
            res.add(obj("type", "evaluate_order", "label", buyer ? "Évaluer le vendeur" : "Évaluer l'acheteur",
                    "requiredFields", List.of(field("rating", "Note", "grade"), field("textarea", "Commentaire", "comment")), "optionalFields", List.of(), "importanceLevel", 1));
        }
        return res;
    }

    private static Map<String, Object> evaluation(State s, ObjectNode o, String who, int uid) {
        for (ObjectNode e : s.where("evaluations", e -> e.path("orderId").asInt() == Views.id(o) && e.path(who).asInt() == uid)) {
            return obj("grade", e.path("grade").asDouble(), "message", e.path("message").asText(null));
        }
        return null;
    }

    private static JsonNode plusDays(State s, JsonNode iso, int days) {
        return iso == null || !iso.isTextual() ? null : s.mapper.valueToTree(OffsetDateTime.parse(iso.asText()).plusDays(days).toString());
    }

    /** The order as entity/order/Order reads it, for the viewer (buyer or seller). */
    static Map<String, Object> view(State s, ObjectNode o, ObjectNode viewer) {
        int oid = Views.id(o), uid = viewer == null ? 0 : Views.id(viewer);
        ObjectNode buyer = s.get("users", o.path("buyerId").asInt()), seller = s.get("users", o.path("sellerId").asInt());
        List<Object> entries = new ArrayList<>();
        int count = 0;
        for (JsonNode e : o.path("entries")) {
            ObjectNode p = s.get("products", e.path("productId").asInt());
            double unit = e.path("unitPrice").asDouble();
            int q = e.path("quantity").asInt(1);
            count += q;
            String size = e.path("size").asText(null);
            entries.add(obj("id", entries.size() + 1, "amount", unit * q, "quantity", q, "price", (int) unit,
                    "product", p != null ? Views.product(s, p, viewer, false) : obj("id", e.path("productId").asInt(), "title", e.path("title").asText(), "price", unit),
                    "size", size == null ? null : obj(size, p == null ? size : Views.sizesMap(s, p).getOrDefault(size, size)),
                    "productCategoryId", p == null || p.path("categories").size() == 0 ? null : p.get("categories").get(0).asText()));
        }
        String st = o.path("status").asText();
        String label = st;
        for (String[] k : STATUSES) {
            label = k[0].equals(st) ? k[1] : label;
        }
        boolean live = o.path("inProgress").asBoolean();
        JsonNode shipEstimate = live ? plusDays(s, o.hasNonNull("paidAt") ? o.get("paidAt") : o.get("createdAt"), o.path("delay").asInt(3)) : null;
        ObjectNode mode = s.get("shippingModes", o.path("shippingMode").asInt());
        Integer conv = s.where("conversations", c -> c.path("type").asInt() == 3 && c.path("referenceId").asInt() == oid && Views.contains(c.path("participants"), uid))
                .stream().map(Views::id).findFirst().orElse(null);
        return obj("id", oid, "dateOk", Views.tzDate(o.get("createdAt")), "datePaymentSent", Views.tzDate(o.get("paidAt")),
                "datePaymentReceived", Views.tzDate(o.get("paidAt")), "dateOrderSent", Views.tzDate(o.get("shippedAt")),
                "dateOrderReceived", Views.tzDate(o.get("receivedAt")), "dateOrderFinished", Views.tzDate(o.get("receivedAt")),
                "estimatedShippingDate", Views.tzDate(shipEstimate),
                "dateOrderReceivedEstimated", live ? Views.tzDate(plusDays(s, o.hasNonNull("shippedAt") ? o.get("shippedAt") : shipEstimate, 3)) : null,
                "statusLabel", label, "statusName", st, "promoCode", o.path("promoCode").asText(null), "inProgress", live,
                "seller", seller == null ? null : Views.user(s, seller, viewer, false), "buyer", buyer == null ? null : Views.user(s, buyer, viewer, false),
                "meta", obj("totalFDP", o.path("shippingAmount").asDouble(), "total", o.path("total").asDouble(), "productCount", count),
                "entries", entries, "billingAddress", Views.address(o.get("billingAddress")), "shippingAddress", Views.address(o.get("shippingAddress")),
                "Expedition", mode == null ? null : obj("id", String.valueOf(Views.id(mode)), "label", mode.path("label").asText()),
                "numPackageTrack", o.path("trackingNumber").asText(null), "paymentMethod", obj("id", o.path("paymentMethod").asText(null)),
                "scheduledPayments", o.get("scheduledPayments"), "actions", actions(s, o, uid), "buyerMessage", o.path("buyerMessage").asText(null),
                "Evaluations", obj("given", evaluation(s, o, "authorId", uid), "received", evaluation(s, o, "userId", uid)), "conversation_id", conv);
    }
}
