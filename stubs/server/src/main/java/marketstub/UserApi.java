// Replacement server for the app's tests: accounts, sellers, favourites, activity feed, evaluations, counters.
package marketstub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static marketstub.Res.obj;

public class UserApi {
    /** As the app's AccountFieldsLimitMin flag for passwords. */
    static final int MIN_PASSWORD = 6;

    static void register(Router r, State s) {
        // SessionDAO.register: form email, username, password -> Session {account}
        r.post("/users", req -> {
            String email = req.need("email").trim(), username = req.need("username").trim(), password = req.need("password");
            if (!Views.isEmail(email)) {
                throw Res.fail(400, Res.INVALID_PARAMETERS, "invalid email " + email);
            }
            if (s.userByLogin(email) != null) {
                throw Res.fail(400, Res.EMAIL_ALREADY_EXIST, "email already used");
            }
            if (s.userByLogin(username) != null) {
                throw Res.fail(400, Res.USERNAME_ALREADY_EXIST, "username already used");
            }
            if (password.length() < MIN_PASSWORD) {
                throw Res.fail(400, Res.TOO_SHORT_PASSWORD, "password shorter than " + MIN_PASSWORD);
            }
            ObjectNode u = s.newObject();
            u.put("email", email).put("username", username).put("password", password).put("seller", false).put("createdAt", State.now());
            s.insert("users", u);
            return obj("account", Views.user(s, u, u, false));
        });
        // UserDAO.getMyAccount
        r.get("/account", req -> Views.user(s, req.needUser(), req.user(), false));
        // UserDAO.updateProfile: PUT with query birthdate (dd-MM-yyyy), firstname, lastname
        r.put("/account", req -> {
            ObjectNode u = req.needUser();
            if (req.has("birthdate")) {
                String b = req.param("birthdate");
                try {
                    u.put("birthdate", b.isEmpty() ? null : LocalDate.parse(b, DateTimeFormatter.ofPattern("dd-MM-yyyy")).toString());
                } catch (Exception e) {
                    throw Res.fail(400, Res.INVALID_PARAMETERS, "birthdate is not dd-MM-yyyy: " + b);
                }
            }
            for (String f : new String[]{"firstname", "lastname"}) {
                if (req.has(f)) {
                    u.put(f, req.param(f).trim());
                }
            }
            return Views.user(s, u, u, false);
        });
        // UserDAO.updateProfilePhoto: multipart file "bfc"
        r.post("/account/avatar", req -> {
            ObjectNode u = req.needUser();
            List<Req.Part> files = req.files("bfc");
            if (files.isEmpty()) {
                throw Res.fail(400, Res.MISSING_PICTURES, "no bfc file");
            }
            u.put("avatar", Views.id(PictureApi.store(s, files.get(0))));
            return Views.user(s, u, u, false);
        });
        // UserDAO.recoverPassword: ?username= (login or email)
        r.get("/account/password", req -> {
            ObjectNode u = s.userByLogin(req.need("username").trim());
            if (u == null) {
                throw Res.fail(404, Res.USER_NOT_FOUND, "no account " + req.param("username"));
            }
            u.put("passwordResetRequestedAt", State.now());
            return obj("id", Views.id(u));
        });
        // SellerDAO.get
        r.get("/seller/{id}", req -> Views.user(s, seller(s, req), req.user(), true));
        // SellersDAO.getEventParticipants: the sellers listed in the event's "participants"
        r.get("/events/{id}/participants", req -> {
            ObjectNode ev = s.need("events", req.pathInt("id", Res.INVALID_PARAMETERS), Res.INVALID_PARAMETERS);
            List<ObjectNode> all = new ArrayList<>();
            for (int id : Views.ints(ev.path("participants"))) {
                if (s.get("users", id) != null) {
                    all.add(s.get("users", id));
                }
            }
            return sellers(s, all, all.size(), req.user());
        });
        // EvaluationsDAO.get: ?type=RECEIVED|GIVEN&order=SELLER|BUYER&page (from 1)&resultsByPage
        r.get("/seller/{id}/evaluations", req -> {
            int uid = Views.id(seller(s, req));
            boolean given = "GIVEN".equalsIgnoreCase(req.param("type"));
            String role = req.param("order");
            List<ObjectNode> list = s.where("evaluations", e -> e.path("active").asBoolean(true)
                    && (given ? e.path("authorId").asInt() : e.path("userId").asInt()) == uid
                    && (role == null || role.equalsIgnoreCase(e.path("role").asText(role))));
            list.sort(Views.newestFirst());
            List<Object> items = new ArrayList<>();
            for (ObjectNode e : Res.page(list, req.intParam("page", 1), req.intParam("resultsByPage", 40), 1)) {
                items.add(obj("id", Views.id(e), "active", e.path("active").asBoolean(true), "type", e.path("role").asText("SELLER"),
                        "date", Views.tzDate(e.get("createdAt")), "authorId", e.path("authorId").asInt(), "userId", e.path("userId").asInt(),
                        "message", e.path("message").asText(null), "status", e.path("status").asText("VALIDATED"), "grade", e.path("grade").asInt()));
            }
            List<ObjectNode> asSeller = s.where("evaluations", e -> e.path("active").asBoolean(true) && e.path("userId").asInt() == uid
                    && "SELLER".equalsIgnoreCase(e.path("role").asText("SELLER")));
            Map<Integer, Integer> byGrade = new TreeMap<>();
            for (ObjectNode e : asSeller) {
                byGrade.merge(e.path("grade").asInt(), 1, Integer::sum);
            }
            return obj("meta", obj("satisfactionRateAsSeller", Math.round(Views.averageGrade(asSeller) * 10) / 10.0,
                    "totalReceivedAsSeller", byGrade), "evaluations", items);
        });
        // SellersDAO.getFavorites: ?page (from 1)&resultsByPage
        r.get("/user/{id}/favorites/sellers", req -> {
            ObjectNode u = owner(s, req);
            List<ObjectNode> all = new ArrayList<>();
            for (int id : Views.ints(u.path("favoriteSellers"))) {
                if (s.get("users", id) != null) {
                    all.add(s.get("users", id));
                }
            }
            return sellers(s, Res.page(all, req.intParam("page", 1), req.intParam("resultsByPage", 10), 1), all.size(), u);
        });
        // ProductsDAO.getFavorites: ?page (from 1)&resultsByPage
        r.get("/user/{id}/favorites/products", req -> {
            ObjectNode u = owner(s, req);
            List<ObjectNode> all = new ArrayList<>();
            for (int id : Views.ints(u.path("favoriteProducts"))) {
                if (s.get("products", id) != null) {
                    all.add(s.get("products", id));
                }
            }
            return ProductApi.products(s, Res.page(all, req.intParam("page", 1), req.intParam("resultsByPage", 15), 1), all.size(), u);
        });
        // EmptiesDAO favourites: POST adds, DELETE removes
        r.post("/user/{id}/favorites/{type}/{target}", req -> favorite(s, req, true));
        r.delete("/user/{id}/favorites/{type}/{target}", req -> favorite(s, req, false));
        // FeedDAO.get: ?activityIdFlag&timeDirection=since|before&types[]
        r.get("/activity-feed", req -> {
            ObjectNode u = req.needUser();
            List<String> types = req.params("types");
            Integer flag = req.has("activityIdFlag") && !req.param("activityIdFlag").isEmpty() ? req.intParam("activityIdFlag", 0) : null;
            boolean since = "since".equals(req.param("timeDirection"));
            List<ObjectNode> acts = s.where("activities", a -> Views.contains(u.path("favoriteSellers"), a.path("sellerId").asInt())
                    && (types.isEmpty() || types.contains(a.path("type").asText()))
                    && (flag == null || (since ? Views.id(a) > flag : Views.id(a) < flag)));
            acts.sort((a, b) -> Views.id(b) - Views.id(a));
            List<Object> items = new ArrayList<>();
            for (ObjectNode a : acts) {
                ObjectNode p = s.get("products", a.path("productId").asInt());
                ObjectNode seller = s.get("users", a.path("sellerId").asInt());
                if (p != null && seller != null && "online".equals(p.path("status").asText()) && items.size() < 40) {
                    items.add(obj("id", Views.id(a), "type", a.path("type").asText(), "createdAt", a.path("createdAt").asText(),
                            "source", Views.user(s, seller, u, false), "object", Views.product(s, p, u, false)));
                }
            }
            return obj("items", items);
        });
        // CountersDAO.getCounters
        r.get("/counters", req -> Views.counters(s, req.needUserId()));
        // EmptiesDAO.sendReport: form resourceType, resourceId, reason, link, email
        r.post("/report", req -> {
            ObjectNode rep = s.newObject();
            rep.put("resourceType", req.need("resourceType")).put("resourceId", req.intParam("resourceId", 0))
                    .put("reason", req.param("reason")).put("link", req.param("link")).put("email", req.param("email"))
                    .put("createdAt", State.now());
            ObjectNode u = req.user();
            if (u != null) {
                rep.put("userId", Views.id(u));
            }
            s.insert("reports", rep);
            return obj("items", List.of());
        });
    }

