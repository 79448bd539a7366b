package com.etsy.alittle.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittlemarket.android.R;

/**
 * Util class to lighten and darken colors
 */
public class ColorUtil {

    private static final String TAG = ColorUtil.class.getSimpleName();

    private enum ColorEffect {
        LIGHTEN,
        DARKEN
    }

    /**
     * Apply a lighten or darken effect to a color by applying the elasticity in hsv
     *
     * @param color the base color
     * @return the changed color
     */
    public static int applyEffect(ColorEffect colorEffect, int color, float elasticity) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        switch (colorEffect) {
            case LIGHTEN:
                // Moves brightness toward 1 by the given factor: with value 0.4 and 0.5 the result
                // is 1 - 0.6 * 0.5 = 0.7.
                hsv[2] = 1 - (1 - hsv[2]) * elasticity;
                break;
            case DARKEN:
                // Scales brightness toward 0: with value 0.4 and 0.5 the result is 0.2.
                hsv[2] *= elasticity;
                break;
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Make a lighter shade of the color
     *
     * @param color base color
     * @return lighter color
     */
    public static int lighten(int color) {
        return applyEffect(ColorEffect.LIGHTEN, color, 0.5f);
    }

    /**
     * Try to retrieve icon from menu with resId then create a colorFilter with the colorAttr
     *
     * @param context    current context
     * @param menu       menu in which to retrieve MenuItem
     * @param resId      id of MenuItem
     * @param colorAttrs id of attribute from theme
     */
    public static void colorizeIconWithAttr(final Context context, final Menu menu, final int resId,
                                            final int colorAttrs) {

        colorizeIconWithAttr(context, menu.findItem(resId), colorAttrs);
    }

    /**
     * Create a colorFilter with the colorAttr from {@link MenuItem} with resourceId, and set it on Menu Icon
     *
     * @param context    current context
     * @param colorAttrs id of attribute from theme
     */
    public static void colorizeIconWithAttr(final Context context, final MenuItem menuItem, final int colorAttrs) {

        if (context != null) {
            if (menuItem != null) {
                Drawable icon = menuItem.getIcon();
                if (icon != null) {
                    // mutate() keeps the filter from reaching other users of the same shared
                    // drawable.
                    icon.mutate().setColorFilter(getColorFromAttr(context, colorAttrs), PorterDuff.Mode.SRC_IN);
                }
            } else {
                // Logged only when the context is present; a null context exits silently.
                Logger.e(TAG, "Failed to find resource id");
            }
        }

    }

    /**
     * Get color attributes from given context to choose between colors
     *
     * @param context the context use to retrieve theme
     */
    public static int getColorFromAttr(@NonNull Context context, int colorAttrs) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(colorAttrs, typedValue, true);
        // The attribute may resolve to a reference or non-colour type; only a direct colour int is
        // used.
        boolean isColorValue = typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;

        return (isColorValue) ? typedValue.data :
                AppInstance.getContext().getResources().getColor(R.color.textColorPrimary);
    }
}
