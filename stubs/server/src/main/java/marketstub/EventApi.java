// Replacement server for the app's tests: events, event categories and map directions between two points.
package marketstub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static marketstub.Res.obj;

public class EventApi {
    /** Average speeds in km/h by Direction.Mode value. */
    static final Map<String, Double> SPEEDS = Map.of("driving", 50.0, "walking", 5.0, "bicycling", 15.0, "transit", 30.0);

    static void register(Router r, State s) {
        // EventDAO.get
        r.get("/events/{id}", req -> event(s, s.need("events", req.pathInt("id", Res.INVALID_PARAMETERS), Res.INVALID_PARAMETERS)));
        // EventsDAO.get: ?onlyActiveEvents=0|1 -> the category with its events by start date
        r.get("/event-categories/{id}", req -> {
            ObjectNode cat = s.need("eventCategories", req.pathInt("id", Res.INVALID_PARAMETERS), Res.INVALID_PARAMETERS);
            boolean active = req.intParam("onlyActiveEvents", 0) == 1;
            OffsetDateTime now = OffsetDateTime.now();
            List<ObjectNode> list = s.where("events", e -> e.path("eventCategoryId").asInt() == Views.id(cat)
                    && (!active || OffsetDateTime.parse(e.path("end_date").asText()).isAfter(now)));
            list.sort(Comparator.comparing(e -> OffsetDateTime.parse(e.path("start_date").asText())));
            List<Object> events = new ArrayList<>();
            for (ObjectNode e : list) {
                events.add(event(s, e));
            }
            return obj("id", Views.id(cat), "name", cat.path("name").asText(), "slug", cat.path("slug").asText(),
                    "url", s.url("/evenements/" + cat.path("slug").asText()), "presentation", cat.path("presentation").asText(null),
                    "main_image", cat.hasNonNull("picture") ? Views.pictureUrl(s, cat.get("picture").asInt(), "_750x0_webp") : null,
                    "announcement", cat.has("announcement") ? cat.get("announcement") : null, "events", events);
        });
        // DirectionDAO.get on the fixed maps host: ?origin=lat,lng&destination=lat,lng&mode
        r.get("/maps/api/directions/json", req -> {
            // Only "lat,lng" pairs within ±90 and ±180 are read, so an address given as origin or
            // destination gives INVALID_REQUEST, whereas the public Directions API geocodes
            // addresses; a key parameter is never read here.
            double[] from = point(req.param("origin")), to = point(req.param("destination"));
            Double speed = SPEEDS.get(req.param("mode", "driving"));
            if (from == null || to == null || speed == null) {
                return obj("status", "INVALID_REQUEST", "routes", List.of(), "error_message", "origin, destination and mode are required");
            }
            // a stepped route: along the origin's parallel, then along the destination's meridian
            double[][] path = {from, {from[0], to[1]}, to};
            double meters = 0;
            for (int i = 1; i < path.length; i++) {
                meters += distance(path[i - 1], path[i]);
            }
            int seconds = (int) Math.round(meters / (speed * 1000 / 3600));
            return obj("status", "OK", "routes", List.of(obj("legs", List.of(obj(
                    "distance", obj("text", meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.FRANCE, "%.1f km", meters / 1000), "value", Math.round(meters)),
                    "duration", obj("text", seconds < 3600 ? Math.max(1, seconds / 60) + " min" : seconds / 3600 + " h " + seconds % 3600 / 60 + " min", "value", seconds))),
                    "overview_polyline", obj("points", encode(path)))));
        });
    }

    static ObjectNode event(State s, ObjectNode e) {
        ObjectNode out = e.deepCopy();
        out.remove(List.of("eventCategoryId", "participants"));
        return out.put("participant_count", e.path("participants").size()).put("url", s.url("/evenements/" + Views.id(e)));
    }

    private static double[] point(String v) {
        try {
            String[] p = v.split(",");
            double[] res = {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
            return Math.abs(res[0]) <= 90 && Math.abs(res[1]) <= 180 ? res : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Great-circle distance in meters. */
    static double distance(double[] a, double[] b) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** The encoded polyline format the app's decodePoly reads: zig-zag deltas of 1e-5 degrees in 5-bit chunks + 63. */
    static String encode(double[][] path) {
        StringBuilder sb = new StringBuilder();
        long lat = 0, lng = 0;
        for (double[] p : path) {
            long la = Math.round(p[0] * 1e5), lo = Math.round(p[1] * 1e5);
            for (long d : new long[]{la - lat, lo - lng}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lat = la;
            lng = lo;
        }
        return sb.toString();
    }
}
