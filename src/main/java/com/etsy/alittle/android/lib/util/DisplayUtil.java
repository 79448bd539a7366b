/*
 * Caches the screen density in static fields so getDensity can be read without a Context.
 * setDensity copies density and densityDpi from the context's resource display metrics. The
 * constructor reads the default display's metrics into its own DisplayMetrics, then calls
 * setDensity only while the cached density is still zero, so getDensity returns 0 until one of
 * them has run.
 */
package com.etsy.alittle.android.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {

    private static float sDensity = 0;
    private static float sDensityDpi = 0;
    private final WindowManager mWindowManager;
    private final DisplayMetrics mMetrics;

    public static void setDensity(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sDensity = dm.density;
        sDensityDpi = dm.densityDpi;
    }
    
    public static float getDensity() {
        return sDensity;
    }
    
	public DisplayUtil(Context context) {
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mMetrics = new DisplayMetrics();

        mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
        
        if (sDensity == 0) {
        	setDensity(context);
        }
	}
}
