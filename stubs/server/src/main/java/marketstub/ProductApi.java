// Replacement server for the app's tests: products, states, comments, categories and the seller's catalog.
package marketstub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static marketstub.Res.obj;

public class ProductApi {

    static void register(Router r, State s) {
        // the feed's sell_new activities for the seeded products, oldest first
        List<ObjectNode> seeded = s.all("products");
        seeded.sort(Views.newestFirst().reversed());
        for (ObjectNode p : seeded) {
            if ("online".equals(p.path("status").asText())) {
                announce(s, p);
            }
        }
        // ProductDAO.get
        r.get("/product/{id}", req -> {
            ObjectNode p = visible(s, req);
            Views.track(s, "productViews", p, req.user());
            return Views.product(s, p, req.user(), true);
        });
        // ProductsStatesDAO.get: ?productIds[]=
        r.get("/products/states", req -> {
            ObjectNode viewer = req.user();
            Map<String, Object> states = new LinkedHashMap<>();
            for (String id : req.params("productIds")) {
                ObjectNode p = id.matches("\\d+") ? s.get("products", Integer.parseInt(id)) : null;
                if (p != null) {
                    Map<String, Object> v = Views.product(s, p, viewer, false);
                    states.put(id, obj("id", Views.id(p), "isFavorite", v.get("isFavorite"), "firstPicture", v.get("firstPicture"), "pictures", v.get("pictures")));
                }
            }
            return obj("meta", obj("sales", Views.flag(s, "Sales")), "states", states);
        });
        // CommentsDAO.get: ?page (from 1)&commentsByPage
        r.get("/product/{id}/comments", req -> {
            List<ObjectNode> all = Views.productComments(s, Views.id(visible(s, req)));
            List<Object> page = new ArrayList<>();
            for (ObjectNode c : Res.page(all, req.intParam("page", 1), req.intParam("commentsByPage", 40), 1)) {
                page.add(Views.comment(s, c, req.user()));
            }
            return obj("meta", obj("total", all.size()), "comments", page);
        });
        // CommentDAO.add: form message
        r.post("/product/{id}/comments", req -> {
            ObjectNode u = req.needUser();
            ObjectNode p = visible(s, req);
            String message = req.param("message", "").trim();
            if (message.isEmpty()) {
                throw Res.fail(400, Res.COMMENT_EMPTY_MESSAGE, "empty comment");
            }
            ObjectNode c = s.newObject();
            c.put("productId", Views.id(p)).put("userId", Views.id(u)).put("message", message).put("createdAt", State.now());
            return Views.comment(s, s.insert("comments", c), u);
        });
        // CategoryProductsDAO.getFavorites: ?categories[]= -> results
        r.get("/recommendations/category-products", req -> {
            List<String> cats = req.params("categories");
            List<ObjectNode> list = s.where("products", p -> "online".equals(p.path("status").asText())
                    && Views.strings(p.path("categories")).stream().anyMatch(cats::contains));
            list.sort(Views.newestFirst());
            return products(s, list.subList(0, Math.min(50, list.size())), list.size(), req.user());
        });
        // CategoryDAO: the top-level categories with the user's likes; POST/DELETE ?categories[]= change them
        r.get("/categories/likes", req -> likes(s, req.user()));
        r.post("/categories/likes", req -> changeLikes(s, req, true));
        r.delete("/categories/likes", req -> changeLikes(s, req, false));
        // CategoriesDAO.getSizes: ?catN1=&catN2=&catN3=
        r.get("/categoriesSizes", req -> {
            List<String> cats = new ArrayList<>();
            for (int i = 1; req.has("catN" + i); i++) {
                cats.add(req.param("catN" + i));
            }
            return obj("sizes", Views.categorySizes(s, cats));
        });
        // CatalogDAO.get
        r.get("/seller/catalog", req -> catalog(s, req));
        // CatalogProductDAO.updateOrCreate (values in the query)
        r.post("/seller/catalog", req -> save(s, req, null));
        r.put("/seller/catalog/{id}", req -> save(s, req, own(s, req, Res.PRODUCT_UPDATE_NOT_ALLOWED)));
        // CategoriesProductDAO.getCatalogProduct
        r.get("/seller/catalog/{id}", req -> Views.product(s, own(s, req, Res.PRODUCT_UPDATE_NOT_ALLOWED), req.user(), false));
        // CategoriesProductDAO.deleteCatalogProduct
        r.delete("/seller/catalog/{id}", req -> {
            ObjectNode p = own(s, req, Res.PRODUCT_DELETE_NOT_ALLOWED);
            Map<String, Object> v = Views.product(s, p, req.user(), false);
            s.remove("products", Views.id(p));
            return v;
        });
        // CategoriesProductDAO.addPicture: multipart insertion_method=shift, file pictures[N]
        r.post("/seller/catalog/{id}/pictures", req -> {
            ObjectNode p = own(s, req, Res.PRODUCT_UPDATE_NOT_ALLOWED);
            List<Req.Part> files = req.files("pictures\\[\\d+\\]|pictures");
            if (files.isEmpty()) {
                throw Res.fail(400, Res.MISSING_PICTURES, "no picture sent");
            }
            ArrayNode pics = Views.array(p, "pictures");
            for (Req.Part f : files) {
                String pos = f.name.replaceAll("\\D", "");
                int at = pos.isEmpty() ? pics.size() : Math.min(Integer.parseInt(pos), pics.size());
                int picId = Views.id(PictureApi.store(s, f));
                if ("replace".equals(req.param("insertion_method")) && at < pics.size()) {
                    pics.set(at, picId);
                } else {
                    pics.insert(at, picId);
                }
            }
            if (p.path("requestedOnline").asBoolean()) {
                p.put("status", "online").remove("requestedOnline");
                announce(s, p);
            }
            return Views.product(s, p, req.user(), false);
        });
    }

