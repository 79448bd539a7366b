// Replacement server for the app's tests: the help desk (ticket forms, fields, tickets) and the analytics beacons.
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static marketstub.Res.obj;

/** Help desk routes are the app's paths after https://helpdesk.example (its base ends in /api/v2). */
public class HelpdeskApi {

    static void register(Router r, State s) {
        // TicketFieldsDAO.get
        r.get("/api/v2/ticket_fields.json", req -> {
            authorize(req);
            return obj("ticket_fields", rows(s, "ticketFields", "/api/v2/ticket_fields/"), "count", s.all("ticketFields").size());
        });
        // TicketFormsDAO.get
        r.get("/api/v2/ticket_forms.json", req -> {
            authorize(req);
            return obj("ticket_forms", rows(s, "ticketForms", "/api/v2/ticket_forms/"), "count", s.all("ticketForms").size());
        });
        // TicketDAO.create: JSON {"ticket": TicketDTO.Ticket} -> the stored ticket
        r.post("/api/v2/tickets.json", req -> {
            authorize(req);
            JsonNode t = req.json() == null ? s.newObject() : req.json().path("ticket");
            String body = t.path("comment").path("body").asText("").trim(), email = t.path("requester").path("email").asText("").trim();
            List<String> errors = new ArrayList<>();
            if (body.isEmpty()) {
                errors.add("description: cannot be blank");
            }
            if (!Views.isEmail(email)) {
                errors.add("requester: email is invalid");
            }
            ObjectNode form = t.path("ticket_form_id").asInt(0) == 0 ? null : s.get("ticketForms", t.path("ticket_form_id").asInt());
            if (t.path("ticket_form_id").asInt(0) != 0 && form == null) {
                errors.add("ticket_form_id: unknown form");
            }
            for (int fid : form == null ? List.<Integer>of() : Views.ints(form.path("ticket_field_ids"))) {
                ObjectNode f = s.get("ticketFields", fid);
                boolean sent = false;
                for (JsonNode cf : t.path("custom_fields")) {
                    sent |= cf.path("id").asInt() == fid && !cf.path("value").asText("").trim().isEmpty();
                }
                if (f != null && f.path("required_in_portal").asBoolean() && !List.of("subject", "description").contains(f.path("type").asText()) && !sent) {
                    errors.add(f.path("title").asText() + ": cannot be blank");
                }
            }
            if (!errors.isEmpty()) {
                return Res.json(422, obj("error", "RecordInvalid", "description", "Record validation errors", "details", String.join("; ", errors)));
            }
            ObjectNode requester = s.where("helpdeskRequesters", x -> email.equalsIgnoreCase(x.path("email").asText())).stream().findFirst()
                    .orElseGet(() -> s.insert("helpdeskRequesters", s.newObject().put("email", email).put("name", t.path("requester").path("name").asText(""))));
            String subject = t.path("subject").asText("").trim();
            ObjectNode ticket = s.newObject().put("subject", subject.isEmpty() ? body.substring(0, Math.min(50, body.length())) : subject)
                    .put("description", body).put("status", "new").put("requester_id", Views.id(requester)).put("submitter_id", Views.id(requester))
                    .put("ticket_form_id", form == null ? null : Views.id(form)).put("created_at", State.now()).put("updated_at", State.now());
            ticket.set("tags", t.path("tags").isArray() ? t.get("tags") : s.newArray());
            ticket.set("custom_fields", t.path("custom_fields").isArray() ? t.get("custom_fields") : s.newArray());
            ticket.set("collaborator_ids", t.path("collaborator_ids").isArray() ? t.get("collaborator_ids") : s.newArray());
            s.insert("tickets", ticket);
            ObjectNode out = ticket.deepCopy();
            out.put("url", s.url("/api/v2/tickets/" + Views.id(ticket) + ".json")).put("raw_subject", ticket.get("subject").asText());
            // Zendesk wraps a created ticket as {"ticket": {...}}, while this stub returns the
            // ticket's fields at the top level, with url and raw_subject added.
            return out;
        });
        // AnalyticsRequest: {NativeAnalyticsEndpoint}/bcn/beacon, JSON {shared, events} (gzip bodies are inflated by Req)
        r.post("/bcn/beacon", req -> {
            if (req.json() == null || !req.json().path("events").isArray()) {
                throw Res.fail(400, Res.INVALID_PARAMETERS, "expected {shared, events}");
            }
            ObjectNode b = s.newObject().put("receivedAt", State.now()).put("device", req.header("X-Etsy-Device")).put("userAgent", req.header("User-agent"))
                    .put("gzip", "gzip".equalsIgnoreCase(req.header("Content-Encoding")));
            b.set("shared", req.json().path("shared"));
            b.set("events", req.json().get("events"));
            s.insert("beacons", b);
            return obj("items", List.of());
        });
    }

    /** Basic credentials "{agent email}/token:{api token}", as request/zendesk/HeadersBuilder sends them. */
    private static void authorize(Req req) {
        String auth = req.header("Authorization");
        String user = null;
        try {
            user = auth == null || !auth.startsWith("Basic ") ? null : new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            // not base64: refused below
        }
        // Only the shape of the credentials is checked, so any address and any token after /token:
        // pass. Zendesk instead compares the token with the account's API tokens and answers 401
        // when it matches none.
        if (user == null || !user.matches("[^@:\\s]+@[^:\\s]+/token:.+")) {
            throw new Res.Fail(401, 0, "Couldn't authenticate you", null) {
                @Override
                Map<String, Object> body() {
                    return obj("error", "Couldn't authenticate you");
                }
            };
        }
    }

    private static List<Object> rows(State s, String table, String urlPrefix) {
        List<Object> res = new ArrayList<>();
        for (ObjectNode x : s.all(table)) {
            res.add(x.deepCopy().put("url", s.url(urlPrefix + Views.id(x) + ".json")));
        }
        return res;
    }
}
