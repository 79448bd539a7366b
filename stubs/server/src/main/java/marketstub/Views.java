// Replacement server for the app's tests: builds the JSON shapes the app's entities read from state records.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static marketstub.Res.obj;

public class Views {
    static final String SERVER_TZ = "Europe/Paris";
    static final String[][] VARIANCES = {{"_big", "1000"}, {"_236x236", "236"}, {"_570x0_webp", "570"}, {"_750x0_webp", "750"}, {"270x270", "270"}};

    // --- small helpers over records

    static int id(JsonNode n) {
        return n.path("id").asInt();
    }

    static List<Integer> ints(JsonNode arr) {
        List<Integer> res = new ArrayList<>();
        for (JsonNode n : arr) {
            res.add(n.asInt());
        }
        return res;
    }

    static List<String> strings(JsonNode arr) {
        List<String> res = new ArrayList<>();
        for (JsonNode n : arr) {
            res.add(n.asText());
        }
        return res;
    }

    static boolean contains(JsonNode arr, int value) {
        return ints(arr).contains(value);
    }

    /** The array field of rec, created empty when missing. */
    static ArrayNode array(ObjectNode rec, String field) {
        return rec.has(field) && rec.get(field).isArray() ? (ArrayNode) rec.get(field) : rec.putArray(field);
    }

    static boolean isEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** The shipping fee profile of the product, null when it has none. */
    static ObjectNode profileOf(State s, ObjectNode p) {
        return p.hasNonNull("shippingFeeProfile") ? s.get("shippingFeeProfiles", p.get("shippingFeeProfile").asInt()) : null;
    }

    /** The object field of rec, created empty when missing. */
    static ObjectNode child(ObjectNode rec, String field) {
        return rec.has(field) && rec.get(field).isObject() ? (ObjectNode) rec.get(field) : rec.putObject(field);
    }

    static String countryLabel(State s, String code) {
        return s.seed("countries").path(code).asText(code);
    }

    static final String[] ADDRESS_FIELDS = {"firstname", "lastname", "address", "zipCode", "city", "country", "companyName", "phone"};

    /** An address record as entity/address/Address reads it (null for none). */
    static Map<String, Object> address(JsonNode a) {
        if (a == null || !a.isObject()) {
            return null;
        }
        Map<String, Object> m = obj("id", a.hasNonNull("id") ? a.get("id").asInt() : null);
        for (String f : Views.ADDRESS_FIELDS) {
            m.put(f, a.path(f).asText(null));
        }
        return m;
    }

    /** Logs a view or a favourite of product p (table productViews / productFavorites) for the seller's stats. */
    static void track(State s, String table, ObjectNode p, ObjectNode viewer) {
        if (viewer == null || id(viewer) != p.path("sellerId").asInt()) {
            ObjectNode e = s.newObject().put("productId", id(p)).put("sellerId", p.path("sellerId").asInt()).put("createdAt", State.now());
            if (viewer != null) {
                e.put("userId", id(viewer));
            }
            s.insert(table, e);
        }
    }

    static void removeValue(ArrayNode arr, int value) {
        for (int i = arr.size() - 1; i >= 0; i--) {
            if (arr.get(i).asInt() == value) {
                arr.remove(i);
            }
        }
    }

    /** A date in the API's {date, timezone_type, timezone} shape, null for a missing date. */
    static Map<String, Object> tzDate(JsonNode iso) {
        if (iso == null || !iso.isTextual() || iso.asText().isEmpty()) {
            return null;
        }
        String date = OffsetDateTime.parse(iso.asText()).atZoneSameInstant(ZoneId.of(SERVER_TZ))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.000000"));
        return obj("date", date, "timezone_type", 3, "timezone", SERVER_TZ);
    }

    static boolean flag(State s, String name) {
        return s.seed("flags").path(name).asBoolean(false);
    }

    // --- pictures

