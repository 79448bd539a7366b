// Replacement server for the app's tests: the cart (one part per seller), vouchers, checkout, payment page and order summary.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static marketstub.Res.obj;

/**
 * A cart container {owner: "u{userId}" or "d{uId header}", destination, shippingAddressId, billingAddressId,
 * sellers: {sellerId: {shippingMode, buyerMessage}}, vouchers: [{id, type, code, sellerId | giftCardId}]} holds
 * the cartItems {userId | deviceId, productId, quantity, size}; a cart's id is its seller's id. Checkout makes
 * an orderContainers record {userId, paymentMethod, amountToPay, pending: [orders], placed, orderIds}.
 */
public class CartApi {
    static final List<String> OFFLINE = List.of("CHEQUE", "VIREMENT");
    static final List<String> REDIRECTED = List.of("CB", "CBx3", "PAYPAL", "PAYPAL_MONO");
    static final double CB3X_THRESHOLD = 100;
    private static final Pattern LINE = Pattern.compile("cartContainer\\[carts]\\[(\\d+)]\\[products]\\[(\\d+)]\\[(qte|size)]");
    private static final Pattern CART = Pattern.compile("cartContainer\\[carts]\\[(\\d+)]\\[(buyerMessage|shippingMode)]");
    private static final Pattern TOP = Pattern.compile("cartContainer\\[(destination|billingAddressId|shippingAddressId)]");

    /** One seller's part of the cart, computed from the state. */
    static class Part {
        ObjectNode seller;
        List<ObjectNode> items = new ArrayList<>();
        double products, shipping, reduction;
        ObjectNode mode;
        String promoCode;
        List<Object> errors = new ArrayList<>(), expeditions = new ArrayList<>(), vouchers = new ArrayList<>();
        Map<String, Object> lines = new LinkedHashMap<>();
        boolean blocking;

        double total() {
            return products - reduction + shipping;
        }
    }

    /** The whole cart with its totals. */
    static class Calc {
        List<Part> parts = new ArrayList<>();
        List<Object> errors = new ArrayList<>(), gifts = new ArrayList<>(), methods = new ArrayList<>();
        List<String> methodIds = new ArrayList<>();
        List<Integer> giftCardIds = new ArrayList<>();
        double total, gift;
        JsonNode shipping, billing;
        boolean blocking;
    }

