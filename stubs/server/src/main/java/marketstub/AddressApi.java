// Replacement server for the app's tests: the account's addresses {userId, firstname, lastname, address, zipCode, city, country, companyName, phone}.
package marketstub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static marketstub.Res.obj;

public class AddressApi {
    static final String[] REQUIRED = {"firstname", "lastname", "address", "zipCode", "city", "country"};

    static void register(Router r, State s) {
        // AddressesDAO.get: an object keyed by address id
        r.get("/account/addresses", req -> {
            int uid = req.needUserId();
            Map<String, Object> res = new LinkedHashMap<>();
            for (ObjectNode a : s.where("addresses", a -> a.path("userId").asInt() == uid)) {
                res.put(String.valueOf(Views.id(a)), Views.address(a));
            }
            return res;
        });
        // AddressDAO.add: values in the query
        r.post("/account/addresses", req -> {
            ObjectNode a = s.newObject().put("userId", req.needUserId());
            fill(s, req, a);
            return Views.address(s.insert("addresses", a));
        });
        // AddressDAO.update: values in the query, all of them sent
        r.put("/account/address/{id}", req -> {
            ObjectNode a = own(s, req);
            ObjectNode copy = a.deepCopy();
            fill(s, req, copy);
            a.setAll(copy);
            return Views.address(a);
        });
        // EmptiesDAO.deleteAddress; carts that chose it fall back to another address
        r.delete("/account/address/{id}", req -> {
            ObjectNode a = own(s, req);
            s.remove("addresses", Views.id(a));
            for (ObjectNode c : s.all("cartContainers")) {
                for (String f : new String[]{"shippingAddressId", "billingAddressId"}) {
                    if (c.path(f).asInt(-1) == Views.id(a)) {
                        c.remove(f);
                    }
                }
            }
            return obj("items", List.of());
        });
    }

    private static ObjectNode own(State s, Req req) {
        int uid = req.needUserId();
        ObjectNode a = s.need("addresses", req.pathInt("id", Res.ADDRESS_NOT_FOUND), Res.ADDRESS_NOT_FOUND);
        if (a.path("userId").asInt() != uid) {
            throw Res.fail(403, Res.ADDRESS_NOT_FOR_THIS_USER, "not your address");
        }
        return a;
    }

    /** Copies the sent fields into a (the required ones must end up set); fails 400 on a missing one or an unknown country. */
    private static void fill(State s, Req req, ObjectNode a) {
        for (String f : Views.ADDRESS_FIELDS) {
            if (req.has(f)) {
                String v = req.param(f).trim();
                if (v.isEmpty()) {
                    a.remove(f);
                } else {
                    a.put(f, f.equals("country") ? v.toUpperCase() : v);
                }
            }
        }
        for (String f : REQUIRED) {
            if (a.path(f).asText("").isEmpty()) {
                throw Res.fail(400, Res.MISSING_PARAMETERS, "missing " + f, f);
            }
        }
        if (!s.seed("countries").has(a.get("country").asText())) {
            throw Res.fail(400, Res.COUNTRY_NOT_FOUND, "unknown country " + a.get("country").asText(), "country");
        }
    }
}
