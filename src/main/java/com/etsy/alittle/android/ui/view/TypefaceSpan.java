/*
 * Applies one asset font to a span of text. The font is loaded once when the span is built and set
 * on the paint both for measuring and for drawing.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Span setting a font from the assets' fonts/ folder; typefaceName is the file name within that
 * folder (e.g. an R.string.font_* path without its "fonts/" prefix).
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        // TypefaceUtils caches, so each font file is read once.
        mTypeface = TypefaceUtils.load(context.getAssets(), "fonts/" + typefaceName);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Setting it when measuring too keeps the text's widths and line breaks matching the
        // glyphs that are drawn.
        p.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
    }
}
