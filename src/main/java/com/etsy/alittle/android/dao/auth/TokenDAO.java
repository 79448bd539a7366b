/*
 * Obtains OAuth tokens by POSTing different grant types to the same /oauth/v2/token path. The
 * password, Facebook and Google sign-in methods request the "user subscribe" scope. Those three go
 * through the DAO's own executeRequest, while refreshToken adds the request to a queue the caller
 * supplies. Each path ends in the private callback, which uses the decoded Token body to choose
 * between success, a request error and an API error.
 */
package com.etsy.alittle.android.dao.auth;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.auth.Token;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.auth.AuthRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

public class TokenDAO extends AbstractDAO<Token> {
    /**
     * The email is sent as the "username" field of the password grant.
     */
    public void getTokenByPassword(String email, String password, final DAOCallback<Token> callback) {
        HttpParams params = new HttpParams();
        params.add("grant_type", "password");
        params.add("scope", "user subscribe");
        params.add("username", email);
        params.add("password", password);
        get(params, callback);
    }

    public void getTokenByFacebookToken(String accessToken, final DAOCallback<Token> callback) {
        HttpParams params = new HttpParams();
        params.add("grant_type", "https://auth-api.example/oauth/v2/grant_types/facebook_access_token");
        params.add("scope", "user subscribe");
        params.add("access_token", accessToken);
        get(params, callback);
    }

    public void getTokenByGoogleToken(String accessToken, final DAOCallback<Token> callback) {
        HttpParams params = new HttpParams();
        params.add("grant_type", "https://auth-api.example/oauth/v2/grant_types/google_access_token");
        params.add("scope", "user subscribe");
        params.add("access_token", accessToken);
        get(params, callback);
    }

    /**
     * Unlike the other grants, this one sends no scope. It also bypasses executeRequest: the queue
     * passed in receives the result of authRequest.run(), so that queue must be non-null.
     */
    public void refreshToken(RequestQueue requestQueue, String refreshToken, final DAOCallback<Token> callback) {
        HttpParams params = new HttpParams();
        params.add("grant_type", "refresh_token");
        params.add("refresh_token", refreshToken);
        get(requestQueue, params, callback);
    }

    /**
     * Builds the same POST as the other overload, but it is queued on the given RequestQueue
     * instead of being executed by the DAO.
     */
    private void get(RequestQueue requestQueue, HttpParams params, final DAOCallback<Token> callback) {
        AuthRequest<Token> authRequest = new AuthRequest<Token>(
                Request.Method.POST,
                "/oauth/v2/token",
                params,
                null,
                new JacksonRequestCallback<Token>(callback.getSourceFragment(), callback.getRequestPriority()) {
                    @Override
                    public void onResponse(Token response, int statusCode, VolleyError error) {
                        callback(response, error, statusCode, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        final ObjectMapper mapper = JacksonRequest.getObjectMapper();
                        return mapper.getTypeFactory().constructType(Token.class);
                    }
                });

        requestQueue.add(authRequest.run());
    }

    /**
     * Used by the three sign-in grants. The fourth constructor argument is null in both overloads.
     */
    private void get(HttpParams params, final DAOCallback<Token> callback) {
        AuthRequest<Token> authRequest = new AuthRequest<Token>(
                Request.Method.POST,
                "/oauth/v2/token",
                params,
                null,
                new JacksonRequestCallback<Token>(callback.getSourceFragment(), callback.getRequestPriority()) {
                    @Override
                    public void onResponse(Token response, int statusCode, VolleyError error) {
                        callback(response, error, statusCode, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        final ObjectMapper mapper = JacksonRequest.getObjectMapper();
                        return mapper.getTypeFactory().constructType(Token.class);
                    }
                }
        );

        executeRequest(authRequest);
    }

    /**
     * Unlike the inherited callback, this one takes the HTTP status code so it can be copied into
     * any ApiException.
     */
    private void callback(Token response, VolleyError error, int statusCode, DAOCallback<Token> callback) {
        // Success needs a parsed body, no transport error and no error field in that body.
        if (error == null && response != null && response.getError() == null) {
            callback.onResponse(response);
        } else if (response == null || response.getErr() == null) {
            // There are two separate body fields: getError decides success, and getErr decides
            // between a request error and an API error. If the transport fails with no body, the
            // transport error is passed on. If a body is present with a getError value but no
            // getErr value, and there is no transport error, a new empty VolleyError is reported.
            callback.onRequestError(error != null ? error : new VolleyError());
        } else  {
            // Only reached when the body carries an error code; the
            // server's description and code go into the exception with sub-code 0.
            ApiException<Token> exception = ApiException.newException(statusCode, 0, response.getErrorDescription(), response.getErr(), response);
            // This branch can also be reached with a non-null transport error, as long as the body
            // carries a getErr value; that transport error is then not reported.
            callback.onAPIError(exception);
        }
    }
}