    /** Products answer with the list under both keys the app reads (products and results). */
    static Map<String, Object> products(State s, List<ObjectNode> page, int total, ObjectNode viewer) {
        List<Object> list = new ArrayList<>();
        for (ObjectNode p : page) {
            list.add(Views.product(s, p, viewer, false));
        }
        return obj("meta", obj("total", total), "products", list, "results", list);
    }

    /** A product anyone may see: online ones, and the seller's own offline ones. */
    static ObjectNode visible(State s, Req req) {
        ObjectNode p = s.need("products", req.pathInt("id", Res.PRODUCT_NOT_FOUND), Res.PRODUCT_NOT_FOUND);
        ObjectNode u = req.user();
        if (!"online".equals(p.path("status").asText()) && (u == null || Views.id(u) != p.path("sellerId").asInt())) {
            throw Res.fail(404, Res.PRODUCT_DISABLED, "product " + Views.id(p) + " is offline");
        }
        return p;
    }

    static ObjectNode needSeller(Req req) {
        ObjectNode u = req.needUser();
        if (!u.path("seller").asBoolean()) {
            throw Res.fail(403, Res.NOT_A_SELLER, "not a seller");
        }
        return u;
    }

    /** The path's product, which must belong to the signed-in seller. */
    static ObjectNode own(State s, Req req, int notAllowedCode) {
        ObjectNode u = needSeller(req);
        ObjectNode p = s.need("products", req.pathInt("id", Res.PRODUCT_NOT_FOUND), Res.PRODUCT_NOT_FOUND);
        if (p.path("sellerId").asInt() != Views.id(u)) {
            throw Res.fail(403, notAllowedCode, "not your product");
        }
        return p;
    }

    /** Adds the feed's sell_new activity the first time a product goes online. */
    static void announce(State s, ObjectNode p) {
        if (!p.path("announced").asBoolean()) {
            ObjectNode a = s.newObject();
            a.put("type", "sell_new").put("sellerId", p.path("sellerId").asInt()).put("productId", Views.id(p))
                    .put("createdAt", p.path("createdAt").asText(State.now()));
            s.insert("activities", a);
            p.put("announced", true);
        }
    }

