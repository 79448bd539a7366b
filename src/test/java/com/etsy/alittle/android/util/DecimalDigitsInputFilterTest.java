/*
 * Tests of DecimalDigitsInputFilter with a maximum of 100. type calls the filter the way an
 * EditText would when text is typed at the end of the existing text. A null result keeps what was
 * typed, and an empty string drops it.
 */
package com.etsy.alittle.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecimalDigitsInputFilterTest {

    private final DecimalDigitsInputFilter filter = new DecimalDigitsInputFilter(100);

    private CharSequence type(String before, String typed) {
        return filter.filter(typed, 0, typed.length(), new SpannableStringBuilder(before),
                before.length(), before.length());
    }

    @Test
    public void pricesWithUpToTwoDecimalsBelowTheMaximumAreAccepted() {
        assertNull(type("12", ",5"));
        assertNull(type("12,5", "0"));
    }

    @Test
    public void aThirdDecimalAValueAtTheMaximumOrALetterIsDropped() {
        assertEquals("", type("12,50", "1"));
        // Typing 0 after 10 gives 100, which equals the maximum and is dropped, so the maximum
        // itself is never reached.
        assertEquals("", type("10", "0"));
        assertEquals("", type("1", "a"));
    }

    @Test
    public void aDeletionThatWouldLeaveAnInvalidPriceIsUndone() {
        // Removing the comma of "1,05" would give 105, over the maximum: the comma comes back.
        SpannableStringBuilder dest = new SpannableStringBuilder("1,05");
        // The range from start 1 to end 2 covers only the comma, and the "," returned is used as
        // the replacement, which puts it back.
        assertEquals(",", filter.filter("", 0, 0, dest, 1, 2).toString());
    }
}
