/*
 * Static helpers that turn strings and numbers into display text. They cover null-tolerant
 * comparison and checks, number, percentage, size, weight and currency formatting in the French
 * locale, span styling for titles and colored runs, word counting, HTTP method names and string
 * lookup by resource name. No method keeps state. The price formatter and the colored app name
 * read ConfigService on each call, and the resource lookup goes through the application context
 * from AppInstance.
 */
package com.etsy.alittle.android.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.android.volley.Request;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.ui.view.TypefaceSpan;
import com.etsy.alittlemarket.android.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class StringUtil {

    private static final String TAG = StringUtil.class.getSimpleName();

    /**
     * Two blank values count as equal, and blank also covers null and the literal text "null", so
     * null equals " null ". Otherwise both strings are trimmed and compared, lowercased first when
     * ignoreCase is set.
     */
    public static boolean equals(String s1, String s2, boolean ignoreCase) {
        return (isNullOrBlank(s1) && isNullOrBlank(s2)) || (s1 != null && s2 != null && ((ignoreCase && s1.trim().toLowerCase().equals(s2.trim().toLowerCase())) || (!ignoreCase && s1.trim().equals(s2.trim()))));
    }

    public static boolean equals(String s1, String s2) {
        return equals(s1, s2, false);
    }

    public static boolean isNullOrBlank(String string) {
        return string == null || string.trim().length() == 0 || string.trim().equals("null");
    }

    /**
     * A parse failure, including null or a value outside int range, is logged and yields false
     * instead of throwing.
     */
    public static boolean isInteger(String string) {
        boolean result = false;
        try {
            Integer.parseInt(string);
            result = true;
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return result;
    }

    public static String formattedPercentage(float percentage) {
        return formattedPercentage(percentage, false);
    }

    /**
     * Without decimalOnly the value is cast to int, which drops the fraction, so 12.7f gives "12
     * %". With it, 12.7f gives "12,70 %".
     */
    public static String formattedPercentage(float percentage, boolean decimalOnly) {
        return (decimalOnly ? decimalFormattedValue(percentage, false) : ((int) percentage)) + " %";
    }

    public static String formattedSize(float size) {
        return decimalFormattedValue(size, false) + " cm";
    }

    public static String formattedWeightShortUnit(float weight) {
        return decimalFormattedValue(weight, false) + " g";
    }

    public static String formattedPrice(float price) {
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // The currency code comes from config on every call, while symbol placement follows the
        // device locale.
        nf.setCurrency(Currency.getInstance(ConfigService.getConfigByKeys("CurrencyCode").getStringValue()));
        // Whole amounts print with no decimals and all others with exactly two, so 12f shows no
        // cents and 12.5f shows two digits.
        int decimal = price != (int) price ? 2 : 0;
        nf.setMinimumFractionDigits(decimal);
        nf.setMaximumFractionDigits(decimal);
        return nf.format(price);
    }

    /**
     * Locale.FRANCE uses a comma as decimal separator. The digit count is fixed only for non-whole
     * values or when forced, so with 2 digits 3.5f gives "3,50", 3f gives "3" and a forced 3f
     * gives "3,00".
     */
    public static String decimalFormattedValue(float value, boolean forceDecimal, int decimalDigit) {
        NumberFormat nf = NumberFormat.getInstance(Locale.FRANCE);
        if (forceDecimal || value != (int) value) {
            nf.setMinimumFractionDigits(decimalDigit);
            nf.setMaximumFractionDigits(decimalDigit);
        }
        return nf.format(value);
    }

    public static String decimalFormattedValue(float value, boolean forceDecimal) {
        return decimalFormattedValue(value, forceDecimal, 2);
    }

    public static SpannableString getColoredAppName(Context context) {
        String title = context.getString(ConfigService.isFeatureEnabled("ScreenshotMode") ? R.string.app_name_default : R.string.app_name_title);
        final SpannableString spannableString = new SpannableString(title);
        StringUtil.setTitleFont(context, spannableString, title.length());
        // Characters at indices 1 to 6 get the main color, so either title string must be at least
        // seven characters long.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorMain)), 1, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    public static void setTitleFont(Context context, Spannable spannable, int length) {
        spannable.setSpan(new TypefaceSpan(context, context.getString(R.string.app_title_font)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setSpanFont(Context context, Spannable spannable, int fontString, int length) {
        spannable.setSpan(new TypefaceSpan(context, context.getString(fontString)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setSpanColor(Context context, Spannable spannable, int color, int length) {
        setSpanColor(context, spannable, color, 0, length);
    }

    /**
     * Colors length characters from start, so start 4 and length 3 cover indices 4 to 6.
     */
    public static void setSpanColor(Context context, Spannable spannable, int color, int start, int length) {
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), start, start + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Numeric conversions use French separators, so "%.1f" with 2.5 gives "2,5".
     */
    public static String format(String template, Object... args) {
        return String.format(Locale.FRENCH, template, args);
    }

    /**
     * The whole input is lowercased before the first character is uppercased, so "hELLO" becomes
     * "Hello". Null gives an empty string.
     */
    public static String capitalize(String input) {
        String output = "";
        if (input != null) {
            input = input.toLowerCase();
            if (input.length() > 1) {
                output = input.substring(0, 1).toUpperCase() + input.substring(1);
            } else {
                output = input.toUpperCase();
            }
        }
        return output;
    }

    // Return 0 if normal price is zero
    public static int getPercentage(float normalPrice, float discountPrice) {
        // A discount price of zero or less also yields 0. Otherwise the saving is rounded, so
        // normal 40 and discount 30 give 100 - 75 = 25.
        return discountPrice <= 0f || normalPrice <= 0f ? 0 : Math.round(100.0f - ((100.0f * discountPrice) / normalPrice));
    }

    /**
     * Only tokens longer than two characters count. The empty token left by leading whitespace is
     * too short to count, so " a big  cat" gives 2.
     */
    public static int wordCount(String input) {
        int count = 0;
        if (input != null && !input.trim().isEmpty()) {
            for (String word : input.replaceAll("\\s+", " ").split(" ")) {
                if (word.length() > 2) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Any method other than GET, POST, PUT and DELETE returns null.
     */
    public static String methodToString(int method) {
        String result = null;
        switch (method) {
            case Request.Method.GET:
                result = "GET";
                break;
            case Request.Method.POST:
                result = "POST";
                break;
            case Request.Method.PUT:
                result = "PUT";
                break;
            case Request.Method.DELETE:
                result = "DELETE";
                break;
        }
        return result;
    }

    public static String getStringByResourceName(String stringKey) {
        int id = AppInstance.getContext().getResources().getIdentifier(stringKey, "string", AppInstance.getContext().getPackageName());
        // getIdentifier returns 0 when no string of that name exists, and the key itself is then
        // returned as the text.
        return id != 0 ? AppInstance.getContext().getString(id) : stringKey;
    }
}