    static Map<String, Object> likes(State s, ObjectNode u) {
        List<Object> items = new ArrayList<>();
        for (ObjectNode c : s.where("categories", c -> !c.hasNonNull("parentId"))) {
            boolean selected = u != null && Views.contains(u.path("likedCategories"), Views.id(c));
            Object pic = c.hasNonNull("picture") ? Views.picture(s, c.get("picture").asInt()) : null;
            items.add(obj("category", obj("id", Views.id(c), "title", c.path("title").asText(), "shortTitle", c.path("shortTitle").asText(c.path("title").asText()),
                    "placeholderImage", pic, "selected", selected), "selected", selected));
        }
        return obj("items", items);
    }

    private static Object changeLikes(State s, Req req, boolean add) {
        ObjectNode u = req.needUser();
        List<String> ids = req.params("categories");
        if (ids.isEmpty()) {
            throw Res.fail(400, Res.MISSING_PARAMETERS, "missing categories");
        }
        ArrayNode liked = Views.array(u, "likedCategories");
        for (String id : ids) {
            int cid;
            try {
                cid = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                throw Res.fail(400, Res.INVALID_PARAMETERS, "bad category " + id);
            }
            s.need("categories", cid, Res.INVALID_PARAMETERS);
            Views.removeValue(liked, cid);
            if (add) {
                liked.add(cid);
            }
        }
        return likes(s, u);
    }

