/*
 * Wraps Android calls whose availability depends on the platform version, choosing at runtime
 * between a newer API and an older one, or skipping the call. The IS_AT_LEAST flags are computed
 * once from Build.VERSION.SDK_INT when the class loads, and the version-dependent methods here
 * read them. The class also covers drawable tinting, storage permission checks and requests
 * through PermissionUtil, click listeners with a touch foreground, and chooser intents.
 */
package com.etsy.alittle.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittlemarket.android.R;

public class CompatUtil {

    private static final String TAG = CompatUtil.class.getSimpleName();

    public static final boolean IS_AT_LEAST_JELLY_BEAN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean IS_AT_LEAST_JELLY_BEAN_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean IS_AT_LEAST_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean IS_AT_LEAST_LOLLIPOP_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean IS_AT_LEAST_KITKAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean IS_AT_LEAST_MARSHMALLOW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * The color is a resource id resolved against the application context. Wrapping the drawable
     * with DrawableCompat lets the tint apply on versions without native drawable tinting. The
     * wrapped drawable is set back on the view so that the view shows it.
     */
    public static void setTint(final ImageView imageView, @ColorRes final int color) {
        if (null != imageView) {
            Drawable drawable = imageView.getDrawable();
            if (null != drawable) {
                drawable = DrawableCompat.wrap(drawable);

                DrawableCompat.setTint(drawable, ContextCompat.getColor(AppInstance.getContext(), color));
                imageView.setImageDrawable(drawable);
            }
        }
    }

    public static void setBackground(final View view, final Drawable background) {
        if (null != view) {
            // View.setBackground exists only from Jelly Bean on; older versions fall back to
            // setBackgroundDrawable.
            if (IS_AT_LEAST_JELLY_BEAN) {
                view.setBackground(background);
            } else {
                view.setBackgroundDrawable(background);
            }
        }
    }

    public static void addOnGlobalLayoutListener(final View view, final OnFinishListener onFinishListener) {
        if (null != view) {
            // The listener runs once: on the first layout pass it calls onFinish and then
            // unregisters itself, so later layouts do not call it again.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (null != onFinishListener) {
                        onFinishListener.onFinish();
                    }
                    // removeOnGlobalLayoutListener needs Jelly Bean; older versions only have
                    // removeGlobalOnLayoutListener.
                    if (CompatUtil.IS_AT_LEAST_JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    public static void setStatusBarColor(final Activity activity, final int color) {
        // color is a resource id. Below Lollipop the window has no status bar color API, so the
        // call does nothing.
        if (IS_AT_LEAST_LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, color));
        }
    }

    /**
     * Checks external storage permission based on Android Version
     *
     * @param activity
     * @return
     */
    public static boolean checkStoragePermission(Activity activity) {
        boolean hasPermission = false;
        // From Jelly Bean on, where the READ_EXTERNAL_STORAGE constant exists, read access is
        // checked together with write access. On older versions, write access alone decides.
        if (IS_AT_LEAST_JELLY_BEAN) {
            hasPermission = PermissionUtil.checkPermissions(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            hasPermission = PermissionUtil.checkPermission(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return hasPermission;
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        if (IS_AT_LEAST_JELLY_BEAN) {
            PermissionUtil.requestPermissions(
                    activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            PermissionUtil.requestPermissions(
                    activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Checks if activity is not destroyed depending on SDK version
     *
     * @param activity
     * @return
     */
    public static boolean isNotDestroyed(Activity activity) {
        // Activity.isDestroyed exists only from Jelly Bean MR1 on, so on older versions this
        // method always returns true.
        return !IS_AT_LEAST_JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    /**
     * Sets the click listener with a touch effect foreground
     *
     * @param view
     * @param listener
     */
    public static void setOnClickListener(final View view, final TrackingOnClickListener listener) {
        setOnClickListener(view, listener, true);
    }

    public static void setOnClickListener(final View view, final TrackingOnClickListener listener, boolean hasTouchEffect) {
        if (view != null) {
            // View.setForeground is used only on Marshmallow and later. There, the touch effect is
            // set only when it is requested and a listener exists. Otherwise any foreground is
            // cleared, so a reused view without a listener shows no touch effect.
            if (IS_AT_LEAST_MARSHMALLOW) {
                if (hasTouchEffect && listener != null) {
                    view.setForeground(ContextCompat.getDrawable(view.getContext(), R.drawable.touch_effect));
                } else {
                    view.setForeground(null);
                }
            }
            view.setOnClickListener(listener);
        }
    }

    public static Intent createChooser(final Intent intent, CharSequence title, final IntentSender intentSender) {
        // The IntentSender overload needs Lollipop MR1. If it throws, the error is logged and the
        // plain chooser without a sender is returned instead.
        if (IS_AT_LEAST_LOLLIPOP_MR1) {
            try {
                return Intent.createChooser(intent, title, intentSender);
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
        return Intent.createChooser(intent, title);
    }
}
