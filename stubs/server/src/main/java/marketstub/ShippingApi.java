// Replacement server for the app's tests: the seller's shipping fee profiles and fees, relay prices, shipping modes.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static marketstub.Res.obj;

/** Fees live in their profile's "fees": {id, country, countryLabel, mode, price, additionalPrice, weight (g), date}. */
public class ShippingApi {

    static void register(Router r, State s) {
        // ShippingModesDAO.get: the modes grouped by their "group"
        r.get("/shipping-modes", req -> {
            Map<String, List<Object>> groups = new LinkedHashMap<>();
            for (ObjectNode m : s.all("shippingModes")) {
                groups.computeIfAbsent(m.path("group").asText(""), k -> new ArrayList<>()).add(obj("id", Views.id(m), "label", m.path("label").asText()));
            }
            List<Object> items = new ArrayList<>();
            groups.forEach((k, v) -> items.add(obj("group_label", k, "shipping_modes", v)));
            return obj("items", items);
        });
        // ShippingFeeProfilesDAO.get
        r.get("/seller/shipping-fee-profiles", req -> {
            int uid = Views.id(ProductApi.needSeller(req));
            List<Object> res = new ArrayList<>();
            for (ObjectNode p : s.where("shippingFeeProfiles", p -> p.path("sellerId").asInt() == uid)) {
                res.add(profile(s, p));
            }
            return obj("meta", obj("total", res.size()), "results", res);
        });
        // ShippingFeeProfileDAO.add (form title) / update (query title) / delete
        r.post("/seller/shipping-fee-profiles", req -> {
            ObjectNode u = ProductApi.needSeller(req);
            String why = titleError(s, req, Views.id(u), 0);
            return why != null ? invalid(why, Map.of("title", why))
                    : profile(s, s.insert("shippingFeeProfiles", s.newObject().put("sellerId", Views.id(u)).put("title", req.param("title").trim()).put("active", true)));
        });
        r.put("/seller/shipping-fee-profiles/{id}", req -> {
            ObjectNode p = own(s, req);
            String why = titleError(s, req, p.path("sellerId").asInt(), Views.id(p));
            return why != null ? invalid(why, Map.of("title", why)) : profile(s, p.put("title", req.param("title").trim()));
        });
        r.delete("/seller/shipping-fee-profiles/{id}", req -> {
            ObjectNode p = own(s, req);
            int used = s.where("products", x -> x.path("shippingFeeProfile").asInt(-1) == Views.id(p)).size();
            if (used > 0) {
                throw Res.fail(400, Res.INVALID_PARAMETERS, "profile used by " + used + " product(s)");
            }
            s.remove("shippingFeeProfiles", Views.id(p));
            return profile(s, p);
        });
        // ShippingFeeDAO.add (form) / update (query) / delete
        r.post("/seller/shipping-fee-profiles/{id}/shipping-fees", req -> {
            ObjectNode p = own(s, req);
            ObjectNode fee = s.newObject().put("id", nextFeeId(s));
            return save(s, req, p, fee, true);
        });
        r.put("/seller/shipping-fee-profiles/{id}/shipping-fees/{fee}", req -> {
            ObjectNode p = own(s, req);
            return save(s, req, p, fee(p, req), false);
        });
        r.delete("/seller/shipping-fee-profiles/{id}/shipping-fees/{fee}", req -> {
            ObjectNode p = own(s, req);
            ObjectNode fee = fee(p, req);
            ArrayNode fees = Views.array(p, "fees");
            for (int i = fees.size() - 1; i >= 0; i--) {
                if (Views.id(fees.get(i)) == Views.id(fee)) {
                    fees.remove(i);
                }
            }
            return fee(s, fee);
        });
        // ShippingFeeDAO.getMondialRelayPrice: ?country_id&shipping_mode_id&weight -> {price}
        r.get("/seller/shipping-fees/compute", req -> {
            ProductApi.needSeller(req);
            ObjectNode mode = s.get("shippingModes", req.intParam("shipping_mode_id", 0));
            if (mode == null || !mode.path("relay").asBoolean()) {
                throw Res.fail(400, Res.SHIPPING_MOD_NOT_ALLOWED, "no computed price for mode " + req.param("shipping_mode_id"));
            }
            return obj("price", relayPrice(s, req.need("country_id"), Double.parseDouble(req.param("weight", "0"))));
        });
    }

    /** The relay price for a parcel of weight grams to country, from the seed's relayRates [[max grams, price], ...]. */
    static double relayPrice(State s, String country, double weight) {
        JsonNode rates = s.seed("relayRates").path(country);
        if (rates.isMissingNode()) {
            throw Res.fail(400, Res.COUNTRY_NOT_FOUND, "no relay delivery to " + country);
        }
        for (JsonNode rate : rates) {
            if (weight <= rate.get(0).asDouble()) {
                return rate.get(1).asDouble();
            }
        }
        throw Res.fail(400, Res.INVALID_PARAMETERS, "parcel heavier than " + rates.get(rates.size() - 1).get(0).asInt() + " g");
    }

