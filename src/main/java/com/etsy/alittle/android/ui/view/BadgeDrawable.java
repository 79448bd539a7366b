/*
 * Base for drawables that show a badge only while a count is positive. setCount turns the count
 * into the mWillDraw flag and redraws, and the alpha and colour filter a host applies go to the
 * badge paint, which starts anti-aliased, filled and in the alittle_red colour.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.etsy.alittlemarket.android.R;

/**
 * Base of drawables showing a badge when a count is positive; subclasses draw it with mBadgePaint
 * when mWillDraw is set.
 */
public abstract class BadgeDrawable extends Drawable {

    protected final Paint mBadgePaint;
    protected boolean mWillDraw = false;

    public BadgeDrawable(Context context) {
        mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBadgePaint.setColor(ContextCompat.getColor(context, R.color.alittle_red));
        mBadgePaint.setStyle(Paint.Style.FILL);
    }

    public void setCount(int count) {
        // Zero or a negative count hides the badge, and the number itself is not kept.
        mWillDraw = count > 0;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mBadgePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBadgePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
