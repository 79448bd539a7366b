// Replacement server for the app's tests: the seller's statistics, from its orders and its products' views and favourites.
package marketstub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import static marketstub.Res.obj;

/**
 * Metric keys (the keys of the app's Stats/metrics config): seller.visits, seller.sales, seller.revenue,
 * seller.conversion_rate, seller.avg_cart_amount, seller.favorites (time-based-metric, one value a day) and
 * seller.most_visited_items (listing). Without metrics[] every one is answered.
 */
public class StatsApi {
    static final List<String> METRICS = List.of("seller.visits", "seller.sales", "seller.revenue", "seller.conversion_rate",
            "seller.avg_cart_amount", "seller.favorites", "seller.most_visited_items");
    static final int LISTING_MAX = 5;

    static void register(Router r, State s) {
        // StatsDAO.get: ?start_date&end_date (ISO, days count)&metrics[]=
        r.get("/seller/stats", req -> {
            int uid = Views.id(ProductApi.needSeller(req));
            LocalDate end = day(req.param("end_date"), LocalDate.now().minusDays(1)), start = day(req.param("start_date"), end.minusDays(6));
            if (end.isBefore(start)) {
                throw Res.fail(400, Res.INVALID_PARAMETERS, "end_date before start_date");
            }
            List<LocalDate> days = new ArrayList<>();
            for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
                days.add(d);
            }
            List<ObjectNode> views = inPeriod(s, "productViews", uid, start, end), favs = inPeriod(s, "productFavorites", uid, start, end);
            List<ObjectNode> orders = new ArrayList<>();
            for (ObjectNode o : inPeriod(s, "orders", uid, start, end)) {
                if (o.hasNonNull("paidAt")) {
                    orders.add(o);
                }
            }
            double[] visits = perDay(days, views, x -> 1), sales = perDay(days, orders, x -> 1),
                    revenue = perDay(days, orders, o -> o.path("total").asDouble()), fav = perDay(days, favs, x -> 1);
            double[] conversion = new double[days.size()], avg = new double[days.size()];
            for (int i = 0; i < days.size(); i++) {
                conversion[i] = visits[i] == 0 ? 0 : CartApi.cents(100 * sales[i] / visits[i]);
                avg[i] = sales[i] == 0 ? 0 : CartApi.cents(revenue[i] / sales[i]);
            }
            double allVisits = sum(visits), allSales = sum(sales), allRevenue = sum(revenue);
            List<String> asked = req.params("metrics").isEmpty() ? METRICS : req.params("metrics");
            Map<String, Object> results = new LinkedHashMap<>();
            for (String m : asked) {
                switch (m) {
                    case "seller.visits":
                        results.put(m, series(days, visits, allVisits, null));
                        break;
                    case "seller.sales":
                        results.put(m, series(days, sales, allSales, null));
                        break;
                    case "seller.revenue":
                        results.put(m, series(days, revenue, CartApi.cents(allRevenue), null));
                        break;
                    case "seller.conversion_rate":
                        results.put(m, series(days, conversion, null, allVisits == 0 ? 0 : CartApi.cents(100 * allSales / allVisits)));
                        break;
                    case "seller.avg_cart_amount":
                        results.put(m, series(days, avg, allSales == 0 ? 0 : CartApi.cents(allRevenue / allSales), null));
                        break;
                    case "seller.favorites":
                        results.put(m, series(days, fav, sum(fav), null));
                        break;
                    case "seller.most_visited_items":
                        results.put(m, listing(s, views, end, req.user()));
                        break;
                    default:
                        // keys the server does not compute are left out
                }
            }
            return obj("parameters", obj("start_date", start.toString(), "end_date", end.toString(), "shop_id", uid,
                    "granularity", "day", "listing_max_results", LISTING_MAX), "results", results);
        });
    }

    static LocalDate day(String iso, LocalDate def) {
        try {
            return iso == null || iso.trim().length() < 10 ? def : LocalDate.parse(iso.trim().substring(0, 10));
        } catch (Exception e) {
            throw Res.fail(400, Res.INVALID_PARAMETERS, "bad date " + iso);
        }
    }

    /** The day of an ISO timestamp in the server's time zone. */
    static LocalDate dayOf(ObjectNode rec) {
        return OffsetDateTime.parse(rec.path("createdAt").asText()).atZoneSameInstant(ZoneId.of(Views.SERVER_TZ)).toLocalDate();
    }

    private static List<ObjectNode> inPeriod(State s, String table, int sellerId, LocalDate start, LocalDate end) {
        return s.where(table, x -> x.path("sellerId").asInt() == sellerId && x.hasNonNull("createdAt")
                && !dayOf(x).isBefore(start) && !dayOf(x).isAfter(end));
    }

    private static double[] perDay(List<LocalDate> days, List<ObjectNode> recs, ToDoubleFunction<ObjectNode> value) {
        double[] res = new double[days.size()];
        for (ObjectNode x : recs) {
            res[days.indexOf(dayOf(x))] += value.applyAsDouble(x);
        }
        return res;
    }

    private static double sum(double[] v) {
        double t = 0;
        for (double x : v) {
            t += x;
        }
        return t;
    }


    private static Map<String, Object> series(List<LocalDate> days, double[] v, Double total, Double rate) {
        List<Object> data = new ArrayList<>();
        double min = Double.MAX_VALUE, max = 0;
        for (int i = 0; i < v.length; i++) {
            data.add(obj("date", days.get(i).toString(), "value", CartApi.cents(v[i])));
            min = Math.min(min, v[i]);
            max = Math.max(max, v[i]);
        }
        Map<String, Object> meta = obj("min", CartApi.cents(min), "max", CartApi.cents(max), "avg", CartApi.cents(sum(v) / v.length), "total", total);
        if (rate != null) {
            meta.put("total_conversion_rate", rate);
        }
        return obj("type", "time-based-metric", "metadata", meta, "data", data);
    }

    private static Map<String, Object> listing(State s, List<ObjectNode> views, LocalDate end, ObjectNode viewer) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (ObjectNode v : views) {
            counts.merge(v.path("productId").asInt(), 1, Integer::sum);
        }
        List<Map.Entry<Integer, Integer>> top = new ArrayList<>(counts.entrySet());
        top.sort((a, b) -> b.getValue() - a.getValue());
        List<Object> data = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : top) {
            ObjectNode p = s.get("products", e.getKey());
            if (p != null && data.size() < LISTING_MAX) {
                data.add(obj("date", end.toString(), "metadata", obj("visits", e.getValue()), "item", Views.product(s, p, viewer, false)));
            }
        }
        return obj("type", "listing", "metadata", obj("total", counts.size()), "data", data);
    }
}
