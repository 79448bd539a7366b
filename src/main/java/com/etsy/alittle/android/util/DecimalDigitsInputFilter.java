/*
 * An InputFilter that accepts an edit only if the resulting text is digits, optionally followed by
 * a comma and at most two decimals. Its numeric value must also stay below a maximum, which
 * defaults to 99,999.
 */
package com.etsy.alittle.android.util;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalDigitsInputFilter implements InputFilter {

    private static final String TAG = DecimalDigitsInputFilter.class.getSimpleName();

    private float mMaxValue = 99_999;

    public DecimalDigitsInputFilter() {
    }

    public DecimalDigitsInputFilter(float maxValue) {
        mMaxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Builds the text as it would look after the edit, with source[start, end) replacing
        // dest[dstart, dend).
        StringBuilder builder = new StringBuilder(dest);
        builder.replace(dstart, dend, source.subSequence(start, end).toString());

        float currValue;

        // Text that cannot be parsed is given the maximum, so the range check rejects it. A lone
        // comma becomes "." and fails to parse, so it is refused.
        try {
            if (builder.toString().isEmpty()) {
                currValue = 0;
            } else {
                currValue = Float.valueOf(builder.toString()
                        .replaceAll(",", ".")
                        .replaceAll("\\s+", ""));
            }
        } catch (Exception e) {
            currValue = mMaxValue;
        }

        // Returning null keeps the edit. A rejected deletion returns the removed text to restore
        // it, and a rejected insertion returns "". For example, "12,3" plus "4" is accepted, but
        // one more digit breaks the two-decimal pattern. 99999 itself is refused because the limit
        // is exclusive.
        return !(!builder.toString().replaceAll("\\s+", "").matches("(([0-9]*)?)?([,][0-9]{0,2})?") || currValue >= mMaxValue) ?
                null : (source.length() == 0) ? dest.subSequence(dstart, dend) : "";
    }
}