    static void register(Router r, State s) {
        // CartDAO.get: ?summary=0|1&features[apps.cb3x]=on|off
        r.get("/cart/container", req -> view(s, container(s, req), req));
        // CartDAO.add: ?productIds[]=&productQuantities[id]=&productSizes[id]=
        r.post("/cart/container", req -> {
            ObjectNode cont = container(s, req);
            List<String> ids = req.params("productIds");
            if (ids.isEmpty()) {
                throw Res.fail(400, Res.MISSING_PARAMETERS, "missing productIds");
            }
            ObjectNode u = req.user();
            for (String id : ids) {
                ObjectNode p = s.need("products", Req.num(id, Res.PRODUCT_NOT_FOUND), Res.PRODUCT_NOT_FOUND);
                if (!"online".equals(p.path("status").asText())) {
                    throw Res.fail(404, Res.PRODUCT_DISABLED, "product " + id + " is offline");
                }
                if (u != null && p.path("sellerId").asInt() == Views.id(u)) {
                    throw Res.fail(400, Res.CANNOT_BUY_TO_HIMSELF, "your own product");
                }
                String size = req.param("productSizes[" + id + "]");
                checkSize(s, p, size);
                ObjectNode item = items(s, cont).stream().filter(c -> c.path("productId").asInt() == Views.id(p)).findFirst().orElse(null);
                int q = req.intParam("productQuantities[" + id + "]", 1);
                if (item == null) {
                    item = s.newObject().put("productId", Views.id(p)).put("quantity", 0);
                    String owner = cont.path("owner").asText();
                    if (owner.startsWith("u")) {
                        item.put("userId", Integer.parseInt(owner.substring(1)));
                    } else {
                        item.put("deviceId", owner.substring(1));
                    }
                    s.insert("cartItems", item);
                }
                item.put("quantity", item.path("quantity").asInt() + Math.max(1, q));
                if (size != null && !size.isEmpty()) {
                    item.put("size", size);
                }
            }
            return view(s, cont, req);
        });
        // CartDAO.edit: one cartContainer[...] key in the query
        r.put("/cart/container", req -> edit(s, req));
        // CartDAO.remove: ?productIds[]=&cartIds[]=&moveToFavorites=1
        r.delete("/cart/container", req -> {
            ObjectNode cont = container(s, req);
            List<String> pids = req.params("productIds"), cids = req.params("cartIds");
            boolean fav = req.intParam("moveToFavorites", 0) == 1;
            ObjectNode u = fav ? req.needUser() : req.user();
            for (ObjectNode c : items(s, cont)) {
                ObjectNode p = s.get("products", c.path("productId").asInt());
                String seller = sellerOf(s, c);
                boolean hit = pids.isEmpty() ? cids.contains(seller) : pids.contains(c.path("productId").asText()) && (cids.isEmpty() || cids.contains(seller));
                if (hit) {
                    s.remove("cartItems", Views.id(c));
                    if (fav && p != null && !Views.contains(u.path("favoriteProducts"), Views.id(p))) {
                        Views.array(u, "favoriteProducts").insert(0, Views.id(p));
                        Views.track(s, "productFavorites", p, u);
                    }
                }
            }
            return view(s, cont, req);
        });
        // VoucherDAO.addVoucher: ?code= -> Voucher {code, voucherType, result, cartContainer}
        r.post("/cart/container/discount-vouchers", req -> addVoucher(s, req, container(s, req)));
        // CartDAO.removeVoucher: ?voucherId=&voucherType=
        r.delete("/cart/container/discount-vouchers", req -> {
            ObjectNode cont = container(s, req);
            ArrayNode vs = Views.array(cont, "vouchers");
            int id = req.intParam("voucherId", 0);
            for (int i = 0; i < vs.size(); i++) {
                if (vs.get(i).path("id").asInt() == id && vs.get(i).path("type").asText().equals(req.param("voucherType", vs.get(i).path("type").asText()))) {
                    vs.remove(i);
                    return view(s, cont, req);
                }
            }
            throw Res.fail(404, Res.COMMAND_VOUCHER_ERROR, "no voucher " + id + " in the cart");
        });
        // CartDAO.checkout: ?paymentMethodId=&features[...]
        r.post("/cart/container/checkout", req -> checkout(s, req));
        // SummaryDAO.summary: ?orderContainerId=
        r.get("/cart/container/checkout/summary", req -> {
            ObjectNode u = req.needUser();
            ObjectNode oc = s.need("orderContainers", Req.num(req.need("orderContainerId"), Res.CART_NOT_FOUND), Res.CART_NOT_FOUND);
            if (oc.path("userId").asInt() != Views.id(u)) {
                throw Res.fail(403, Res.ORDER_NOT_ALLOWED, "not your order");
            }
            if (!oc.path("placed").asBoolean()) {
                throw Res.fail(400, Res.ORDER_PAYMENT_ERROR, "order not paid");
            }
            List<Object> orders = new ArrayList<>(), sellers = new ArrayList<>(), suggested = new ArrayList<>();
            List<Integer> sellerIds = new ArrayList<>();
            for (int id : Views.ints(oc.path("orderIds"))) {
                ObjectNode o = s.get("orders", id);
                orders.add(OrderApi.view(s, o, u));
                sellerIds.add(o.path("sellerId").asInt());
                sellers.add(Views.user(s, s.get("users", o.path("sellerId").asInt()), u, true));
            }
            for (ObjectNode x : s.where("users", x -> x.path("seller").asBoolean() && !sellerIds.contains(Views.id(x)) && Views.id(x) != Views.id(u)
                    && !Views.onlineProducts(s, Views.id(x)).isEmpty())) {
                if (suggested.size() < 4) {
                    suggested.add(Views.user(s, x, u, true));
                }
            }
            return obj("id", Views.id(oc), "orderContainer", obj("id", Views.id(oc), "userId", Views.id(u), "orders", orders),
                    "sellerSuggestions", obj("orderSellers", sellers, "suggestedSellers", suggested));
        });
        // the checkout's payment page (CartPaymentFragment): refused (error page) unless State.markNextPaymentPaid() was called
        r.get("/api/cart/payment/pay/{id}", req -> {
            ObjectNode oc = s.get("orderContainers", req.pathInt("id", Res.CART_NOT_FOUND));
            String q = "?orderContainerId=" + req.pathParam("id");
            if (oc == null || oc.path("placed").asBoolean() || !inStock(s, oc)) {
                return Res.redirect(s.url("/api/cart/payment/error" + q));
            }
            if (!s.takeNextPaymentPaid()) {
                oc.put("cancelledAt", State.now());
                return Res.redirect(s.url("/api/cart/payment/error" + q));
            }
            place(s, oc, true);
            return Res.redirect(s.url("/api/cart/payment/success" + q));
        });
        r.get("/api/cart/payment/{result}", req -> Res.bytes(200, "text/html; charset=utf-8",
                ("<html><body><p>Paiement : " + req.pathParam("result") + "</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** The amount rounded to the cent. */
    static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static Map<String, Object> error(String type, String label, String level) {
        return obj("type", type, "label", label, "level", level);
    }

    private static void checkSize(State s, ObjectNode p, String size) {
        if (size != null && !size.isEmpty() && !Views.strings(p.path("sizes")).contains(size)) {
            throw Res.fail(400, Res.PRODUCT_NOT_ALLOWED_SIZE, "size " + size + " not offered");
        }
    }

    /** The caller's cart container: the signed-in user's, else the device's (uId header); a device cart joins the user's on sign-in. */
    static ObjectNode container(State s, Req req) {
        ObjectNode u = req.user();
        String dev = req.header("uId");
        if (u == null && (dev == null || dev.isEmpty())) {
            throw Res.fail(401, Res.USER_NOT_CONNECTED, "no user and no device id");
        }
        if (u != null && dev != null) {
            for (ObjectNode c : s.where("cartItems", c -> dev.equals(c.path("deviceId").asText(null)))) {
                ObjectNode same = s.where("cartItems", x -> x.path("userId").asInt(-1) == Views.id(u)
                        && x.path("productId").asInt() == c.path("productId").asInt()).stream().findFirst().orElse(null);
                if (same != null) {
                    same.put("quantity", same.path("quantity").asInt() + c.path("quantity").asInt());
                    s.remove("cartItems", Views.id(c));
                } else {
                    c.remove("deviceId");
                    c.put("userId", Views.id(u));
                }
            }
        }
        String owner = u != null ? "u" + Views.id(u) : "d" + dev;
        ObjectNode cont = s.where("cartContainers", c -> owner.equals(c.path("owner").asText())).stream().findFirst().orElse(null);
        if (cont == null) {
            cont = s.insert("cartContainers", s.newObject().put("owner", owner).put("destination", u == null ? "FR" : u.path("country").asText("FR")));
        }
        return cont;
    }

    static String sellerOf(State s, ObjectNode item) {
        ObjectNode p = s.get("products", item.path("productId").asInt());
        return p == null ? "" : p.path("sellerId").asText();
    }

    static List<ObjectNode> items(State s, ObjectNode cont) {
        String o = cont.path("owner").asText();
        return s.where("cartItems", c -> o.equals(c.hasNonNull("userId") ? "u" + c.get("userId").asInt() : "d" + c.path("deviceId").asText()));
    }

    /** The container's address (or the user's first one), null when there is none. */
    private static ObjectNode address(State s, ObjectNode cont, String field) {
        String o = cont.path("owner").asText();
        if (!o.startsWith("u")) {
            return null;
        }
        int uid = Integer.parseInt(o.substring(1));
        ObjectNode a = cont.hasNonNull(field) ? s.get("addresses", cont.get(field).asInt()) : null;
        if (a != null && a.path("userId").asInt() == uid) {
            return a;
        }
        return s.where("addresses", x -> x.path("userId").asInt() == uid).stream().findFirst().orElse(null);
    }

    /** order: the order page's checks too (summary=1, checkout). */
    static Calc compute(State s, ObjectNode cont, ObjectNode viewer, boolean cb3x, boolean order) {
        Calc c = new Calc();
        Map<Integer, Part> parts = new LinkedHashMap<>();
        for (ObjectNode item : items(s, cont)) {
            ObjectNode p = s.get("products", item.path("productId").asInt());
            if (p == null) {
                s.remove("cartItems", Views.id(item));
                continue;
            }
            parts.computeIfAbsent(p.path("sellerId").asInt(), k -> {
                Part part = new Part();
                part.seller = s.get("users", k);
                return part;
            }).items.add(item);
        }
        String dest = cont.path("destination").asText("FR");
        ObjectNode sellersConf = Views.child(cont, "sellers");
        for (Map.Entry<Integer, Part> e : parts.entrySet()) {
            Part part = e.getValue();
            ObjectNode seller = part.seller;
            ObjectNode conf = Views.child(sellersConf, String.valueOf(e.getKey()));
            Map<Integer, double[]> modes = null;
            for (ObjectNode item : part.items) {
                ObjectNode p = s.get("products", item.path("productId").asInt());
                int q = item.path("quantity").asInt(1), stock = p.path("quantity").asInt();
                double unit = Views.effectivePrice(p);
                List<Object> errs = new ArrayList<>();
                if (!"online".equals(p.path("status").asText())) {
                    errs.add(error("product_disabled", "Ce produit n'est plus en vente", "error"));
                } else if (q > stock) {
                    errs.add(error("quantity", stock == 0 ? "Ce produit n'est plus disponible" : "Plus que " + stock + " exemplaire(s) disponible(s)", "error"));
                }
                if (p.path("sizes").size() > 0 && item.path("size").asText("").isEmpty()) {
                    errs.add(error("cart_entry.size_missing", "Choisissez une taille", "error"));
                }
                part.blocking |= !errs.isEmpty();
                part.products += unit * q;
                part.lines.put(String.valueOf(Views.id(p)), obj("id", Views.id(p), "cartEntryId", Views.id(item), "productId", Views.id(p),
                        "priceRaw", unit, "specialPriceRaw", p.path("discountPrice").asDouble(0), "originalPriceRaw", p.path("price").asDouble(),
                        "totalPriceRaw", unit * q, "availableQuantity", stock, "availableSizes", Views.sizesMap(s, p), "errors", errs,
                        "selectedQuantity", q, "selectedSize", item.path("size").asText(null), "product", Views.product(s, p, viewer, false)));
                // the modes every product of the seller ships to dest with: {first item price, additional price} by mode
                Map<Integer, double[]> mine = new LinkedHashMap<>();
                ObjectNode prof = Views.profileOf(s, p);
                if (prof != null) {
                    for (JsonNode fee : prof.path("fees")) {
                        if (dest.equals(fee.path("country").asText())) {
                            mine.put(fee.path("mode").asInt(), new double[]{fee.path("price").asDouble(), fee.path("additionalPrice").asDouble()});
                        }
                    }
                }
                if (modes == null) {
                    modes = new LinkedHashMap<>();
                    for (Map.Entry<Integer, double[]> m : mine.entrySet()) {
                        modes.put(m.getKey(), new double[]{m.getValue()[0], m.getValue()[1] * q, m.getValue()[1]});
                    }
                } else {
                    modes.keySet().retainAll(mine.keySet());
                    for (Map.Entry<Integer, double[]> m : modes.entrySet()) {
                        double[] f = mine.get(m.getKey()), acc = m.getValue();
                        acc[1] += f[1] * q;
                        if (f[0] > acc[0]) {
                            acc[0] = f[0];
                            acc[2] = f[1];
                        }
                    }
                }
            }
            // shipping: the dearest first-item price, plus the additional price of every other item
            double free = seller.path("freeShippingFrom").asDouble(0);
            Map<Integer, Double> prices = new LinkedHashMap<>();
            for (Map.Entry<Integer, double[]> m : modes.entrySet()) {
                double[] a = m.getValue();
                prices.put(m.getKey(), free > 0 && part.products >= free ? 0 : a[0] + a[1] - a[2]);
            }
            // the buyer's choice, else the cheapest mode
            Integer chosen = conf.hasNonNull("shippingMode") && prices.containsKey(conf.get("shippingMode").asInt()) ? conf.get("shippingMode").asInt() : null;
            boolean fixed = chosen != null;
            for (Map.Entry<Integer, Double> m : prices.entrySet()) {
                if (!fixed && (chosen == null || m.getValue() < prices.get(chosen))) {
                    chosen = m.getKey();
                }
            }
            for (Map.Entry<Integer, Double> m : prices.entrySet()) {
                ObjectNode mode = s.get("shippingModes", m.getKey());
                part.expeditions.add(obj("id", m.getKey(), "label", mode == null ? null : mode.path("label").asText(), "price", m.getValue(),
                        "selected", m.getKey().equals(chosen), "deliveryCountryCode", dest));
            }
            if (chosen == null) {
                part.errors.add(error("destination", seller.path("title").asText(seller.path("username").asText()) + " ne livre pas en " + Views.countryLabel(s, dest), "error"));
                part.blocking = true;
            } else {
                part.mode = s.get("shippingModes", chosen);
                part.shipping = prices.get(chosen);
            }
            // the seller's discount vouchers applied to this part
            for (JsonNode v : cont.path("vouchers")) {
                if ("discount_voucher".equals(v.path("type").asText()) && v.path("sellerId").asInt() == e.getKey()) {
                    JsonNode dv = discount(seller, v.path("code").asText());
                    String why = dv == null ? "ce code n'existe plus" : refusal(dv, part.products);
                    if (why == null) {
                        String red = dv.path("reduction").asText("0");
                        part.reduction += red.endsWith("%") ? part.products * Double.parseDouble(red.replace("%", "").trim()) / 100 : Double.parseDouble(red);
                        part.promoCode = dv.path("code").asText();
                    } else {
                        part.errors.add(error("voucher", "Le code " + v.path("code").asText() + " ne s'applique pas : " + why, "warning"));
                    }
                    part.vouchers.add(obj("id", v.path("id").asInt(), "code", v.path("code").asText(), "voucherType", "discount_voucher",
                            "date", dv == null ? null : dv.path("date").asText(null), "reduc", dv == null ? null : dv.path("reduction").asText(null),
                            "limite", dv == null ? null : dv.path("limit").asText(null), "for_wat", null));
                }
            }
            part.reduction = cents(Math.min(part.reduction, part.products));
            c.parts.add(part);
            c.total += part.total();
            c.blocking |= part.blocking;
            // payment: only the methods every seller of the cart accepts
            List<String> accepted = Views.strings(seller.path("paymentMethods"));
            if (c.parts.size() == 1) {
                c.methodIds.addAll(accepted);
            } else {
                c.methodIds.retainAll(accepted);
            }
        }
        for (JsonNode v : cont.path("vouchers")) {
            ObjectNode gc = "gift_voucher".equals(v.path("type").asText()) ? s.get("giftCards", v.path("giftCardId").asInt()) : null;
            if (gc != null) {
                c.gifts.add(obj("id", v.path("id").asInt(), "code", gc.path("code").asText(), "voucherType", "gift_voucher", "amount", money(gc.path("amount").asDouble())));
                c.gift += gc.path("amount").asDouble();
                c.giftCardIds.add(Views.id(gc));
            }
        }
        c.gift = Math.min(c.gift, c.total);
        if (!c.parts.isEmpty() && c.methodIds.isEmpty()) {
            c.errors.add(error("payment", "Aucun moyen de paiement n'est accepté par tous les vendeurs de votre panier", "error"));
            c.blocking = true;
        }
        double toPay = c.total - c.gift;
        if (cb3x && c.methodIds.contains("CB") && toPay >= CB3X_THRESHOLD) {
            c.methodIds.add("CBx3");
        }
        for (String m : c.methodIds) {
            List<Object> scheduled = null;
            if (m.equals("CBx3")) {
                scheduled = new ArrayList<>();
                double share = Math.floor(toPay / 3 * 100) / 100;
                for (int i = 0; i < 3; i++) {
                    scheduled.add(obj("date", Views.tzDate(s.mapper.valueToTree(OffsetDateTime.now().withNano(0).plusMonths(i).toString())),
                            "amount", i < 2 ? share : cents(toPay - 2 * share), "state", 0));
                }
            }
            c.methods.add(obj("id", m, "feesBase", 0, "feesType", 0, "threshold", m.equals("CBx3") ? CB3X_THRESHOLD : 0,
                    "scheduledPayments", scheduled, "wrongExpirationDate", false));
        }
        c.shipping = address(s, cont, "shippingAddressId");
        c.billing = address(s, cont, "billingAddressId");
        if (order && c.shipping != null && !c.parts.isEmpty() && !dest.equals(c.shipping.path("country").asText())) {
            c.errors.add(error("address", "Votre adresse de livraison n'est pas en " + Views.countryLabel(s, dest), "error"));
            c.blocking = true;
        }
        return c;
    }

    static JsonNode discount(ObjectNode seller, String code) {
        for (JsonNode dv : seller.path("discountVouchers")) {
            if (dv.path("code").asText().equalsIgnoreCase(code)) {
                return dv;
            }
        }
        return null;
    }

    /** Why the discount voucher does not apply to that amount, null when it does. */
    static String refusal(JsonNode dv, double amount) {
        if (dv.hasNonNull("date") && LocalDate.parse(dv.get("date").asText()).isBefore(LocalDate.now())) {
            return "ce code a expiré";
        }
        double limit = dv.path("limit").asDouble(0);
        return amount < limit ? "montant minimum de " + money(limit) + " € non atteint" : null;
    }

    /** The cart as entity/cart/Carts reads it. */
    static Map<String, Object> view(State s, ObjectNode cont, Req req) {
        Calc c = compute(s, cont, req.user(), "on".equals(req.param("features[apps.cb3x]")), req.intParam("summary", 0) == 1);
        List<Object> carts = new ArrayList<>();
        String dest = cont.path("destination").asText("FR");
        for (Part p : c.parts) {
            JsonNode conf = cont.path("sellers").path(String.valueOf(Views.id(p.seller)));
            carts.add(obj("id", Views.id(p.seller), "cartId", Views.id(p.seller), "shopId", Views.id(p.seller),
                    "seller", Views.user(s, p.seller, req.user(), false), "selectedDeliveryCountryCode", dest,
                    "specialInstructions", conf.path("buyerMessage").asText(null), "expeditions", p.expeditions,
                    "totalRaw", p.total(), "discountVouchers", p.vouchers, "giftVouchers", List.of(), "productsAmountRaw", p.products,
                    "reductionAmountRaw", p.reduction, "shippingAmountRaw", p.shipping, "errors", p.errors, "products", p.lines));
        }
        Map<String, Object> countries = new LinkedHashMap<>();
        s.seed("countries").fields().forEachRemaining(e -> countries.put(e.getKey(), e.getValue().asText()));
        return obj("id", Views.id(cont), "success", "ok", "carts", carts, "disableSubmitButton", c.blocking, "errors", c.errors,
                "availableDeliveryCountries", countries, "shippingAddress", Views.address(c.shipping), "billingAddress", Views.address(c.billing),
                "selectedDeliveryCountryCode", dest, "giftVouchers", c.gifts, "paymentMethods", c.methods,
                "amountStillToPay", cents(c.total - c.gift), "totalRaw", cents(c.total),
                "redirection", false, "url", null, "orderContainerId", 0);
    }

    private static Object edit(State s, Req req) {
        ObjectNode cont = container(s, req);
        Map<String, List<String>> all = new LinkedHashMap<>(req.query());
        all.putAll(req.form());
        boolean known = false;
        for (Map.Entry<String, List<String>> e : all.entrySet()) {
            String v = e.getValue().isEmpty() ? "" : e.getValue().get(0);
            Matcher line = LINE.matcher(e.getKey()), cart = CART.matcher(e.getKey()), top = TOP.matcher(e.getKey());
            if (line.matches()) {
                known = true;
                ObjectNode item = line(s, cont, line.group(1), line.group(2));
                if (line.group(3).equals("qte")) {
                    int q;
                    try {
                        q = Integer.parseInt(v.trim());
                    } catch (NumberFormatException x) {
                        q = 0;
                    }
                    if (q < 1) {
                        throw Res.fail(400, Res.INVALID_PARAMETERS, "bad quantity " + v);
                    }
                    item.put("quantity", q);
                } else {
                    checkSize(s, s.get("products", item.path("productId").asInt()), v);
                    item.put("size", v);
                }
            } else if (cart.matches()) {
                known = true;
                String sid = cart.group(1);
                if (items(s, cont).stream().noneMatch(c -> sid.equals(sellerOf(s, c)))) {
                    throw Res.fail(404, Res.CART_NOT_FOUND, "no cart " + sid);
                }
                ObjectNode conf = Views.child(Views.child(cont, "sellers"), sid);
                if (cart.group(2).equals("buyerMessage")) {
                    conf.put("buyerMessage", v.trim());
                } else {
                    Calc c = compute(s, cont, req.user(), false, false);
                    Part part = c.parts.stream().filter(p -> String.valueOf(Views.id(p.seller)).equals(sid)).findFirst().get();
                    if (part.expeditions.stream().noneMatch(x -> String.valueOf(((Map<?, ?>) x).get("id")).equals(v.trim()))) {
                        throw Res.fail(400, Res.SHIPPING_MOD_NOT_ALLOWED, "shipping mode " + v + " not offered");
                    }
                    conf.put("shippingMode", Integer.parseInt(v.trim()));
                }
            } else if (top.matches()) {
                known = true;
                if (top.group(1).equals("destination")) {
                    if (!s.seed("countries").has(v)) {
                        throw Res.fail(400, Res.COUNTRY_NOT_FOUND, "unknown country " + v);
                    }
                    cont.put("destination", v);
                } else {
                    ObjectNode u = req.needUser();
                    ObjectNode a = s.need("addresses", Req.num(v, Res.ADDRESS_NOT_FOUND), Res.ADDRESS_NOT_FOUND);
                    if (a.path("userId").asInt() != Views.id(u)) {
                        throw Res.fail(403, Res.ADDRESS_NOT_FOR_THIS_USER, "not your address");
                    }
                    cont.put(top.group(1), Views.id(a));
                    if (top.group(1).equals("shippingAddressId")) {
                        cont.put("destination", a.path("country").asText());
                    }
                }
            }
        }
        if (!known) {
            throw Res.fail(400, Res.MISSING_PARAMETERS, "nothing to change");
        }
        return view(s, cont, req);
    }

    private static ObjectNode line(State s, ObjectNode cont, String sellerId, String productId) {
        for (ObjectNode c : items(s, cont)) {
            if (c.path("productId").asText().equals(productId) && sellerOf(s, c).equals(sellerId)) {
                return c;
            }
        }
        throw Res.fail(404, Res.CART_NOT_FOUND, "product " + productId + " not in cart " + sellerId);
    }

    private static Object addVoucher(State s, Req req, ObjectNode cont) {
        String code = req.need("code").trim();
        Calc c = compute(s, cont, req.user(), false, false);
        String type = "discount_voucher", fail = null;
        ObjectNode applied = s.newObject().put("code", code);
        ObjectNode gc = s.where("giftCards", g -> g.path("code").asText().equalsIgnoreCase(code)).stream().findFirst().orElse(null);
        Part part = null;
        JsonNode dv = null;
        for (Part p : c.parts) {
            if (discount(p.seller, code) != null) {
                part = p;
                dv = discount(p.seller, code);
            }
        }
        boolean taken = false;
        for (JsonNode v : cont.path("vouchers")) {
            taken |= v.path("code").asText().equalsIgnoreCase(code);
        }
        if (gc != null) {
            type = "gift_voucher";
            fail = gc.hasNonNull("usedBy") ? "Ce chèque cadeau a déjà été utilisé" : c.parts.isEmpty() ? "Votre panier est vide" : null;
            applied.put("giftCardId", Views.id(gc)).put("code", gc.path("code").asText());
        } else if (dv == null) {
            boolean exists = s.where("users", u -> discount(u, code) != null).size() > 0;
            fail = exists ? "Ce code ne s'applique à aucun article de votre panier" : "Le code « " + code + " » n'est pas valide";
        } else {
            fail = refusal(dv, part.products);
            fail = fail == null ? null : "Ce code ne s'applique pas : " + fail;
            applied.put("sellerId", Views.id(part.seller)).put("code", dv.path("code").asText());
        }
        if (fail == null && taken) {
            fail = "Ce code est déjà utilisé dans votre panier";
        }
        if (fail == null) {
            applied.put("id", s.nextId("appliedVouchers")).put("type", type);
            Views.array(cont, "vouchers").add(applied);
        }
        return obj("id", fail == null ? applied.get("id").asInt() : null, "code", applied.path("code").asText(), "voucherType", type,
                "result", obj("handled", true, "success", fail == null, "messages", fail == null ? List.of("Le code " + applied.path("code").asText() + " a été ajouté") : List.of(fail),
                        "voucherType", type), "cartContainer", view(s, cont, req));
    }

    private static Object checkout(State s, Req req) {
        ObjectNode u = req.needUser();
        ObjectNode cont = container(s, req);
        Calc c = compute(s, cont, u, "on".equals(req.param("features[apps.cb3x]")), true);
        if (c.parts.isEmpty()) {
            throw Res.fail(400, Res.CART_NOT_FOUND, "the cart is empty");
        }
        if (c.shipping == null || c.billing == null) {
            throw Res.fail(400, Res.MISSING_PARAMETERS, "missing shipping or billing address");
        }
        if (c.blocking) {
            throw Res.fail(400, Res.ORDER_CONFIRMATION_ERROR, "the cart has errors to fix");
        }
        String method = req.param("paymentMethodId", "");
        double toPay = cents(c.total - c.gift);
        if (toPay > 0 && !c.methodIds.contains(method)) {
            throw Res.fail(400, Res.INVALID_PARAMETERS, "payment method " + method + " not available");
        }
        ObjectNode oc = s.newObject().put("userId", Views.id(u)).put("paymentMethod", toPay > 0 ? method : "CHEQUEKDO").put("amountToPay", toPay)
                .put("createdAt", State.now()).put("placed", false);
        c.giftCardIds.forEach(Views.array(oc, "giftCardIds")::add);
        ArrayNode pending = oc.putArray("pending");
        for (Part p : c.parts) {
            ObjectNode o = pending.addObject().put("buyerId", Views.id(u)).put("sellerId", Views.id(p.seller)).put("inProgress", true)
                    .put("productsAmount", p.products).put("shippingAmount", p.shipping).put("reduction", p.reduction).put("total", cents(p.total()))
                    .put("shippingMode", Views.id(p.mode)).put("paymentMethod", oc.get("paymentMethod").asText()).put("promoCode", p.promoCode)
                    .put("buyerMessage", cont.path("sellers").path(String.valueOf(Views.id(p.seller))).path("buyerMessage").asText(null));
            o.set("billingAddress", c.billing.deepCopy());
            o.set("shippingAddress", c.shipping.deepCopy());
            int delay = 0;
            ArrayNode entries = o.putArray("entries");
            for (ObjectNode item : p.items) {
                ObjectNode prod = s.get("products", item.path("productId").asInt());
                delay = Math.max(delay, prod.path("delay").asInt(0));
                entries.addObject().put("productId", Views.id(prod)).put("title", prod.path("title").asText()).put("quantity", item.path("quantity").asInt(1))
                        .put("size", item.path("size").asText(null)).put("unitPrice", Views.effectivePrice(prod));
            }
            o.put("delay", delay);
            if (method.equals("CBx3")) {
                o.set("scheduledPayments", s.mapper.valueToTree(((Map<?, ?>) c.methods.get(c.methodIds.indexOf("CBx3"))).get("scheduledPayments")));
            }
        }
        s.insert("orderContainers", oc);
        boolean redirect = toPay > 0 && REDIRECTED.contains(method);
        if (!redirect) {
            place(s, oc, toPay == 0);
        }
        Map<String, Object> res = view(s, cont, req);
        res.putAll(obj("redirection", redirect, "url", redirect ? s.url("/api/cart/payment/pay/" + Views.id(oc)) : null, "orderContainerId", Views.id(oc)));
        return res;
    }

    private static boolean inStock(State s, ObjectNode oc) {
        for (JsonNode o : oc.path("pending")) {
            for (JsonNode e : o.path("entries")) {
                ObjectNode p = s.get("products", e.path("productId").asInt());
                if (p == null || p.path("quantity").asInt() < e.path("quantity").asInt()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Turns the container's pending orders into the buyer's purchases and the sellers' sales, and empties those carts. */
    static void place(State s, ObjectNode oc, boolean paid) {
        int buyer = oc.path("userId").asInt();
        String now = State.now();
        for (JsonNode pending : oc.path("pending")) {
            ObjectNode o = pending.deepCopy();
            o.put("status", paid ? "to_ship" : "waiting_payment").put("createdAt", now).put("containerId", Views.id(oc));
            if (paid) {
                o.put("paidAt", now);
            }
            s.insert("orders", o);
            Views.array(oc, "orderIds").add(Views.id(o));
            for (JsonNode e : o.path("entries")) {
                ObjectNode p = s.get("products", e.path("productId").asInt());
                if (p != null) {
                    p.put("quantity", Math.max(0, p.path("quantity").asInt() - e.path("quantity").asInt()));
                }
                s.where("cartItems", c -> c.path("userId").asInt(-1) == buyer && c.path("productId").asInt() == e.path("productId").asInt())
                        .forEach(c -> s.remove("cartItems", Views.id(c)));
            }
            MessagingApi.notify(s, o.path("sellerId").asInt(), buyer, "new_sale", "alm:///orders/" + Views.id(o));
        }
        for (int id : Views.ints(oc.path("giftCardIds"))) {
            s.get("giftCards", id).put("usedBy", buyer).put("usedAt", now);
        }
        ObjectNode cont = s.where("cartContainers", c -> ("u" + buyer).equals(c.path("owner").asText())).stream().findFirst().orElse(null);
        if (cont != null) {
            cont.remove(List.of("vouchers", "sellers"));
        }
        oc.put("placed", true).put("paid", paid).put("placedAt", now);
    }
}