    static Map<String, Object> picture(State s, int pictureId) {
        ObjectNode pic = s.get("pictures", pictureId);
        if (pic == null) {
            return null;
        }
        double ratio = pic.path("ratio").asDouble(1.0);
        Map<String, Object> variances = new LinkedHashMap<>();
        for (String[] v : VARIANCES) {
            int w = Integer.parseInt(v[1]);
            int h = v[0].contains("x0") || v[0].equals("_big") ? (int) Math.round(w / ratio) : w;
            variances.put(v[0], obj("url", s.url("/pictures/" + pictureId + "/" + v[0] + ".png"), "w", w, "h", h));
        }
        return obj("id", pictureId, "variances", variances, "mainColor", pic.path("color").asText("#cccccc"), "ratio", ratio);
    }

    static String pictureUrl(State s, int pictureId, String variance) {
        return s.get("pictures", pictureId) == null ? null : s.url("/pictures/" + pictureId + "/" + variance + ".png");
    }

    // --- users

    static boolean isFavoriteSeller(ObjectNode viewer, int sellerId) {
        return viewer != null && contains(viewer.path("favoriteSellers"), sellerId);
    }

    static boolean isFavoriteProduct(ObjectNode viewer, int productId) {
        return viewer != null && contains(viewer.path("favoriteProducts"), productId);
    }

    static List<ObjectNode> onlineProducts(State s, int sellerId) {
        List<ObjectNode> res = s.where("products", p -> p.path("sellerId").asInt() == sellerId && "online".equals(p.path("status").asText()));
        res.sort(newestFirst());
        return res;
    }

    static Comparator<ObjectNode> newestFirst() {
        return Comparator.comparing((ObjectNode p) -> p.path("createdAt").asText("")).thenComparing(Views::id).reversed();
    }

    static List<ObjectNode> receivedEvaluations(State s, int userId) {
        return s.where("evaluations", e -> e.path("userId").asInt() == userId && e.path("active").asBoolean(true));
    }

    static double averageGrade(List<ObjectNode> evaluations) {
        return evaluations.stream().mapToInt(e -> e.path("grade").asInt()).average().orElse(0);
    }

