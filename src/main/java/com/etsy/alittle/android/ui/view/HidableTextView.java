/*
 * Hides itself whenever it has no text, so the layout collapses its space.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that is GONE while its text is null or empty and VISIBLE otherwise.
 */
public class HidableTextView extends TextView {

    public HidableTextView(Context context) {
        super(context);
    }

    public HidableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HidableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Visibility follows the text just given, so both the text set from XML at inflation and
        // later calls to setText(CharSequence) update it.
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