    private static Object catalog(State s, Req req) {
        ObjectNode u = needSeller(req);
        int uid = Views.id(u);
        List<ObjectNode> mine = s.where("products", p -> p.path("sellerId").asInt() == uid);
        List<String> states = new ArrayList<>();
        for (String st : req.params("states")) {
            states.addAll("_all".equals(st) ? List.of("online", "offline") : List.of(st));
        }
        String category = req.param("category"), search = req.param("search", "").toLowerCase();
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode p : mine) {
            if ((states.isEmpty() || states.contains(p.path("status").asText()))
                    && (category == null || Views.strings(p.path("categories")).contains(category))
                    && (search.isEmpty() || (p.path("title").asText() + " " + p.path("description").asText()).toLowerCase().contains(search))) {
                list.add(p);
            }
        }
        String sort = req.param("sort", "date"), order = req.param("sort_order", "date".equals(sort) ? "desc" : "asc");
        Comparator<ObjectNode> cmp = "price".equals(sort) ? Comparator.comparingDouble(Views::effectivePrice)
                : "title".equals(sort) ? Comparator.comparing((ObjectNode p) -> p.path("title").asText().toLowerCase())
                : Comparator.comparing((ObjectNode p) -> p.path("createdAt").asText(""));
        list.sort("desc".equals(order) ? cmp.reversed() : cmp);
        List<Object> sorts = new ArrayList<>();
        String[][] known = {{"date", "desc", "Les plus récents"}, {"price", "asc", "Prix croissant"}, {"price", "desc", "Prix décroissant"}, {"title", "asc", "Titre"}};
        for (String[] k : known) {
            sorts.add(obj("name", k[0], "order", k[1], "label", k[2], "selected", k[0].equals(sort) && k[1].equals(order)));
        }
        List<Object> stateList = new ArrayList<>();
        for (String[] st : new String[][]{{"online", "En ligne"}, {"offline", "Hors ligne"}}) {
            long count = mine.stream().filter(p -> st[0].equals(p.path("status").asText())).count();
            stateList.add(obj("name", st[0], "count", String.valueOf(count), "label", st[1], "selected", states.size() == 1 && states.contains(st[0])));
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ObjectNode p : mine) {
            for (String c : Views.strings(p.path("categories"))) {
                counts.merge(c, 1, Integer::sum);
            }
        }
        List<Object> official = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            ObjectNode cat = e.getKey().matches("\\d+") ? s.get("categories", Integer.parseInt(e.getKey())) : null;
            official.add(obj("id", e.getKey(), "title", cat == null ? e.getKey() : cat.path("title").asText(), "count", e.getValue(),
                    "type", "official", "selected", e.getKey().equals(category)));
        }
        List<Object> results = new ArrayList<>();
        for (ObjectNode p : Res.page(list, req.intParam("page", 0), req.intParam("resultsByPage", 10), 0)) {
            results.add(Views.product(s, p, u, false));
        }
        return obj("meta", obj("total", list.size(), "categories", obj("custom", List.of(), "official", official),
                "sort_settings", sorts, "states", stateList), "results", results);
    }

    /** Creates (p null) or updates a catalog product from the request values; answers CatalogProduct. */
    private static Object save(State s, Req req, ObjectNode p) {
        ObjectNode u = needSeller(req);
        boolean create = p == null;
        ObjectNode n = create ? s.newObject() : p.deepCopy();
        for (String f : new String[]{"title", "subtitle", "description", "style", "recipient", "event"}) {
            if (req.has(f)) {
                n.put(f, req.param(f).trim());
            }
        }
        for (String f : new String[]{"categories", "materials", "colors", "sizes"}) {
            if (req.has(f)) {
                ArrayNode a = n.putArray(f);
                req.params(f).stream().filter(v -> !v.isEmpty()).forEach(a::add);
            }
        }
        Map<String, List<String>> errors = new LinkedHashMap<>();
        try {
            if (req.has("price")) {
                n.put("price", Double.parseDouble(req.param("price")));
            }
            if (req.has("discount_price")) {
                n.put("discountPrice", Double.parseDouble(req.param("discount_price", "0")));
            }
            if (req.has("available_quantity")) {
                n.put("quantity", Integer.parseInt(req.param("available_quantity")));
            }
            if (req.has("shipping_delay")) {
                n.put("delay", Integer.parseInt(req.param("shipping_delay")));
            }
        } catch (NumberFormatException e) {
            errors.put("global", List.of("Valeur numérique invalide : " + e.getMessage()));
        }
        if (req.has("shipping_fee_profile")) {
            int prof = req.intParam("shipping_fee_profile", 0);
            ObjectNode profile = s.get("shippingFeeProfiles", prof);
            if (profile == null || profile.path("sellerId").asInt() != Views.id(u)) {
                errors.put("shipping_fee_profile", List.of("Profil de frais de port inconnu"));
            } else {
                n.put("shippingFeeProfile", prof);
            }
        }
        if (req.has("picture_ids")) {
            List<Integer> keep = new ArrayList<>();
            for (String id : req.params("picture_ids")) {
                if (id.matches("\\d+") && Views.contains(n.path("pictures"), Integer.parseInt(id))) {
                    keep.add(Integer.parseInt(id));
                }
            }
            ArrayNode a = n.putArray("pictures");
            keep.forEach(a::add);
        }
        if (n.path("title").asText("").isEmpty()) {
            errors.put("title", List.of("Le titre est obligatoire"));
        }
        if (n.path("price").asDouble(0) <= 0) {
            errors.put("price", List.of("Le prix doit être positif"));
        }
        if (n.path("discountPrice").asDouble(0) < 0 || (n.path("discountPrice").asDouble(0) > 0 && n.path("discountPrice").asDouble() >= n.path("price").asDouble())) {
            errors.put("discount_price", List.of("Le prix soldé doit être inférieur au prix"));
        }
        if (n.path("categories").size() == 0) {
            errors.put("categories", List.of("Choisissez une catégorie"));
        }
        if (n.path("quantity").asInt(0) < 0) {
            errors.put("available_quantity", List.of("La quantité ne peut pas être négative"));
        }
        if (!errors.isEmpty()) {
            Map<String, Object> body = Res.invalidBody("invalid product", errors);
            // a refused creation echoes the values sent (without an id), so the app can show the errors on them
            Map<String, Object> echo = Views.product(s, create ? n : p, u, false);
            if (create) {
                echo.put("id", null);
            }
            body.put("product", echo);
            return Res.json(400, body);
        }
        if (create) {
            n.put("sellerId", Views.id(u)).put("createdAt", State.now()).put("status", "offline");
            if (!n.has("quantity")) {
                n.put("quantity", 1);
            }
            s.insert("products", n);
        } else {
            p.setAll(n);
            n = p;
        }
        if (req.has("online")) {
            boolean online = req.intParam("online", 0) == 1;
            n.remove("requestedOnline");
            if (online && n.path("pictures").size() == 0) {
                // goes online with its first uploaded picture
                n.put("status", "offline").put("requestedOnline", true);
            } else {
                n.put("status", online ? "online" : "offline");
                if (online) {
                    announce(s, n);
                }
            }
        }
        return obj("product", Views.product(s, n, u, false));
    }
}