    private static int nextFeeId(State s) {
        int max = 0;
        for (ObjectNode p : s.all("shippingFeeProfiles")) {
            for (JsonNode f : p.path("fees")) {
                max = Math.max(max, Views.id(f));
            }
        }
        return max + 1;
    }

    private static ObjectNode own(State s, Req req) {
        ObjectNode u = ProductApi.needSeller(req);
        ObjectNode p = s.need("shippingFeeProfiles", req.pathInt("id", Res.SHIPPING_FEE_NOT_EXIST), Res.SHIPPING_FEE_NOT_EXIST);
        if (p.path("sellerId").asInt() != Views.id(u)) {
            throw Res.fail(403, Res.ACCESS_DENIED, "not your shipping fee profile");
        }
        return p;
    }

    private static ObjectNode fee(ObjectNode p, Req req) {
        int id = req.pathInt("fee", Res.SHIPPING_FEE_NOT_EXIST);
        for (JsonNode f : p.path("fees")) {
            if (Views.id(f) == id) {
                return (ObjectNode) f;
            }
        }
        throw Res.fail(404, Res.SHIPPING_FEE_NOT_EXIST, "no fee " + id + " in profile " + Views.id(p));
    }

    private static Res invalid(String message, Map<String, String> errors) {
        return Res.json(400, Res.invalidBody(message, errors));
    }

    /** Why the request's title cannot name one of the seller's profiles, null when it can. */
    private static String titleError(State s, Req req, int sellerId, int profileId) {
        String title = req.param("title", "").trim();
        return title.isEmpty() ? "Le titre est obligatoire" : s.where("shippingFeeProfiles", p -> p.path("sellerId").asInt() == sellerId
                && Views.id(p) != profileId && p.path("title").asText().equalsIgnoreCase(title)).isEmpty() ? null : "Ce titre est déjà utilisé";
    }

    private static Object save(State s, Req req, ObjectNode profile, ObjectNode fee, boolean create) {
        Map<String, String> errors = new LinkedHashMap<>();
        ObjectNode n = fee.deepCopy();
        String country = req.param("country_id", n.path("country").asText("")).trim();
        if (!s.seed("countries").has(country)) {
            errors.put("country", "Pays inconnu");
        }
        ObjectNode mode = s.get("shippingModes", req.intParam("shipping_mode_id", n.path("mode").asInt(0)));
        if (mode == null) {
            errors.put("shipping_mode", "Mode de livraison inconnu");
        }
        for (String[] f : new String[][]{{"price", "price"}, {"additional_price", "additionalPrice"}, {"weight", "weight"}}) {
            try {
                double v = Double.parseDouble(req.param(f[0], n.path(f[1]).asText("0")));
                if (v < 0) {
                    errors.put(f[0], "La valeur ne peut pas être négative");
                }
                n.put(f[1], v);
            } catch (NumberFormatException e) {
                errors.put(f[0], "Valeur numérique invalide");
            }
        }
        if (errors.isEmpty()) {
            for (JsonNode other : profile.path("fees")) {
                if (Views.id(other) != Views.id(n) && other.path("country").asText().equals(country) && other.path("mode").asInt() == Views.id(mode)) {
                    errors.put("country", "Un tarif existe déjà pour ce pays et ce mode de livraison");
                }
            }
        }
        if (errors.isEmpty() && mode.path("relay").asBoolean()) {
            try {
                n.put("price", req.intParam("offer_relay_delivery", 0) == 1 ? 0 : relayPrice(s, country, n.path("weight").asDouble()));
            } catch (Res.Fail f) {
                errors.put("weight", f.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            return invalid("invalid shipping fee", errors);
        }
        n.put("country", country).put("countryLabel", Views.countryLabel(s, country)).put("mode", Views.id(mode)).put("date", State.now());
        if (create) {
            Views.array(profile, "fees").add(n);
        } else {
            fee.setAll(n);
        }
        return fee(s, n);
    }

    static Map<String, Object> fee(State s, JsonNode f) {
        ObjectNode mode = s.get("shippingModes", f.path("mode").asInt());
        return obj("id", Views.id(f), "country", obj("id", f.path("country").asText(), "label", f.path("countryLabel").asText(Views.countryLabel(s, f.path("country").asText()))),
                "date", f.path("date").asText(null), "shipping_mode", obj("id", f.path("mode").asInt(), "label", mode == null ? null : mode.path("label").asText()),
                "price", f.path("price").asDouble(), "additional_price", f.path("additionalPrice").asDouble(), "weight", f.path("weight").asDouble());
    }

    static Map<String, Object> profile(State s, ObjectNode p) {
        List<Object> fees = new ArrayList<>();
        for (JsonNode f : p.path("fees")) {
            fees.add(fee(s, f));
        }
        return obj("id", Views.id(p), "title", p.path("title").asText(), "active", p.path("active").asBoolean(true),
                "product_count", s.where("products", x -> x.path("shippingFeeProfile").asInt(-1) == Views.id(p)).size(),
                "detail_shipping_fees", fees, "selected", false);
    }
}
