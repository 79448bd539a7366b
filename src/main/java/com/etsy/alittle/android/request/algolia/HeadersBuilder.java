/*
 * Returns a new map per call with a JSON Accept header plus the key and application id taken from
 * Config.
 */
package com.etsy.alittle.android.request.algolia;

import java.util.HashMap;

public class HeadersBuilder {
    private static final String TAG = HeadersBuilder.class.getSimpleName();

    public static HashMap<String, String> build() {
        HashMap<String, String> res = new HashMap<String, String>();

        res.put("Accept", "application/json");
        res.put("X-Algolia-API-Key", Config.API_KEY);
        res.put("X-Algolia-Application-Id", Config.APP_ID);

        return res;
    }
}
