/*
 * True for a null list or one with no elements.
 */
package com.etsy.alittle.android.util;

import java.util.List;

public class ListUtil {

    public static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

}
