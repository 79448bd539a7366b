// Replacement server for the app's tests: product search (SearchDTO) and the Algolia suggestion multi-queries.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.Normalizer;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static marketstub.Res.obj;

public class SearchApi {
    private static final Pattern NUMERIC = Pattern.compile("^\\s*([\\w.]+)\\s*(>=|<=|!=|=|<|>)\\s*(-?[\\d.]+)\\s*$");

    static void register(Router r, State s) {
        // SearchDAO.search: POST {SearchAPIBaseURL}/search with a SearchDTO
        r.post("/search/search", req -> search(s, req.json() == null ? s.newObject() : req.json(), req.user()));
        // SuggestionsDAO.get: Algolia multi-queries on alm_cats_queries_fr and alm_shops_fr
        r.post("/1/indexes/*/queries", req -> {
            List<Object> results = new ArrayList<>();
            for (JsonNode q : req.json() == null ? s.newArray() : req.json().path("requests")) {
                Map<String, List<String>> params = Req.parseUrlEncoded(q.path("params").asText(""));
                String index = q.path("indexName").asText();
                String query = params.containsKey("query") ? params.get("query").get(0) : "";
                int hitsPerPage = params.containsKey("hitsPerPage") ? Integer.parseInt(params.get("hitsPerPage").get(0)) : 20;
                List<String> numeric = new ArrayList<>();
                for (String f : params.getOrDefault("numericFilters", List.of())) {
                    numeric.addAll(List.of(f.split(",")));
                }
                if (!index.startsWith("alm_shops") && !index.startsWith("alm_cats_queries")) {
                    results.add(productIndex(s, index, params, req.user()));
                    continue;
                }
                List<Object> hits = index.startsWith("alm_shops") ? shopSuggestions(s, query, numeric) : querySuggestions(s, query);
                // Suggestion results always start from the first hit and report page 0, so a page
                // parameter is ignored here, unlike Algolia, which pages through hits; they also
                // lack the nbPages and processingTimeMS fields that Algolia returns.
                results.add(obj("index", index, "hits", hits.subList(0, Math.min(hitsPerPage, hits.size())), "nbHits", hits.size(),
                        "page", 0, "hitsPerPage", hitsPerPage, "query", query, "params", q.path("params").asText("")));
            }
            return obj("results", results);
        });
    }

