// Replacement server for the app's tests: the in-memory store, loaded from seed.json.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Each top-level array of objects with an "id" in the seed becomes a table (users, products, ...);
 * other top-level values (flags, ...) stay readable through seed(). Records are Jackson ObjectNodes.
 * Every request runs under this object's lock.
 */
public class State {
    public static final int TOKEN_LIFETIME = 3600;

    public final ObjectMapper mapper = new ObjectMapper();
    private final ObjectNode seed;
    private final Map<String, LinkedHashMap<Integer, ObjectNode>> tables = new HashMap<>();
    private final Map<String, Integer> seqs = new HashMap<>();
    private final Map<String, Integer> crossTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private String baseUrl = "http://127.0.0.1";
    private boolean nextPaymentPaid;

    public State() {
        try (InputStream in = State.class.getResourceAsStream("/marketstub/seed.json")) {
            seed = (ObjectNode) mapper.readTree(in);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read marketstub/seed.json", e);
        }
        Iterator<Map.Entry<String, JsonNode>> it = seed.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isArray() && e.getValue().size() > 0 && e.getValue().get(0).has("id")) {
                for (JsonNode n : e.getValue()) {
                    insert(e.getKey(), n.deepCopy());
                }
            }
        }
    }

    /** A non-table seed value (e.g. "flags"), a missing node when absent. */
    public synchronized JsonNode seed(String key) {
        return seed.path(key);
    }

    public synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Absolute URL on this server; values that are already absolute are kept. */
    public synchronized String url(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty() || pathOrUrl.matches("^[a-z]+://.*")) {
            return pathOrUrl;
        }
        return baseUrl + (pathOrUrl.startsWith("/") ? "" : "/") + pathOrUrl;
    }

    private LinkedHashMap<Integer, ObjectNode> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    public synchronized ObjectNode get(String table, int id) {
        return table(table).get(id);
    }

    /** The record, or a Res.Fail with 404 and the given code. */
    public synchronized ObjectNode need(String table, int id, int notFoundCode) {
        ObjectNode n = get(table, id);
        if (n == null) {
            throw Res.fail(404, notFoundCode, table + " " + id + " not found");
        }
        return n;
    }

    /** A copy of the table's records in insertion order (the records themselves are live). */
    public synchronized List<ObjectNode> all(String table) {
        return new ArrayList<>(table(table).values());
    }

    public synchronized List<ObjectNode> where(String table, Predicate<ObjectNode> p) {
        List<ObjectNode> res = new ArrayList<>();
        for (ObjectNode n : table(table).values()) {
            if (p.test(n)) {
                res.add(n);
            }
        }
        return res;
    }

    public synchronized int nextId(String table) {
        int next = seqs.getOrDefault(table, 0) + 1;
        seqs.put(table, next);
        return next;
    }

    /** Stores rec, giving it the next id when it has none. */
    public synchronized ObjectNode insert(String table, ObjectNode rec) {
        if (!rec.hasNonNull("id")) {
            rec.put("id", nextId(table));
        } else {
            seqs.put(table, Math.max(seqs.getOrDefault(table, 0), rec.get("id").asInt()));
        }
        table(table).put(rec.get("id").asInt(), rec);
        return rec;
    }

    public synchronized ObjectNode remove(String table, int id) {
        return table(table).remove(id);
    }

    public ObjectNode newObject() {
        return mapper.createObjectNode();
    }

    public ArrayNode newArray() {
        return mapper.createArrayNode();
    }

    /** Current time as the API writes it, ISO 8601 with offset. */
    public static String now() {
        return java.time.OffsetDateTime.now().withNano(0).toString();
    }

    // --- accounts and tokens

    /** The user whose email or username is login (case-insensitive), or null. */
    public synchronized ObjectNode userByLogin(String login) {
        if (login == null) {
            return null;
        }
        for (ObjectNode u : table("users").values()) {
            if (login.equalsIgnoreCase(u.path("email").asText()) || login.equalsIgnoreCase(u.path("username").asText())) {
                return u;
            }
        }
        return null;
    }

    /** New access, refresh and cross-API tokens for the user, in the OAuth answer's shape. */
    public synchronized Map<String, Object> issueToken(int userId, String scope) {
        String cross = "x-" + UUID.randomUUID();
        String refresh = "r-" + UUID.randomUUID();
        crossTokens.put(cross, userId);
        refreshTokens.put(refresh, userId);
        return Res.obj("access_token", "a-" + UUID.randomUUID(), "expires_in", TOKEN_LIFETIME,
                "token_type", "bearer", "scope", scope, "refresh_token", refresh, "cross_api_token", cross);
    }

    public synchronized ObjectNode userByToken(String crossApiToken) {
        Integer id = crossApiToken == null ? null : crossTokens.get(crossApiToken);
        return id == null ? null : get("users", id);
    }

    /** Uses up a refresh token; the user id it was issued for, or null. */
    public synchronized Integer takeRefreshToken(String refresh) {
        return refresh == null ? null : refreshTokens.remove(refresh);
    }

    // --- test hooks (Java only, no HTTP route)

    /** The next payment page opened (checkout by card or PayPal) succeeds instead of being cancelled. */
    public synchronized void markNextPaymentPaid() {
        nextPaymentPaid = true;
    }

    synchronized boolean takeNextPaymentPaid() {
        boolean paid = nextPaymentPaid;
        nextPaymentPaid = false;
        return paid;
    }

    /** The analytics beacons received, oldest first: {receivedAt, device, userAgent, shared, events}. */
    public synchronized List<ObjectNode> beacons() {
        return all("beacons");
    }

    /** Every analytics event of every beacon received, oldest first. */
    public synchronized List<JsonNode> beaconEvents() {
        List<JsonNode> res = new ArrayList<>();
        for (ObjectNode b : all("beacons")) {
            b.path("events").forEach(res::add);
        }
        return res;
    }
}
