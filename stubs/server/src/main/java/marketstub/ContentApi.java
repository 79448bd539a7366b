// Replacement server for the app's tests: home widgets, their API lists, editorial content, announcements.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static marketstub.Res.obj;

/**
 * A widget record is the widget's JSON (title, widget_type, template, url_data, ...) plus
 * "items": {"type": "product"|"seller", "ids": [...], "limit": n} choosing its products or sellers
 * (without ids: the newest online products, or every seller with online products) and "pictures"
 * (picture ids for picture_urls).
 */
public class ContentApi {

    static void register(Router r, State s) {
        // WidgetsDAO.get: the widgets listed in the seed's "home"
        r.get("/home", req -> obj("widgets", widgets(s, s.seed("home"), req.user())));
        // a widget's url_data link, read by HomeApiTypedItemsDAO / HomeApiProductsDAO / HomeApiSellersDAO
        r.get("/home/widgets/{id}/items", req -> {
            ObjectNode w = widget(s, req);
            boolean sellers = "seller".equals(w.path("items").path("type").asText());
            List<ObjectNode> all = selection(s, w, false);
            List<Object> results = new ArrayList<>();
            // products are listed from page 0 (ProductsFragment), sellers from page 1 (ShopsGridFragment)
            for (ObjectNode x : Res.page(all, req.intParam("page", sellers ? 1 : 0), req.intParam("resultsPerPage", 50), sellers ? 1 : 0)) {
                results.add(typedItem(s, x, sellers, req.user()));
            }
            return obj("meta", obj("total", all.size()), "results", results);
        });
        r.get("/home/widgets/{id}/products", req -> {
            List<ObjectNode> all = selection(s, widget(s, req), false);
            return ProductApi.products(s, Res.page(all, req.intParam("page", 0), req.intParam("resultsPerPage", 50), 0), all.size(), req.user());
        });
        r.get("/home/widgets/{id}/sellers", req -> {
            List<ObjectNode> all = selection(s, widget(s, req), false);
            return UserApi.sellers(s, Res.page(all, req.intParam("page", 1), req.intParam("resultsPerPage", 40), 1), all.size(), req.user());
        });
        // EditorialContentDAO.get: /content/{slug or id}
        r.get("/content/{id}", req -> {
            String key = req.pathParam("id");
            ObjectNode c = s.where("contents", x -> key.equals(x.path("slug").asText()) || key.equals(x.path("id").asText()))
                    .stream().findFirst().orElseThrow(() -> Res.fail(404, 9, "no content " + key));
            String slug = c.path("slug").asText(String.valueOf(Views.id(c)));
            return obj("id", slug, "widgets", widgets(s, c.path("widgets"), req.user()),
                    "context", obj("id", slug, "title", c.path("title").asText(null), "content", c.path("content").asText(null),
                            "view_title", c.path("view_title").asText(c.path("title").asText(null)), "slug", slug,
                            "share_url", s.url("/c/" + slug)));
        });
        // the LegalPages flags' URLs (AboutFragment's terms and legal rows): a small HTML page each
        r.get("/pages/{slug}", req -> {
            ObjectNode p = s.where("pages", x -> req.pathParam("slug").equals(x.path("slug").asText()))
                    .stream().findFirst().orElseThrow(() -> Res.fail(404, 9, "no page " + req.pathParam("slug")));
            return Res.bytes(200, "text/html; charset=utf-8", ("<html><body><h1>" + p.path("title").asText() + "</h1><p>"
                    + p.path("text").asText() + "</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
        // AnnouncementsDAO.get: the announcements whose from/until window holds now
        r.get("/mobile/announcements", req -> {
            OffsetDateTime now = OffsetDateTime.now();
            List<Object> res = new ArrayList<>();
            for (ObjectNode a : s.all("announcements")) {
                boolean started = !a.hasNonNull("from") || !OffsetDateTime.parse(a.get("from").asText()).isAfter(now);
                boolean ended = a.hasNonNull("until") && OffsetDateTime.parse(a.get("until").asText()).isBefore(now);
                if (started && !ended) {
                    ObjectNode out = a.deepCopy();
                    out.remove(List.of("from", "until"));
                    res.add(out);
                }
            }
            return obj("meta", obj("total", res.size()), "results", res);
        });
    }

    private static ObjectNode widget(State s, Req req) {
        return s.need("widgets", req.pathInt("id", Res.INVALID_PARAMETERS), Res.INVALID_PARAMETERS);
    }

    private static List<Object> widgets(State s, JsonNode ids, ObjectNode viewer) {
        List<Object> res = new ArrayList<>();
        for (int id : Views.ints(ids)) {
            ObjectNode w = s.get("widgets", id);
            if (w != null) {
                res.add(render(s, w, viewer));
            }
        }
        return res;
    }

    /** The products or sellers a widget shows, as records; limited applies its "limit" (default 6). */
    static List<ObjectNode> selection(State s, ObjectNode w, boolean limited) {
        JsonNode sel = w.path("items");
        boolean sellers = "seller".equals(sel.path("type").asText());
        List<ObjectNode> res = new ArrayList<>();
        if (sel.has("ids")) {
            for (int id : Views.ints(sel.get("ids"))) {
                ObjectNode x = s.get(sellers ? "users" : "products", id);
                if (x != null && (sellers ? x.path("seller").asBoolean() : "online".equals(x.path("status").asText()))) {
                    res.add(x);
                }
            }
        } else if (sellers) {
            res = s.where("users", u -> u.path("seller").asBoolean() && !Views.onlineProducts(s, Views.id(u)).isEmpty());
        } else {
            res = s.where("products", p -> "online".equals(p.path("status").asText()));
            res.sort(Views.newestFirst());
        }
        int limit = sel.path("limit").asInt(6);
        return limited && res.size() > limit ? new ArrayList<>(res.subList(0, limit)) : res;
    }

    private static Map<String, Object> typedItem(State s, ObjectNode x, boolean seller, ObjectNode viewer) {
        return obj("type", seller ? "seller" : "product", "id", Views.id(x),
                "item", seller ? Views.user(s, x, viewer, true) : Views.product(s, x, viewer, false));
    }

    /** The widget as entity/home/Widget reads it, its content drawn from the current state. */
    static ObjectNode render(State s, ObjectNode w, ObjectNode viewer) {
        ObjectNode out = w.deepCopy();
        out.remove(List.of("items", "pictures"));
        ObjectNode template = Views.child(out, "template");
        ObjectNode content = Views.child(template, "additional_content");
        if (w.has("pictures")) {
            for (int pic : Views.ints(w.get("pictures"))) {
                out.withArray("picture_urls").add(Views.pictureUrl(s, pic, "_750x0_webp"));
            }
        }
        if (w.has("items")) {
            boolean sellers = "seller".equals(w.path("items").path("type").asText());
            List<ObjectNode> sel = selection(s, w, true);
            if ("horizontal_products".equals(template.path("name").asText())) {
                List<Object> products = new ArrayList<>();
                for (ObjectNode p : sel) {
                    products.add(Views.product(s, p, viewer, false));
                }
                content.set("products", s.mapper.valueToTree(products));
            } else {
                List<Object> items = new ArrayList<>();
                for (ObjectNode x : sel) {
                    items.add(typedItem(s, x, sellers, viewer));
                }
                content.set("items", s.mapper.valueToTree(items));
            }
            if (!out.has("url_data")) {
                out.set("url_data", s.mapper.valueToTree(obj("url_data_provider", "api", "target_type", sellers ? "seller" : "product",
                        "method", "GET", "link", "/home/widgets/" + Views.id(w) + "/items")));
            }
        }
        // the app's API list DAOs strip a host without port only, so API links stay paths
        if (out.path("url_data").path("link").asText().startsWith("/") && !"api".equals(out.path("url_data").path("url_data_provider").asText())) {
            ((ObjectNode) out.get("url_data")).put("link", s.url(out.get("url_data").get("link").asText()));
        }
        if ("liked_categories".equals(w.path("widget_type").asText())) {
            content.set("categories", s.mapper.valueToTree(ProductApi.likes(s, viewer).get("items")));
        }
        return out;
    }
}
