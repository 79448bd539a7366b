/*
 * Stands in for Toast.makeText by replacing a null text with an empty string and then handing the
 * call on to ShadowToast, so that call can go ahead in tests.
 */
package com.etsy.alittle.android;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host part: Android makes a toast whose text is set later from a null text, which Robolectric's
 * own Toast shadow can't (it calls text.toString()).
 */
@Implements(Toast.class)
public class ShadowToastWithoutText extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
