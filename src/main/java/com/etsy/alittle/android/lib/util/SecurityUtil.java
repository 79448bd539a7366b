/*
 * Produces a fresh random UUID string on every call.
 */
package com.etsy.alittle.android.lib.util;

import java.util.UUID;

public class SecurityUtil {

    /**
     * A random (version 4) UUID in its 36-character text form.
     */
    public static String generateRandomUUID() {
        return UUID.randomUUID().toString();
    }
}
