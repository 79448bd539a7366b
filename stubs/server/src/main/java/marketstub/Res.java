// Replacement server for the app's tests: answers (JSON, raw bytes) and the API error shape.
package marketstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Res {

    // Error codes the app maps in error/ApiError
    public static final int EMAIL_ALREADY_EXIST = 5, NO_PRODUCT_FOUND = 13,
            PRODUCT_DELETE_NOT_ALLOWED = 21, PRODUCT_NOT_FOUND = 22, PRODUCT_UPDATE_NOT_ALLOWED = 24,
            SELLER_NOT_FOUND = 27, MISSING_PARAMETERS = 29,
            USER_NOT_CONNECTED = 30, USERNAME_ALREADY_EXIST = 31, COMMENT_EMPTY_MESSAGE = 32,
            INVALID_HTTP_METHOD = 33, MISSING_PICTURES = 34, IMAGE_UPLOAD_FAILED = 35,
            INTERNAL_API_ERROR = 36, FAVORITE_NOT_ALLOWED = 37, PRODUCT_ALREADY_IN_FAVORITES = 38,
            PRODUCT_NOT_IN_FAVORITES = 39, SELLER_ALREADY_IN_FAVORITES = 41,
            SELLER_NOT_IN_FAVORITES = 43, INVALID_PARAMETERS = 45, TOO_SHORT_PASSWORD = 46,
            USER_NOT_FOUND = 48, NOT_A_SELLER = 49, ACCESS_DENIED = 59, PRODUCT_DISABLED = 61,
            METHOD_NOT_IMPLEMENTED = 82, ADDRESS_NOT_FOR_THIS_USER = 2, ERROR_EMPTY_MESSAGE = 6,
            ORDER_NOT_ALLOWED = 15, ORDER_NOT_FOUND = 16, ADDRESS_NOT_FOUND = 51, ORDER_UPDATE_FAILED = 55,
            CANNOT_BUY_TO_HIMSELF = 60, COMMAND_VOUCHER_ERROR = 64, CONVERSATION_NOT_FOUND = 68,
            ORDER_PAYMENT_ERROR = 71, SHIPPING_FEE_NOT_EXIST = 75, CART_NOT_FOUND = 76, COUNTRY_NOT_FOUND = 77,
            ORDER_CONFIRMATION_ERROR = 78, SHIPPING_MOD_NOT_ALLOWED = 79, PRODUCT_NOT_ALLOWED_SIZE = 81;

    /** An API error: answered as {"error": code, "error_message": ..., "details": ...} with the status. */
    public static class Fail extends RuntimeException {
        public final int status;
        public final int code;
        public final String details;

        public Fail(int status, int code, String message, String details) {
            super(message);
            this.status = status;
            this.code = code;
            this.details = details;
        }

        Map<String, Object> body() {
            return obj("error", code, "error_message", getMessage(), "details", details);
        }
    }

    /** The body of a 400 whose fields were refused: the error, and each field's messages. */
    static Map<String, Object> invalidBody(String message, Map<String, ?> errors) {
        Map<String, Object> body = new Fail(400, INVALID_PARAMETERS, message, null).body();
        body.put("validation_errors", errors);
        return body;
    }

    final int status;
    final Object body;
    final byte[] raw;
    final String contentType;
    String location;

    private Res(int status, Object body, byte[] raw, String contentType) {
        this.status = status;
        this.body = body;
        this.raw = raw;
        this.contentType = contentType;
    }

    public static Res json(int status, Object body) {
        return new Res(status, body, null, "application/json; charset=utf-8");
    }

    public static Res bytes(int status, String contentType, byte[] data) {
        return new Res(status, null, data, contentType);
    }

    /** A 302 to the given absolute URL. */
    public static Res redirect(String url) {
        Res r = new Res(302, null, new byte[0], "text/html");
        r.location = url;
        return r;
    }

    public static Fail fail(int status, int code, String message) {
        return new Fail(status, code, message, null);
    }

    public static Fail fail(int status, int code, String message, String details) {
        return new Fail(status, code, message, details);
    }

    /** An insertion-ordered JSON object from key, value pairs. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    /** Page (counted from firstPage) of size perPage out of items; pages past the end are empty. */
    public static <T> List<T> page(List<T> items, int page, int perPage, int firstPage) {
        if (perPage <= 0) {
            return new ArrayList<>(items);
        }
        int from = Math.max(0, (page - firstPage) * perPage);
        if (from >= items.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + perPage)));
    }
}
