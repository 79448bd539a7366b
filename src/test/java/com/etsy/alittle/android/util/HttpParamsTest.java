/*
 * Checks the form encoding of HttpParams. Values keep the order they were added in, and a repeated
 * key is sent twice. A list becomes repeated key[] entries, and features go under features[name].
 * Text is URL-encoded, a null value is sent empty and an empty list sends nothing.
 */
package com.etsy.alittle.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

public class HttpParamsTest {

    private static String encoded(HttpParams params) {
        // The encoded bytes are read back as UTF-8 so they can be compared as text.
        return new String(params.encodeParameters("utf-8"), StandardCharsets.UTF_8);
    }

    @Test
    public void repeatedKeysListsAndFeaturesAreAllSentInOrder() {
        HttpParams params = new HttpParams();
        params.add("status", "to_ship");
        params.add("status", "shipped");
        params.add("ids", Arrays.asList(4, 7));
        params.add("page", 2);
        params.addFeature("apps.cb3x", "on");

        assertEquals("status=to_ship&status=shipped&ids%5B%5D=4&ids%5B%5D=7&page=2&features%5Bapps.cb3x%5D=on",
                encoded(params));
    }

    @Test
    public void textIsUrlEncodedANullValueIsSentEmptyAndAnEmptyListNotAtAll() {
        HttpParams params = new HttpParams();
        params.add("query", "bijoux & lune");
        params.add("message", (String) null);
        params.add("colors", Collections.emptyList());

        // Form encoding turns spaces into + and & into %26.
        assertEquals("query=bijoux+%26+lune&message=", encoded(params));
    }
}