    /**
     * A user as entity/user/User reads it; the owner also gets the private fields. lastProducts is
     * filled for sellers when withProducts.
     */
    static Map<String, Object> user(State s, ObjectNode u, ObjectNode viewer, boolean withProducts) {
        int uid = id(u);
        boolean self = viewer != null && id(viewer) == uid;
        Integer avatar = u.hasNonNull("avatar") ? u.get("avatar").asInt() : null;
        Map<String, Object> m = obj("id", uid, "username", u.path("username").asText(), "accountUsername", u.path("username").asText(),
                "avatarUrl", avatar == null ? null : pictureUrl(s, avatar, "_236x236"),
                "profileUrl", s.url("/profile/" + uid), "isSeller", u.path("seller").asBoolean(),
                "isPro", u.path("pro").asBoolean(), "isFavorite", isFavoriteSeller(viewer, uid),
                "inscriptionDate", tzDate(u.get("createdAt")), "city", u.path("city").asText(null),
                "country", u.path("country").asText(null));
        if (self) {
            m.putAll(obj("email", u.path("email").asText(), "firstname", u.path("firstname").asText(""),
                    "lastname", u.path("lastname").asText(""), "birthdate", u.hasNonNull("birthdate") ? u.get("birthdate").asText() : 0,
                    "isAdmin", u.path("admin").asBoolean(), "walletBalance", u.path("walletBalance").asDouble(),
                    "purchaseCount", s.where("orders", o -> o.path("buyerId").asInt() == uid).size(),
                    "nbSellersFavs", u.path("favoriteSellers").size(), "nbProductsFavs", u.path("favoriteProducts").size()));
            int items = 0;
            double amount = 0;
            for (ObjectNode c : s.where("cartItems", c -> c.path("userId").asInt() == uid)) {
                ObjectNode p = s.get("products", c.path("productId").asInt());
                int q = c.path("quantity").asInt(1);
                items += q;
                amount += p == null ? 0 : q * effectivePrice(p);
            }
            m.put("nbProductsInBasket", items);
            m.put("basketAmount", amount);
        }
        if (u.path("seller").asBoolean()) {
            List<ObjectNode> evals = receivedEvaluations(s, uid);
            List<ObjectNode> online = onlineProducts(s, uid);
            m.putAll(obj("shopUrl", s.url("/shop/" + u.path("username").asText()), "title", u.path("title").asText(null),
                    "description", u.path("description").asText(null), "shopCreationDate", tzDate(u.get("shopCreatedAt"))
                    , "nbSales", s.where("orders", o -> o.path("sellerId").asInt() == uid && !"cancelled".equals(o.path("status").asText())).size(),
                    "nbProducts", online.size(),
                    "nbAdmirators", s.where("users", x -> contains(x.path("favoriteSellers"), uid)).size(),
                    "nbEval", evals.size(), "ratingValue", Math.round(averageGrade(evals) * 10) / 10.0,
                    "satisfactionRate", evals.isEmpty() ? 0 : 100 * evals.stream().filter(e -> e.path("grade").asInt() >= 4).count() / evals.size(),
                    "cgv", u.path("cgv").asText(null), "companyName", u.path("companyName").asText(null),
                    "companyRegistrationNumber", u.path("companyRegistrationNumber").asText(null),
                    "availablePaymentMethods", paymentMethods(u), "customerBenefits", customerBenefits(s, u)));
            if (withProducts) {
                List<Object> last = new ArrayList<>();
                for (ObjectNode p : online.subList(0, Math.min(6, online.size()))) {
                    last.add(product(s, p, viewer, false));
                }
                m.put("lastProducts", last);
            }
        }
        return m;
    }