    static String norm(String t) {
        return Normalizer.normalize(t == null ? "" : t, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    static List<String> words(String t) {
        List<String> res = new ArrayList<>();
        for (String w : norm(t).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                res.add(w);
            }
        }
        return res;
    }

    /** How many query words start a word of text; -1 when some query word starts none. */
    static int textScore(List<String> query, String text) {
        List<String> tw = words(text);
        int n = 0;
        for (String q : query) {
            // Every query word is matched as a word prefix and must be spelled exactly, unlike
            // Algolia, whose defaults tolerate typos and treat only the last query word as a
            // prefix.
            if (tw.stream().noneMatch(w -> w.startsWith(q))) {
                return -1;
            }
            n++;
        }
        return n;
    }

    static String highlight(String text, List<String> query) {
        String res = text;
        for (String q : query) {
            res = res.replaceAll("(?iu)(?<![\\p{L}\\p{N}>])(" + Pattern.quote(q) + ")", "<em>$1</em>");
        }
        return res;
    }

    /** The searchable record of an online product: facet and numeric attributes by name. */
    static Map<String, Object> doc(State s, ObjectNode p) {
        ObjectNode seller = s.get("users", p.path("sellerId").asInt());
        List<String> cats = Views.strings(p.path("categories"));
        Map<String, Object> ids = new LinkedHashMap<>();
        String[] levels = {"first", "second", "third"};
        for (int i = 0; i < Math.min(3, cats.size()); i++) {
            ids.put(levels[i], cats.get(i));
        }
        List<String> catTitles = new ArrayList<>();
        for (String c : cats) {
            ObjectNode cat = c.matches("\\d+") ? s.get("categories", Integer.parseInt(c)) : null;
            if (cat != null) {
                catTitles.add(cat.path("title").asText());
            }
        }
        List<String> shippingTo = new ArrayList<>(), free = new ArrayList<>();
        ObjectNode profile = Views.profileOf(s, p);
        if (profile != null) {
            for (JsonNode fee : profile.path("fees")) {
                shippingTo.add(fee.path("country").asText());
                if (fee.path("price").asDouble() == 0) {
                    free.add(fee.path("country").asText());
                }
            }
        }
        String shopName = seller == null ? "" : seller.path("title").asText(seller.path("username").asText());
        return obj("objectID", Views.id(p), "title", p.path("title").asText(), "description", p.path("description").asText(""),
                "shopName", shopName, "shop", p.path("sellerId").asInt(), "categories", cats, "categoriesIds", ids, "categoryTitles", catTitles,
                "colorsIds", Views.strings(p.path("colors")), "materialsIds", Views.strings(p.path("materials")),
                "styleId", p.path("style").asText(null), "occasionId", p.path("event").asText(null), "receiverId", p.path("recipient").asText(null),
                "shopStatus", seller != null && seller.path("pro").asBoolean() ? "PROFESSIONAL" : "INDIVIDUAL",
                "price", Views.effectivePrice(p), "promo", Views.promo(p), "sizes", Views.strings(p.path("sizes")),
                "shippingDelay", p.path("delay").asInt(0), "shippingTo", shippingTo, "freeShipping", free,
                "nbFavorites", s.where("users", u -> Views.contains(u.path("favoriteProducts"), Views.id(p))).size(),
                "createdAt", p.hasNonNull("createdAt") ? OffsetDateTime.parse(p.get("createdAt").asText()).toEpochSecond() : 0);
    }

    /** The products search finds: online and in stock. */
    static List<ObjectNode> searchable(State s) {
        return s.where("products", p -> "online".equals(p.path("status").asText()) && p.path("quantity").asInt() > 0);
    }

    /** The searched text of a record. */
    static String text(Map<String, Object> doc) {
        return doc.get("title") + " " + doc.get("description") + " " + doc.get("shopName") + " " + doc.get("categoryTitles");
    }

    /** The values of a dotted attribute as strings (a list gives its elements). */
    static List<String> values(Map<String, Object> doc, String attr) {
        Object v = doc;
        for (String part : attr.split("\\.")) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        }
        List<String> res = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                res.add(String.valueOf(o));
            }
        } else if (v != null) {
            res.add(v instanceof Double && (Double) v == Math.floor((Double) v) ? String.valueOf(((Double) v).longValue()) : String.valueOf(v));
        }
        return res;
    }

    static boolean facetMatch(Map<String, Object> doc, String filter) {
        int colon = filter.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String attr = filter.substring(0, colon), value = filter.substring(colon + 1);
        boolean negate = value.startsWith("-");
        return values(doc, attr).contains(negate ? value.substring(1) : value) != negate;
    }

    static boolean numericMatch(Map<String, Object> doc, String filter) {
        Matcher m = NUMERIC.matcher(filter);
        if (!m.matches()) {
            // A filter that does not parse is ignored here and lets every record through, whereas
            // Algolia rejects a malformed filter with an error and accepts the attr:low TO high
            // range form, which this pattern does not match.
            return true;
        }
        double target = Double.parseDouble(m.group(3));
        for (String v : values(doc, m.group(1))) {
            double x;
            try {
                x = Double.parseDouble(v);
            } catch (NumberFormatException e) {
                continue;
            }
            boolean ok;
            switch (m.group(2)) {
                case ">=": ok = x >= target; break;
                case "<=": ok = x <= target; break;
                case ">": ok = x > target; break;
                case "<": ok = x < target; break;
                case "!=": ok = x != target; break;
                default: ok = x == target;
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> search(State s, JsonNode dto, ObjectNode viewer) {
        long start = System.nanoTime();
        String query = dto.path("query").asText("");
        List<String> qw = words(query);
        int page = dto.path("page").asInt(0), hitsPerPage = dto.path("hitsPerPage").asInt(40);
        List<String> numeric = new ArrayList<>();
        JsonNode nf = dto.path("numericFilters");
        for (String f : nf.isArray() ? Views.strings(nf) : List.of(nf.asText("").split(","))) {
            if (!f.trim().isEmpty()) {
                numeric.add(f.trim());
            }
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        Map<Integer, Integer> relevance = new LinkedHashMap<>();
        for (ObjectNode p : searchable(s)) {
            Map<String, Object> doc = doc(s, p);
            int score = 0;
            if (!qw.isEmpty()) {
                String all = text(doc);
                if (textScore(qw, all) < 0) {
                    continue;
                }
                score = Math.max(0, textScore(qw, (String) doc.get("title"))) * 2 + 1;
            }
            boolean ok = true;
            for (JsonNode f : dto.path("facetFilters")) {
                // a nested array is an OR of its filters; the top level is an AND
                ok &= f.isArray() ? Views.strings(f).stream().anyMatch(x -> facetMatch(doc, x)) : facetMatch(doc, f.asText());
            }
            for (String f : numeric) {
                ok &= numericMatch(doc, f);
            }
            if (ok) {
                hits.add(doc);
                relevance.put((Integer) doc.get("objectID"), score);
            }
        }
        JsonNode sort = dto.path("sort");
        Comparator<Map<String, Object>> cmp;
        if (sort.hasNonNull("attribute")) {
            String attr = sort.get("attribute").asText().equals("unit_price") ? "price" : sort.get("attribute").asText();
            cmp = Comparator.comparingDouble(d -> values(d, attr).isEmpty() ? 0 : Double.parseDouble(values(d, attr).get(0)));
            if ("desc".equalsIgnoreCase(sort.path("order").asText())) {
                cmp = cmp.reversed();
            }
        } else {
            cmp = Comparator.comparingInt((Map<String, Object> d) -> relevance.get((Integer) d.get("objectID"))).reversed()
                    .thenComparing(Comparator.comparingInt((Map<String, Object> d) -> (Integer) d.get("nbFavorites")).reversed())
                    .thenComparing(Comparator.comparingLong((Map<String, Object> d) -> (Long) d.get("createdAt")).reversed());
        }
        hits.sort(cmp);
        Map<String, Object> facets = new LinkedHashMap<>();
        for (String facet : Views.strings(dto.path("facets"))) {
            Map<String, Integer> counts = new TreeMap<>();
            for (Map<String, Object> d : hits) {
                for (String v : new HashSet<>(values(d, facet))) {
                    counts.merge(v, 1, Integer::sum);
                }
            }
            facets.put(facet, counts);
        }
        Set<Object> shops = new HashSet<>();
        hits.forEach(d -> shops.add(d.get("shop")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : Res.page(hits, page, hitsPerPage, 0)) {
            ObjectNode p = s.get("products", (Integer) d.get("objectID"));
            List<Integer> pics = Views.ints(p.path("pictures"));
            Map<String, Object> shopFree = Views.product(s, p, viewer, false);
            out.add(obj("objectID", d.get("objectID"), "title", d.get("title"), "description", d.get("description"),
                    "picture", pics.isEmpty() ? null : Views.pictureUrl(s, pics.get(0), "_236x236"),
                    "price", p.path("price").asDouble(), "promotionalPrice", p.path("discountPrice").asDouble(0), "promo", d.get("promo"),
                    "shopName", d.get("shopName"), "shop", d.get("shop"), "nbFavorites", d.get("nbFavorites"), "createdAt", d.get("createdAt"),
                    "freeShipping", shopFree.get("freeShipping"), "freeShippingMinimumPrice", shopFree.get("freeShippingMinimumPrice")));
        }
        return obj("hits", out, "facets", facets, "query", query, "processingTime", (System.nanoTime() - start) / 1000000,
                "nbShops", shops.size(), "nbHits", hits.size(), "nbPages", hitsPerPage <= 0 ? 1 : (hits.size() + hitsPerPage - 1) / hitsPerPage,
                "page", page, "hitsPerPage", hitsPerPage);
    }

    /**
     * Any other index is the product index: its params (query, page, hitsPerPage, facets,
     * facetFilters, numericFilters as JSON arrays or comma lists) run the product search, sorted as
     * the index name's _attribute_order suffix says (e.g. _price_asc).
     */
    private static Map<String, Object> productIndex(State s, String index, Map<String, List<String>> params, ObjectNode viewer) throws Exception {
        ObjectNode dto = s.newObject();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            String v = e.getValue().get(0);
            if (List.of("facets", "facetFilters", "numericFilters").contains(e.getKey())) {
                dto.set(e.getKey(), v.trim().startsWith("[") ? s.mapper.readTree(v) : s.mapper.valueToTree(List.of(v.split(","))));
            } else if (List.of("page", "hitsPerPage").contains(e.getKey())) {
                dto.put(e.getKey(), Integer.parseInt(v));
            } else {
                dto.put(e.getKey(), v);
            }
        }
        Matcher m = Pattern.compile("_(price|createdAt|date)_(asc|desc)$").matcher(index);
        if (m.find()) {
            dto.putObject("sort").put("attribute", m.group(1).equals("date") ? "createdAt" : m.group(1)).put("order", m.group(2));
        }
        Map<String, Object> res = search(s, dto, viewer);
        res.put("index", index);
        return res;
    }

    /** Query suggestions: category and product titles matching the query, with how many products each finds. */
    private static List<Object> querySuggestions(State s, String query) {
        List<String> qw = words(query);
        List<ObjectNode> online = searchable(s);
        List<Map<String, Object>> docs = new ArrayList<>();
        for (ObjectNode p : online) {
            docs.add(doc(s, p));
        }
        Map<String, Integer> candidates = new LinkedHashMap<>();
        s.all("categories").forEach(c -> candidates.putIfAbsent(c.path("title").asText(), Views.id(c)));
        online.forEach(p -> candidates.putIfAbsent(p.path("title").asText(), 100000 + Views.id(p)));
        List<Map<String, Object>> res = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, Integer> c : candidates.entrySet()) {
            if (!seen.add(norm(c.getKey())) || textScore(qw, c.getKey()) < 0) {
                continue;
            }
            List<String> cw = words(c.getKey());
            int count = 0;
            for (Map<String, Object> d : docs) {
                String all = text(d);
                count += textScore(cw, all) >= 0 ? 1 : 0;
            }
            if (count > 0) {
                // objectID is an integer here, while Algolia always returns it as a string;
                // _highlightResult holds only value, without Algolia's matchLevel and
                // matchedWords.
                res.add(obj("objectID", c.getValue(), "id", String.valueOf(c.getValue()), "string", c.getKey(), "count", count,
                        "_highlightResult", obj("string", obj("value", highlight(c.getKey(), qw)))));
            }
        }
        res.sort(Comparator.comparingInt((Map<String, Object> m) -> (Integer) m.get("count")).reversed());
        return new ArrayList<>(res);
    }

    /** Shop suggestions: sellers whose name matches, filtered by numericFilters on countProduct. */
    private static List<Object> shopSuggestions(State s, String query, List<String> numeric) {
        List<String> qw = words(query);
        List<Object> res = new ArrayList<>();
        for (ObjectNode u : s.where("users", u -> u.path("seller").asBoolean())) {
            String name = u.path("title").asText(u.path("username").asText());
            Map<String, Object> doc = obj("name", name, "countProduct", Views.onlineProducts(s, Views.id(u)).size());
            if (textScore(qw, name + " " + u.path("username").asText()) < 0 || !numeric.stream().allMatch(f -> numericMatch(doc, f))) {
                continue;
            }
            Map<String, Object> view = Views.user(s, u, null, false);
            // As with query suggestions, objectID is an integer and the highlight has only value,
            // unlike Algolia's string objectID and fuller _highlightResult.
            res.add(obj("objectID", Views.id(u), "id", String.valueOf(Views.id(u)), "name", name, "avatar", view.get("avatarUrl"),
                    "countProduct", doc.get("countProduct"), "_highlightResult", obj("name", obj("value", highlight(name, qw)))));
        }
        return res;
    }
}
