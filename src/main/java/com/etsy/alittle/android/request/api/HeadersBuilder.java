/*
 * Produces the signed header set for each API call. A random nonce and a timestamp in seconds go
 * into a small JSON object, plus the session's cross-API token when one exists. The route, that
 * JSON, the method and the shared secret are then hashed into the signature. The client-wide
 * headers from SharedConfig are added last.
 */
package com.etsy.alittle.android.request.api;

import com.etsy.alittle.android.entity.auth.Token;
import com.etsy.alittle.android.request.SharedConfig;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.Digest;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class HeadersBuilder {
    private static final String TAG = HeadersBuilder.class.getSimpleName();

    public static HashMap<String, String> build(String route, String method) {
        HashMap<String, String> res = new HashMap<String, String>();
        
        Random rand = new SecureRandom();
        // Whole seconds since the epoch, truncated, e.g. 1234567 ms gives "1234".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);

        StringBuffer sbNonce = new StringBuffer();
        sbNonce.append(Config.CLIENT_SECRET);
        sbNonce.append(Config.SHARED_SECRET);
        sbNonce.append(timestamp);
        // Mixing a secure random int into the secrets and timestamp makes it unlikely that two
        // calls in the same second share a nonce.
        sbNonce.append(rand.nextInt(Integer.MAX_VALUE));
        String nonce = Digest.md5(sbNonce.toString());

        StringBuffer sbJSONParams = new StringBuffer();
        sbJSONParams.append("{");
        sbJSONParams.append(String.format("\"clientSecret\":\"%s\",\"nonce\":\"%s\",\"timestamp\":\"%s\"", Config.CLIENT_SECRET, nonce, timestamp));
        
        // With no session or no token, neither the JSON nor the headers carry a token.
        Token token = (AccountService.getCurrentSession() != null) ? AccountService.getCurrentSession().getToken() : null;
        if (token != null) {
            String crossApiToken = token.getCrossApiToken();
            sbJSONParams.append(String.format(",\"token\":\"%s\"", crossApiToken));
            
            res.put("token", crossApiToken);
        }
        
        sbJSONParams.append("}");
        
        // Any change to this concatenation order, or to the JSON text built above, changes the
        // resulting signature.
        StringBuffer sbSignature = new StringBuffer();
        sbSignature.append(route);
        sbSignature.append(sbJSONParams.toString());
        sbSignature.append(method);
        sbSignature.append(Config.SHARED_SECRET);
        String signature = Digest.sha1(sbSignature.toString());

        res.put("Accept", "application/json");
        res.put("clientSecret", Config.CLIENT_SECRET);
        res.put("nonce", nonce);
        res.put("signature", signature);
        res.put("timestamp", timestamp);

        SharedConfig.addSharedHeaders(res);

        return res;
    }
}
