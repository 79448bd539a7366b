/*
 * Hashes a string with MD5 or SHA1 and returns the digest as lowercase hex, or null when the
 * algorithm is unavailable.
 */
package com.etsy.alittle.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {

    private static final String TAG = Digest.class.getSimpleName();

    private static String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero:
            // byte 0x0A gives 10+256=266, "10a", then "0a"; byte -1 masks to 255, gives "1ff",
            // then "ff".
            sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    private static String digest(String string, String algo) {
        String result = null;
        try {

            MessageDigest md = MessageDigest.getInstance(algo);
            md.reset();
            md.update(string.getBytes());
            result = byteArrayToHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String md5(String string) {
        return digest(string, "MD5");
    }

    public static String sha1(String string) {
        return digest(string, "SHA1");
    }
}
