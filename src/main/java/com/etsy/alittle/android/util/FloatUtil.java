/*
 * Rounds a float to a given count of fraction digits, two by default, by formatting then reparsing
 * it.
 */
package com.etsy.alittle.android.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FloatUtil {

    public static float reformat(float number, int digits) {
        DecimalFormat df = new DecimalFormat();
        // US symbols with '.' and no grouping keep the text parseable, e.g. 1234.567f becomes
        // "1234.57", not "1,234.57".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator('.');
        df.setMaximumFractionDigits(digits);
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return Float.valueOf(df.format(number));
    }

    public static float reformat(float number) {
        return reformat(number, 2);
    }

}