    static Map<String, Object> paymentMethods(ObjectNode seller) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<String> methods = strings(seller.path("paymentMethods"));
        for (int i = 0; i < methods.size(); i++) {
            m.put(String.valueOf(i), methods.get(i));
        }
        // payee details shown after ordering: rib (VIREMENT), address (CHEQUE), paypalEmail
        for (String[] f : new String[][]{{"rib", "rib"}, {"address", "paymentAddress"}, {"paypalEmail", "paypalEmail"}}) {
            if (seller.hasNonNull(f[1])) {
                m.put(f[0], seller.get(f[1]));
            }
        }
        return m;
    }

    static Map<String, Object> customerBenefits(State s, ObjectNode seller) {
        Map<String, Object> free = new LinkedHashMap<>();
        double from = seller.path("freeShippingFrom").asDouble(0);
        for (ObjectNode prof : s.where("shippingFeeProfiles", p -> p.path("sellerId").asInt() == id(seller))) {
            for (JsonNode fee : prof.path("fees")) {
                if (fee.path("price").asDouble() == 0 || from > 0) {
                    free.put(fee.path("countryLabel").asText(fee.path("country").asText()),
                            obj("requireMinimumAmount", fee.path("price").asDouble() != 0, "minimumAmount", fee.path("price").asDouble() == 0 ? 0 : from));
                }
            }
        }
        return obj("discountVouchers", seller.path("discountVouchers").isArray() ? seller.get("discountVouchers") : List.of(),
                "moneyBack", seller.path("moneyBack").asBoolean(), "freeReturn", seller.path("freeReturn").asBoolean(),
                "freeShipping", free);
    }

    // --- products

    static double effectivePrice(ObjectNode p) {
        double d = p.path("discountPrice").asDouble(0);
        return d > 0 ? d : p.path("price").asDouble();
    }

    static int promo(ObjectNode p) {
        double price = p.path("price").asDouble(), d = p.path("discountPrice").asDouble(0);
        return d > 0 && price > 0 ? (int) Math.round((price - d) * 100 / price) : 0;
    }

    static Map<String, Object> sizesMap(State s, ObjectNode p) {
        Map<String, Object> all = categorySizes(s, strings(p.path("categories")));
        Map<String, Object> res = new LinkedHashMap<>();
        for (String k : strings(p.path("sizes"))) {
            res.put(k, all.getOrDefault(k, k));
        }
        return res;
    }

    /** The sizes of the deepest of the given categories that has some. */
    static Map<String, Object> categorySizes(State s, List<String> categoryIds) {
        Map<String, Object> res = new LinkedHashMap<>();
        for (String c : categoryIds) {
            ObjectNode cat = c.matches("\\d+") ? s.get("categories", Integer.parseInt(c)) : null;
            if (cat != null && cat.path("sizes").size() > 0) {
                res.clear();
                cat.get("sizes").fields().forEachRemaining(e -> res.put(e.getKey(), e.getValue().asText()));
            }
        }
        return res;
    }

    /** A product as entity/product/CategoriesProduct reads it; detail adds seller, comments, payment and shipping. */
    static Map<String, Object> product(State s, ObjectNode p, ObjectNode viewer, boolean detail) {
        int pid = id(p);
        List<Integer> picIds = ints(p.path("pictures"));
        List<Object> pics = new ArrayList<>();
        for (int picId : picIds) {
            Map<String, Object> pic = picture(s, picId);
            if (pic != null) {
                pics.add(pic);
            }
        }
        ObjectNode seller = s.get("users", p.path("sellerId").asInt());
        int quantity = p.path("quantity").asInt();
        boolean online = "online".equals(p.path("status").asText());
        Map<String, Object> m = obj("id", pid, "title", p.path("title").asText(), "subtitle", p.path("subtitle").asText(null),
                "description", p.path("description").asText(null), "price", p.path("price").asDouble(),
                "discount_price", p.path("discountPrice").asDouble(0), "promo", promo(p),
                "available_quantity", quantity, "available", online && quantity > 0, "status", p.path("status").asText(),
                "shipping_delay", p.path("delay").isNumber() ? p.get("delay").asInt() : null,
                "materials", strings(p.path("materials")), "colors", strings(p.path("colors")),
                "style", p.path("style").asText(null), "recipient", p.path("recipient").asText(null), "event", p.path("event").asText(null),
                "sizes", strings(p.path("sizes")), "availableSizes", sizesMap(s, p), "categories", p.has("categories") ? strings(p.path("categories")) : null,
                "firstPicture", pics.isEmpty() ? null : pics.get(0), "pictures", pics,
                "algoliaPicture", picIds.isEmpty() ? null : pictureUrl(s, picIds.get(0), "_236x236"),
                "isFavorite", isFavoriteProduct(viewer, pid), "moneyBack", seller != null && seller.path("moneyBack").asBoolean(),
                "sellerId", p.path("sellerId").asInt(), "sellerNickname", seller == null ? null : seller.path("username").asText(),
                "urlProduct", s.url("/p/" + pid), "meta", obj("sales", flag(s, "Sales"), "preSales", flag(s, "PreSales")));
        ObjectNode profile = Views.profileOf(s, p);
        if (profile != null) {
            m.put("shipping_fee_profile", obj("id", id(profile), "title", profile.path("title").asText(), "active", profile.path("active").asBoolean(true)));
        }
        shipping(s, p, seller, profile, m);
        if (detail) {
            m.put("seller", seller == null ? null : user(s, seller, viewer, true));
            List<ObjectNode> comments = productComments(s, pid);
            List<Object> last = new ArrayList<>();
            for (ObjectNode c : comments.subList(0, Math.min(3, comments.size()))) {
                last.add(comment(s, c, viewer));
            }
            m.put("lastComments", obj("meta", obj("total", comments.size()), "comments", last));
            m.put("availablePaymentMethods", seller == null ? obj() : paymentMethods(seller));
        }
        return m;
    }

    private static void shipping(State s, ObjectNode p, ObjectNode seller, ObjectNode profile, Map<String, Object> m) {
        Map<String, Object> fees = new LinkedHashMap<>();
        List<String> freeCountries = new ArrayList<>();
        Map<String, Object> freeFrom = new LinkedHashMap<>();
        double min = Double.MAX_VALUE, max = 0;
        double threshold = seller == null ? 0 : seller.path("freeShippingFrom").asDouble(0);
        int delay = p.path("delay").asInt(0);
        if (profile != null) {
            for (JsonNode fee : profile.path("fees")) {
                double price = fee.path("price").asDouble();
                ObjectNode mode = s.get("shippingModes", fee.path("mode").asInt());
                fees.put(String.valueOf(fees.size()), obj("country", fee.path("countryLabel").asText(fee.path("country").asText()),
                        "transportModeLabel", mode == null ? null : mode.path("label").asText(),
                        "price", CartApi.money(price), "expeditionDelay", String.valueOf(delay),
                        "additionnalPrice", CartApi.money(fee.path("additionalPrice").asDouble())));
                min = Math.min(min, price);
                max = Math.max(max, price);
                if (price == 0) {
                    freeCountries.add(fee.path("country").asText());
                } else if (threshold > 0) {
                    freeCountries.add(fee.path("country").asText());
                    freeFrom.put(fee.path("country").asText(), String.valueOf(threshold));
                }
            }
            fees.put("title", profile.path("title").asText());
        }
        m.put("shippingFees", obj("fees", fees, "maxDeliveryPrice", max, "minOrderAmountForFreeDelivery", threshold,
                "minExpeditionPrice", min == Double.MAX_VALUE ? 0 : min, "maxExpeditionPrice", max));
        m.put("deliveryDelayInHours", String.valueOf(delay * 24));
        m.put("deliveryDelayWithPrice", String.format(java.util.Locale.FRANCE, "Expédié sous %d jours, livraison dès %.2f €", delay, min == Double.MAX_VALUE ? 0 : min));
        m.put("freeShipping", freeCountries);
        m.put("freeShippingMinimumPrice", freeFrom);
    }

    // --- comments

    static List<ObjectNode> productComments(State s, int productId) {
        List<ObjectNode> res = s.where("comments", c -> c.path("productId").asInt() == productId);
        res.sort(newestFirst());
        return res;
    }

    static Map<String, Object> comment(State s, ObjectNode c, ObjectNode viewer) {
        ObjectNode author = s.get("users", c.path("userId").asInt());
        return obj("id", id(c), "date", tzDate(c.get("createdAt")), "message", c.path("message").asText(),
                "User", author == null ? null : user(s, author, viewer, false));
    }

    // --- counters

    /**
     * Counts from the tables the other handlers fill: orders {buyerId, sellerId, inProgress},
     * cartItems {userId, productId, quantity}, messages {recipientId, read}, notifications {userId, read}.
     */
    static Map<String, Object> counters(State s, int uid) {
        int cart = 0;
        for (ObjectNode c : s.where("cartItems", c -> c.path("userId").asInt() == uid)) {
            cart += c.path("quantity").asInt(1);
        }
        return obj("id", uid,
                "purchases", s.where("orders", o -> o.path("buyerId").asInt() == uid && o.path("inProgress").asBoolean()).size(),
                "sales", s.where("orders", o -> o.path("sellerId").asInt() == uid && o.path("inProgress").asBoolean()).size(),
                "cart_products", cart,
                "messages", s.where("messages", x -> x.path("recipientId").asInt() == uid && !x.path("read").asBoolean()).size(),
                "notifications", s.where("notifications", x -> x.path("userId").asInt() == uid && !x.path("read").asBoolean()).size());
    }
}
