/*
 * Draws a filled circle badge near the top right of its bounds when mWillDraw is set, using the
 * inherited mBadgePaint. No menu lines are drawn here.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A drawable for a menu icon, "hamburger", with an optional badge.
 */
public class HamburgerBadgeDrawable extends BadgeDrawable{

    public HamburgerBadgeDrawable(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mWillDraw) {
            float RADIUS_MULTIPLY = 0.66f;
            float HORIZONTAL_OFFSET = 1.0f;
            float VERTICAL_OFFSET = 8.0f;
            Rect bounds = getBounds();
            float width = bounds.right - bounds.left;
            float height = bounds.bottom - bounds.top;
            // For 48×48 bounds: r = 48/2 − 1 = 23, halved to 11.5, giving a center of (35.5, 19.5)
            // and a drawn radius of 11.5 × 0.66 ≈ 7.6.
            float r = Math.min(width,  height) / 2.0f - HORIZONTAL_OFFSET;
            r = r / 2.0f;
            float x = width - r - HORIZONTAL_OFFSET;
            float y = r + VERTICAL_OFFSET;
            canvas.drawCircle(x, y, r * RADIUS_MULTIPLY, mBadgePaint);
        }
    }
}