    static ObjectNode seller(State s, Req req) {
        ObjectNode u = s.get("users", req.pathInt("id", Res.SELLER_NOT_FOUND));
        if (u == null || !u.path("seller").asBoolean()) {
            throw Res.fail(404, Res.SELLER_NOT_FOUND, "no seller " + req.pathParam("id"));
        }
        return u;
    }

    /** The signed-in user, who must be the {id} of the path (403 ACCESS_DENIED otherwise). */
    static ObjectNode owner(State s, Req req) {
        ObjectNode u = req.needUser();
        if (Views.id(u) != req.pathInt("id", Res.USER_NOT_FOUND)) {
            throw Res.fail(403, Res.ACCESS_DENIED, "not your data");
        }
        return u;
    }

    static Map<String, Object> sellers(State s, List<ObjectNode> page, int total, ObjectNode viewer) {
        List<Object> list = new ArrayList<>();
        for (ObjectNode u : page) {
            list.add(Views.user(s, u, viewer, true));
        }
        return obj("meta", obj("total", total), "sellers", list, "results", list);
    }

    private static Object favorite(State s, Req req, boolean add) {
        ObjectNode u = req.needUser();
        if (Views.id(u) != req.pathInt("id", Res.USER_NOT_FOUND)) {
            throw Res.fail(403, Res.FAVORITE_NOT_ALLOWED, "not your favourites");
        }
        boolean product = "product".equals(req.pathParam("type"));
        if (!product && !"seller".equals(req.pathParam("type"))) {
            throw Res.fail(404, Res.METHOD_NOT_IMPLEMENTED, "no favourites of type " + req.pathParam("type"));
        }
        int target = req.pathInt("target", product ? Res.PRODUCT_NOT_FOUND : Res.SELLER_NOT_FOUND);
        if (product) {
            s.need("products", target, Res.PRODUCT_NOT_FOUND);
        } else {
            ObjectNode seller = s.get("users", target);
            if (seller == null || !seller.path("seller").asBoolean()) {
                throw Res.fail(404, Res.SELLER_NOT_FOUND, "no seller " + target);
            }
            if (target == Views.id(u)) {
                throw Res.fail(400, Res.FAVORITE_NOT_ALLOWED, "cannot follow yourself");
            }
        }
        ArrayNode favs = Views.array(u, product ? "favoriteProducts" : "favoriteSellers");
        boolean present = Views.contains(favs, target);
        if (add && present) {
            throw Res.fail(400, product ? Res.PRODUCT_ALREADY_IN_FAVORITES : Res.SELLER_ALREADY_IN_FAVORITES, "already a favourite");
        }
        if (!add && !present) {
            throw Res.fail(400, product ? Res.PRODUCT_NOT_IN_FAVORITES : Res.SELLER_NOT_IN_FAVORITES, "not a favourite");
        }
        if (add) {
            favs.insert(0, target);
            if (product) {
                Views.track(s, "productFavorites", s.get("products", target), u);
            }
        } else {
            Views.removeValue(favs, target);
        }
        return obj("items", List.of());
    }
}
