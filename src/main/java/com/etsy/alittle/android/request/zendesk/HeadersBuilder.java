package com.etsy.alittle.android.request.zendesk;

import android.util.Base64;

import java.util.HashMap;

/**
 * Builds the helpdesk headers; unlike the search builder, no shared headers are added.
 */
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

        // The user name already ends in "/token", so the pair reads email/token:apiToken before
        // encoding.
        res.put("Authorization", "Basic " + Base64.encodeToString((Config.USERNAME + ':' + Config.API_TOKEN).getBytes(), Base64.NO_WRAP));

        return res;
    }

}
