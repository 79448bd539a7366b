/*
 * Tints the three layers of a RatingBar's layered progress drawable from color resources. Any
 * other drawable type is left untouched.
 */
package com.etsy.alittle.android.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.RatingBar;

import com.etsy.alittlemarket.android.R;

public class RatingBarUtil {

    /**
     * Colors the stars of the bar's layered progress drawable: filled and partly filled stars in
     * the main color, empty ones in light gray.
     */
    public static void setRatingBarColors(Context context, RatingBar ratingBar) {
        Drawable progress = ratingBar.getProgressDrawable();
        if (progress instanceof LayerDrawable) {
            // For a RatingBar, layer 0 is the background, layer 1 the secondary progress and layer
            // 2 the progress.
            LayerDrawable stars = (LayerDrawable) progress;
            int main = ContextCompat.getColor(context, R.color.colorMain);
            // SRC_ATOP keeps each star's alpha and replaces only its color, so the star shapes
            // stay intact.
            stars.getDrawable(0).setColorFilter(ContextCompat.getColor(context, R.color.alittle_gray_lighter), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(main, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(2).setColorFilter(main, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
