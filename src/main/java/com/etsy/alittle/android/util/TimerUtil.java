/*
 * Converts minutes or seconds to milliseconds in long arithmetic, so 5 minutes gives 300000 with
 * no int overflow.
 */
package com.etsy.alittle.android.util;

public class TimerUtil {

    public static long getMillisecondsByMinutes(int minutes) {
        return minutes * getMillisecondsBySeconds(60);
    }

    public static long getMillisecondsBySeconds(int seconds) {
        return seconds * 1000L;
    }

}
