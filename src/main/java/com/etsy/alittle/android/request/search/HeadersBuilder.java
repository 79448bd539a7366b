/*
 * Builds a fresh header map for each search call: JSON Accept, Basic auth from the configured
 * username and password, then the shared app headers.
 */
package com.etsy.alittle.android.request.search;

import android.util.Base64;

import com.etsy.alittle.android.request.SharedConfig;

import java.util.HashMap;

public class HeadersBuilder {
    /**
     * Debug tag
     */
    private static final String TAG = HeadersBuilder.class.getSimpleName();

    /**
     * Builds the public header
     *
     * @return The public header as a hash map
     */
    public static HashMap<String, String> build() {
        HashMap<String, String> res = new HashMap<String, String>();

        res.put("Accept", "application/json");

        // NO_WRAP keeps the Base64 credentials on one line, because a line break would corrupt the
        // header value.
        res.put("Authorization", "Basic " + Base64.encodeToString((Config.USERNAME + ':' + Config.PASSWORD).getBytes(), Base64.NO_WRAP));

        SharedConfig.addSharedHeaders(res);

        return res;
    }

}
