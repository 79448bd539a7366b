// Replacement server for the app's tests: routes (method, path pattern with {name} parts) to handlers.
package marketstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Router {

    /** Returns a Res, or any object that is answered as JSON with status 200 (null gives {}). */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/", -1);
            this.handler = handler;
        }

        Map<String, String> match(String[] path) {
            if (path.length != parts.length) {
                return null;
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                    vars.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public Router add(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
        return this;
    }

    public Router get(String pattern, Handler h) { return add("GET", pattern, h); }

    public Router post(String pattern, Handler h) { return add("POST", pattern, h); }

    public Router put(String pattern, Handler h) { return add("PUT", pattern, h); }

    public Router delete(String pattern, Handler h) { return add("DELETE", pattern, h); }

    /**
     * Finds the handler and fills req's path params; among matching patterns the one with the most
     * literal parts wins (/seller/catalog before /seller/{id}). Fails 405 on a known path with
     * another method, 404 otherwise.
     */
    Handler find(Req req) {
        String[] path = req.path().split("/", -1);
        boolean pathKnown = false;
        Route best = null;
        Map<String, String> bestVars = null;
        for (Route r : routes) {
            Map<String, String> vars = r.match(path);
            if (vars != null) {
                pathKnown = true;
                if (r.method.equals(req.method()) && (best == null || vars.size() < bestVars.size())) {
                    best = r;
                    bestVars = vars;
                }
            }
        }
        if (best != null) {
            req.pathParams.putAll(bestVars);
            return best.handler;
        }
        if (pathKnown) {
            throw Res.fail(405, Res.INVALID_HTTP_METHOD, req.method() + " not allowed on " + req.path());
        }
        throw Res.fail(404, Res.METHOD_NOT_IMPLEMENTED, "no route " + req.method() + " " + req.path());
    }
}
