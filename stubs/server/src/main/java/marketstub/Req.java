// Replacement server for the app's tests: one parsed request (params, bodies, signed-in user).
package marketstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Req {

    /** One multipart part: a text field (filename null) or an uploaded file. */
    public static class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final String method;
    private final String path;
    private final Headers headers;
    private final byte[] body;
    private final State state;
    final Map<String, String> pathParams = new HashMap<>();
    private final Map<String, List<String>> query;
    private final Map<String, List<String>> form = new LinkedHashMap<>();
    private final Map<String, List<Part>> parts = new LinkedHashMap<>();
    private JsonNode json;

    Req(String method, String path, String rawQuery, Headers headers, byte[] body, State state) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body = gunzip(body, headers.getFirst("Content-Encoding"));
        this.state = state;
        this.query = parseUrlEncoded(rawQuery);
        String type = header("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.contains("multipart/form-data")) {
            parseMultipart(type.contains("boundary=") ? header("Content-Type").replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1") : "");
        } else if (type.contains("x-www-form-urlencoded") && !text.startsWith("{") && !text.startsWith("[")) {
            form.putAll(parseUrlEncoded(text));
        } else if (!text.isEmpty() && (type.contains("json") || text.startsWith("{") || text.startsWith("["))) {
            try {
                json = state.mapper.readTree(text);
            } catch (Exception e) {
                throw Res.fail(400, Res.INVALID_PARAMETERS, "bad JSON body: " + e.getMessage());
            }
        }
    }

    /** The body itself, or its inflated bytes when sent gzip-encoded (analytics beacons). */
    private static byte[] gunzip(byte[] body, String encoding) {
        if (encoding == null || !encoding.toLowerCase().contains("gzip")) {
            return body;
        }
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw Res.fail(400, Res.INVALID_PARAMETERS, "bad gzip body: " + e.getMessage());
        }
    }

    static Map<String, List<String>> parseUrlEncoded(String s) {
        Map<String, List<String>> res = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return res;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            res.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return res;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void parseMultipart(String boundary) {
        // ISO-8859-1 maps bytes 1:1 to chars, so indexes found in the text are byte offsets
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        if ((boundary.isEmpty() || !raw.contains("--" + boundary)) && raw.startsWith("--") && raw.indexOf("\r\n") > 2) {
            boundary = raw.substring(2, raw.indexOf("\r\n"));
        }
        if (boundary.isEmpty()) {
            return;
        }
        String delim = "--" + boundary;
        int pos = raw.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (raw.startsWith("--", start)) {
                break;
            }
            int next = raw.indexOf("\r\n" + delim, start);
            if (next < 0) {
                break;
            }
            String chunk = raw.substring(start, next);
            int sep = chunk.indexOf("\r\n\r\n");
            if (sep >= 0) {
                String head = chunk.substring(0, sep);
                String name = null, filename = null, ctype = null;
                for (String line : head.split("\r\n")) {
                    String l = line.toLowerCase();
                    if (l.startsWith("content-disposition:")) {
                        name = attr(line, "name");
                        filename = attr(line, "filename");
                    } else if (l.startsWith("content-type:")) {
                        ctype = line.substring(13).trim();
                    }
                }
                byte[] data = chunk.substring(sep + 4).getBytes(StandardCharsets.ISO_8859_1);
                if (name != null) {
                    parts.computeIfAbsent(name, x -> new ArrayList<>()).add(new Part(name, filename, ctype, data));
                }
            }
            pos = next + 2;
        }
    }

    private static String attr(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    public String method() { return method; }

    public String path() { return path; }

    public JsonNode json() { return json; }

    public Map<String, List<String>> query() { return query; }

    public Map<String, List<String>> form() { return form; }

    public String header(String name) {
        return headers.getFirst(name);
    }

    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /** A path param that must be a number; anything else fails 404 with the given code. */
    public int pathInt(String name, int notFoundCode) {
        return num(pathParams.get(name), notFoundCode);
    }

    /** A number sent as an id; anything else fails 404 with the given code. */
    static int num(String v, int notFoundCode) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw Res.fail(404, notFoundCode, "bad id " + v);
        }
    }

    /** Every value sent under name or name[], from the query, then the form body, then multipart text fields. */
    public List<String> params(String name) {
        List<String> res = new ArrayList<>();
        for (Map<String, List<String>> m : List.of(query, form)) {
            res.addAll(m.getOrDefault(name, Collections.emptyList()));
            res.addAll(m.getOrDefault(name + "[]", Collections.emptyList()));
        }
        for (String n : new String[]{name, name + "[]"}) {
            for (Part p : parts.getOrDefault(n, Collections.emptyList())) {
                if (p.filename == null) {
                    res.add(p.text());
                }
            }
        }
        return res;
    }

    /** The first value of name, or null when it was not sent. */
    public String param(String name) {
        List<String> l = params(name);
        return l.isEmpty() ? null : l.get(0);
    }

    public boolean has(String name) {
        return !params(name).isEmpty();
    }

    public String param(String name, String def) {
        String v = param(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public int intParam(String name, int def) {
        String v = param(name);
        try {
            return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw Res.fail(400, Res.INVALID_PARAMETERS, name + " is not a number: " + v);
        }
    }

    /** A required param: missing or blank fails 400 MISSING_PARAMETERS. */
    public String need(String name) {
        String v = param(name);
        if (v == null || v.trim().isEmpty()) {
            throw Res.fail(400, Res.MISSING_PARAMETERS, "missing parameter " + name);
        }
        return v;
    }

    /** The files uploaded under names matching the regex, in order. */
    public List<Part> files(String nameRegex) {
        List<Part> res = new ArrayList<>();
        for (Map.Entry<String, List<Part>> e : parts.entrySet()) {
            if (e.getKey().matches(nameRegex)) {
                for (Part p : e.getValue()) {
                    if (p.filename != null) {
                        res.add(p);
                    }
                }
            }
        }
        return res;
    }

    /** The user whose cross-API token is in the token header, or null. */
    public ObjectNode user() {
        return state.userByToken(header("token"));
    }

    /** The signed-in user; without one fails 401 USER_NOT_CONNECTED. */
    public ObjectNode needUser() {
        ObjectNode u = user();
        if (u == null) {
            throw Res.fail(401, Res.USER_NOT_CONNECTED, "no valid token");
        }
        return u;
    }

    public int needUserId() {
        return needUser().get("id").asInt();
    }
}
