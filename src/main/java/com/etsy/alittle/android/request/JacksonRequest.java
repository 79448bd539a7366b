/*
 * Wraps a Volley request whose response is parsed by one shared, preconfigured Jackson
 * ObjectMapper into the type the JacksonRequestCallback names. A constructor builds the full URL
 * from endpoint, route and query params, and keeps either a DTO body, form params or a raw string;
 * getBody serialises whichever is set. Volley calls parseNetworkResponse, then deliverResponse or
 * deliverError, and these hand the result to a RequestFuture set by setFuture or else to the
 * callback. Calling run or initTimers before sending makes printDebug's timings start from that
 * moment.
 */
package com.etsy.alittle.android.request;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.auth.Token;
import com.etsy.alittle.android.entity.common.BooleanNumberDeserializer;
import com.etsy.alittle.android.entity.common.FalseFloatDeserializer;
import com.etsy.alittle.android.entity.common.HashMapDeserializer;
import com.etsy.alittle.android.entity.common.MultiDateDeserializer;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.CrashlyticsService;
import com.etsy.alittle.android.util.CustomHashMap;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Entry point for the extended Volley networking library. All requests should use this class
 * as a wrapper. The request will determine which HTTP method to use and information needed
 * to parse the response.
 */
public class JacksonRequest<T extends AbstractEntity> extends Request<T> {
    private static final String TAG = JacksonRequest.class.getSimpleName();
    /**
     * Shared by every request and by getObjectMapper callers; the static block below configures it
     * once, when the class loads.
     */
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        SimpleModule module = new SimpleModule();
        // Overrides parsing for Date, primitive boolean, primitive float and CustomHashMap fields;
        // the module takes effect when it is registered at the end of this block.
        module.addDeserializer(Date.class, new MultiDateDeserializer());
        module.addDeserializer(boolean.class, new BooleanNumberDeserializer());
        module.addDeserializer(float.class, new FalseFloatDeserializer());
        module.addDeserializer(CustomHashMap.class, new HashMapDeserializer());
        // these features will make it so that when we're deserializing an empty array we will get a null object
        // in return
        OBJECT_MAPPER.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
        // Unknown JSON properties are ignored, so extra server fields do not fail parsing.
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Dates in serialised request bodies are written as text rather than epoch numbers.
        OBJECT_MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        OBJECT_MAPPER.registerModule(module);
    }

    /**
     * Supplies the return type, priority and activity, and receives every result; it is used
     * without null checks, so a callback is required.
     */
    private final JacksonRequestCallback<T> mCallback;

    /**
     * Only one body source is used: getBody checks the raw string first, then this DTO, then the
     * form params.
     */
    protected AbstractDTO mRequestBody;
    protected HttpParams mBodyParams;
    protected String mRequestBodyString;
    /**
     * Set by initTimers; mResponseTime is stamped when parsing starts and mParseTime after a
     * successful parse.
     */
    private long mStartTime;
    private long mResponseTime;
    protected String mRouteUrl;
    private long mParseTime;
    /**
     * True only while printDebug is running.
     */
    protected boolean mPrintingDebug = false;

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    public Activity getActivity() {
        return mCallback.getActivity();
    }

    /**
     * When set, the next delivery completes this future instead of the callback.
     */
    private RequestFuture<T> mFuture;

    /**
     * Used to initialize the start time for performance logging
     */
    public JacksonRequest<T> run() {
        initTimers();
        return this;
    }

    public void initTimers() {
        mStartTime = System.currentTimeMillis();
        // Zeroing the later stamps makes printDebug's differences zero or negative, so it skips
        // each timing line until that stamp is set again.
        mResponseTime = 0;
        mParseTime = 0;
    }

    /**
     * Constructor without body or query string parameters
     */
    public JacksonRequest(int method, String endPoint, String url, JacksonRequestCallback<T> callback) {
        // Empty HttpParams for both body and query select the form-params constructor, so getBody
        // returns null.
        this(method, endPoint, url, new HttpParams(), new HttpParams(), callback);
    }

    /**
     * Constructor for a request with a JSON body
     */
    public JacksonRequest(int method, String endPoint, String url, AbstractDTO body, HttpParams params, JacksonRequestCallback<T> callback) {
        // The Volley listener is null because delivery goes through mCallback in deliverResponse
        // and deliverError.
        super(method, buildUrl(endPoint, url, params), null /*listener is handled in request callback class*/);

        mCallback = callback;
        mRouteUrl = url;

        mRequestBody = body;

        // 20 s socket timeout and zero retries; the backoff multiplier of 1 has no effect when
        // there are no retries.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
    }

    /**
     * Constructor for a request with form body parameters, which are only sent for POST and PUT
     */
    public JacksonRequest(int method, String endPoint, String url, HttpParams bodyParams, HttpParams params, JacksonRequestCallback<T> callback) {
        super(method, buildUrl(endPoint, url, params), null /*listener is handled in request callback class*/);

        mCallback = callback;
        mRouteUrl = url;

        // Other methods drop the body params and leave mBodyParams null, so a GET never sends a
        // form body.
        if (method == Method.POST || method == Method.PUT) {
            mBodyParams = bodyParams;
        }

        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
    }

    /**
     * Constructor for a POST request with a raw string body
     */
    public JacksonRequest(String endPoint, String body, JacksonRequestCallback<T> callback) {
        // The endpoint is used as the whole URL, so no query params or scheduled date are added;
        // it also serves as the route for logging and the token check.
        super(Method.POST, endPoint, null);

        mCallback = callback;
        mRouteUrl = endPoint;

        mRequestBodyString = body;

        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
    }

    private static String buildUrl(String endPoint, String url, HttpParams params) {
        // add the parameter for scheduling content only if we are in debug mode or an admin
        if (AccountService.isDebugOrAdmin()) {
            String scheduledDateString = ConfigService.getConfigByKeys("ScheduledDate").getStringValue();
            if (!StringUtil.isNullOrBlank(scheduledDateString)) {
                if (params == null) {
                    params = new HttpParams();
                }
                params.add("scheduled", scheduledDateString);
            }
        }

        if (params != null) {
            for (Map.Entry<String, List<String>> p : params.entrySet()) {
                // if null value, convert to empty string
                if (p.getValue() == null) {
                    p.setValue(new ArrayList<String>());
                    continue;
                }
                // The index lets set() replace null or "null" entries with "" inside the caller's
                // own lists, so ["a", null, "null"] becomes ["a", "", ""].
                int i = 0;
                for (String s : p.getValue()) {
                    if (s == null || s.equals("null")) {
                        p.getValue().set(i, "");
                    }
                    i++;
                }
            }
        }

        String res;
        // With no params, the URL is endPoint + url. Otherwise the encoded params follow a "?", so
        // endpoint E, route /items and q=a give E/items? followed by the encoding of q=a.
        if (params == null || params.isEmpty()) {
            res = endPoint + url;
        } else {
            StringBuilder result = new StringBuilder(endPoint + url);
            result.append("?");

            // The encoded bytes are turned back into text with the platform default charset.
            result.append(new String(params.encodeParameters("utf-8")));
            res = result.toString();
        }
        return res;
    }

    /** Set by RequestService.runSyncRequest: the queue's answer then completes it instead of the callback. */
    public void setFuture(RequestFuture<T> future) {
        mFuture = future;
    }

    @Override
    public void deliverResponse(T response) {
        // The future is cleared before it is completed, so it is completed at most once, and a
        // later delivery goes to the callback.
        if (mFuture != null) {
            RequestFuture<T> future = mFuture;
            mFuture = null;
            future.onResponse(response);
            return;
        }
        // An entity that carries an API error is still delivered with status 200; only the
        // analytics event, with value 0, marks it.
        if(response.getError() != null) {
            AnalyticsService.sendEvent(AnalyticsService.Category.REQUEST, "request_api_error", AnalyticsService.Gesture.NONE, "[" + StringUtil.methodToString(getMethod()) + "] " + getUrl(), 0);
        }
        mCallback.onResponse(response, 200, null);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mFuture != null) {
            RequestFuture<T> future = mFuture;
            mFuture = null;
            future.onErrorResponse(error);
            return;
        }
        int statusCode = 0;
        // Value 1 marks transport or HTTP failures, against 0 for API errors inside a successful
        // response.
        AnalyticsService.sendEvent(AnalyticsService.Category.REQUEST, "request_api_error", AnalyticsService.Gesture.NONE, "[" + StringUtil.methodToString(getMethod()) + "] " + getUrl(), 1);

        try {
            // With no network response, such as a timeout, only the request is logged, and the
            // callback gets a null entity with status 0.
            if (error == null || error.networkResponse == null) {
                printDebug(null, statusCode);
            } else {
                statusCode = error.networkResponse.statusCode;
                // The error body is still parsed into T, so the callback can read the server's
                // error payload together with the real status code.
                Response<T> res = parseNetworkResponse(error.networkResponse);
                mCallback.onResponse(res.result, statusCode, error);
                return;
            }
        } catch (AuthFailureError ignored) {}

        mCallback.onResponse(null, statusCode, error);
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        // A null return type skips parsing, so the request succeeds with a null result.
        JavaType returnType = mCallback.getReturnType();
        T returnData = null;
        mResponseTime = System.currentTimeMillis();
        if (returnType != null) {
            String data = null;
            try {
                if (response.data != null) {
                    try {
                        // Decoded with the platform default charset.
                        data = new String(response.data);
                    } catch (OutOfMemoryError e) {
                        Logger.e(TAG, e);
                        // since we couldn't make a string with the response, try building a default empty one
                        data = "{}";
                    }
                    // An empty body becomes "{}", so it parses into a default entity rather than
                    // failing.
                    if (data.isEmpty()) {
                        // if a completely empty value is returned, replace with empty JSON object
                        data = "{}";
                    }

                    // A top-level array is wrapped under "items", so "[1,2]" is read as
                    // {"items":[1,2]} and maps onto an entity with an items property.
                    if (data.startsWith("[") && data.endsWith("]")) {
                        returnData = OBJECT_MAPPER.readValue("{\"items\":" + data + "}", returnType);
                    } else {
                        returnData = OBJECT_MAPPER.readValue(data, returnType);
                    }

                    // Set only after a successful parse, so a failed parse shows no parsing time.
                    mParseTime = System.currentTimeMillis();

                    printDebug(data, response.statusCode);
                } else {
                    printDebug(null, response.statusCode);
                }
            } catch (Exception e) {
                VolleyLog.e(e, "An error occurred while parsing network response:");
                try {
                    // print the data so we can see what goes wrong
                    printDebug(data, response.statusCode);
                    // Any parse failure falls back to an entity built from "{}"; returnData stays
                    // null only if that also fails.
                    returnData = OBJECT_MAPPER.readValue("{}", returnType);
                } catch (Exception e1) {
                    Logger.e(TAG, "issue with data : " + e1.getMessage());
                }
            }
        }

        // Always reported as a success with the response's cache headers; the callback may replace
        // the Response before Volley delivers it.
        return mCallback.onParseResponseComplete(Response.success(returnData, HttpHeaderParser.parseCacheHeaders(response)));
    }

    @Override
    public byte[] getBody() {
        // A null return means the request has no body.
        if (mRequestBodyString != null) {
            try {
                return mRequestBodyString.getBytes(getParamsEncoding());
            } catch (UnsupportedEncodingException uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, getParamsEncoding());
                return null;
            }
        } else if (mRequestBody != null) {
            try {
                // Uses the shared mapper, so dates in the DTO are written as text.
                return OBJECT_MAPPER.writeValueAsString(mRequestBody).getBytes(getParamsEncoding());
            } catch (UnsupportedEncodingException uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, getParamsEncoding());
                return null;
            } catch (JsonProcessingException e) {
                VolleyLog.wtf("Parse error");
                return null;
            }
        } else if (mBodyParams != null && mBodyParams.size() > 0) {
            // make sure a token refresh request uses the current session's refresh token
            forceCheckRefreshToken();
            // The refresh-token swap above runs on every getBody call; printDebug can make up to
            // two such calls, each writing in the current session token.
            return mBodyParams.encodeParameters(getParamsEncoding());
        }

        return null;
    }

    private void forceCheckRefreshToken() {
        // String.valueOf of the grant_type value, for example "[refresh_token]", only has to
        // contain "refresh_token". The route must also contain the token path.
        if (mRouteUrl != null && mRouteUrl.contains("/oauth/v2/token")
                && mBodyParams != null && mBodyParams.containsKey("grant_type")
                && String.valueOf(mBodyParams.get("grant_type")).contains("refresh_token")) {

            Token token = AccountService.getCurrentSessionToken();
            if (token != null) {
                // Remove then add leaves exactly one refresh_token value; without a session token
                // the params are left unchanged.
                mBodyParams.remove("refresh_token");
                mBodyParams.add("refresh_token", token.getRefreshToken());
            }
        }
    }

    @Override
    public Priority getPriority() {
        // Whatever priority the callback was constructed with.
        return mCallback.getRequestPriority();
    }

    /**
     * Synchronized so that two printDebug calls on the same request do not interleave their
     * output. getHeaders can throw AuthFailureError, which propagates to the caller.
     */
    private synchronized void printDebug(String responseData, int statusCode) throws AuthFailureError {
        final String TAG = "[REQUEST] " + mRouteUrl;
        // Response text is logged in 3072-character slices, so 7000 characters print as slices
        // 0-3072, 3072-6144 and 6144-7000.
        int MAX_LENGTH = 3 * 1024;

        mPrintingDebug = true;

        Logger.d(TAG, "==========");
        Logger.d(TAG, "REQUEST");
        Logger.d(TAG, "==========");
        Logger.i(TAG, "[" + StringUtil.methodToString(getMethod()) + "] " + getUrl());

        Logger.d(TAG, "==========");
        Logger.d(TAG, "TIME");
        Logger.d(TAG, "==========");
        // A start of 1000 and a response at 1250 log 250 ms, passed as 0.25 s.
        long printTime = mResponseTime - mStartTime;
        if(printTime > 0) {
            Logger.i(
                    TAG,
                    StringUtil.format(
                        "Response time %d ms (%s s)",
                        printTime,
                        StringUtil.decimalFormattedValue(printTime / 1000f, false, 3)));
        }
        printTime = mParseTime - mResponseTime;
        if(printTime > 0) {
            Logger.i(
                    TAG,
                    StringUtil.format(
                        "Parsing time  %d ms (%s s)",
                        printTime,
                        StringUtil.decimalFormattedValue(printTime / 1000f, false, 3)));
        }

        // The request line is also added to the Crashlytics log, so it appears in crash reports.
        CrashlyticsService.log("[" + StringUtil.methodToString(getMethod()) + "] " + getUrl());

        // token requests carry credentials in their body, so it is not logged
        if (getBody() != null && (mRouteUrl == null || !mRouteUrl.contains("/oauth/v2/token"))) {
            Logger.d(TAG, "==========");
            Logger.d(TAG, "BODY");
            Logger.d(TAG, "==========");
            Logger.i(TAG, new String(getBody()));
        }

        Logger.d(TAG, "==========");
        Logger.d(TAG, "HEADERS");
        Logger.d(TAG, "==========");
        for (Map.Entry<String, String> e : getHeaders().entrySet()) {
            Logger.i(TAG, e.getKey() + ": " + e.getValue());
        }

        Logger.d(TAG, "==========");
        Logger.d(TAG, "STATUS CODE");
        Logger.d(TAG, "==========");
        Logger.i(TAG, statusCode);

        if (responseData != null) {
            int length = responseData.length();

            Logger.d(TAG, "==========");
            Logger.d(TAG, "RESPONSE");
            Logger.d(TAG, "==========");
            for (int i = 0; i < length; i += MAX_LENGTH) {
                Logger.i(TAG, responseData.substring(i, Math.min(length, i + MAX_LENGTH)));
            }
        }

        Logger.d("", "==================================================================================");
        Logger.d("", "==================================================================================");

        // Cleared after all sections have been printed.
        mPrintingDebug = false;
    }
}
