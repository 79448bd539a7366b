/*
 * Wraps Picasso for all image loading. The constructor installs a Picasso singleton that uses
 * ARGB_8888 bitmaps, and every method then obtains it through Picasso.with on the app context.
 * Most methods load a URL string, file, Uri or resource id into an ImageView, optionally fitting,
 * center-cropping, skipping the memory cache or applying colour and blur transforms. Two get
 * methods return a Bitmap: one through a listener and one by blocking. Several loaders cancel the
 * view's pending request first so that an earlier request cannot finish into the view after the
 * new one.
 */
package com.etsy.alittle.android.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.listener.OnBitmapFinishListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;

public class ImageService {

    private static final String TAG = ImageService.class.getSimpleName();

    /**
     * Holding the instance in a static field makes the constructor run when the class is first
     * initialised. That installs the Picasso singleton before any static method calls
     * Picasso.with.
     */
    private static final ImageService sInstance = new ImageService();

    /**
     * Targets are added before each load starts and removed in both the loaded and the failed
     * callback. The synchronized wrapper serialises those adds and removes.
     */
    private static final Set<Target> sPendingTargets = Collections.synchronizedSet(new HashSet<Target>());

    private ImageService() {
        // ARGB_8888 stores full colour plus alpha at four bytes per pixel.
        Picasso.Builder picassoBuilder = new Picasso.Builder(AppInstance.getContext());
        picassoBuilder.defaultBitmapConfig(Bitmap.Config.ARGB_8888);
        try {
            Picasso.setSingletonInstance(picassoBuilder.build());
        } catch (IllegalStateException e) {
            // singleton instance was already set
        }
    }

    public static void get(final String src, final OnBitmapFinishListener successCallback) throws IOException {
        // The anonymous Target is held only weakly by Picasso, so it is kept in sPendingTargets
        // until the load finishes. Failure is logged but not passed to the caller.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                sPendingTargets.remove(this);
                if (successCallback != null) {
                    successCallback.onFinish(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                sPendingTargets.remove(this);
                Logger.e(TAG, "Failed to load bitmap: " + src);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }
        };
        // The Target is added before into() because Picasso can call onBitmapLoaded straight away
        // on a memory-cache hit. If the order were swapped, the remove would run first and the
        // Target would stay in the set for good.
        sPendingTargets.add(target);
        Picasso.with(AppInstance.getContext()).load(src).into(target);
    }

    /**
     * Blocks until the image is decoded. Picasso's get() throws if it is called on the main
     * thread, so callers must use a background thread.
     */
    public static Bitmap get(String src) throws IOException, ExecutionException, InterruptedException {
        return Picasso.with(AppInstance.getContext()).load(src).get();
    }

    /**
     * MemoryPolicy.NO_CACHE skips both reading and writing the memory cache. A null or blank src
     * leaves the view untouched, including any image it already shows.
     */
    public static void loadNoCache(String src, ImageView imageView) {
        if (!StringUtil.isNullOrBlank(src)) {
            Picasso.with(AppInstance.getContext()).cancelRequest(imageView);
            Picasso.with(AppInstance.getContext()).load(src).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
        }
    }

    public static void load(String src, ImageView imageView) {
        if (!StringUtil.isNullOrBlank(src)) {
            Picasso.with(AppInstance.getContext()).cancelRequest(imageView);
            try {
                // stableKey(src) makes the cache key the src string itself. Any exception from
                // building the request is logged rather than thrown.
                Picasso.with(AppInstance.getContext()).load(src).stableKey(src).into(imageView);
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }

    public static void loadFit(String src, ImageView imageView) {
        if (!StringUtil.isNullOrBlank(src)) {
            Picasso.with(AppInstance.getContext()).cancelRequest(imageView);
            try {
                // fit() waits until the view is measured and then resizes the image to its bounds;
                // centerCrop fills those bounds and trims the overflow.
                Picasso.with(AppInstance.getContext()).load(src).fit().centerCrop().into(imageView);
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
    }

    /**
     * colorFilter is a colour resource id, resolved through ContextCompat.getColor. The transforms
     * run in list order, so the colour filter is applied before the blur. There is no blank check
     * here, and only the exception message is logged.
     */
    public static void loadWithFilter(String src, ImageView imageView, int colorFilter, int blurRadius,
            int blurSampling) {
        try {
            Picasso.with(AppInstance.getContext()).load(src).transform(Arrays.<Transformation>asList(
                    new ColorFilterTransformation(
                            ContextCompat.getColor(
                                    AppInstance.getContext(), colorFilter)),
                    new BlurTransformation(AppInstance.getContext(), blurRadius, blurSampling))
            ).into(imageView);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * Unlike the other string loaders, this one neither checks for a blank src nor cancels an
     * earlier request. Either callback may be null and is then skipped.
     */
    public static void load(String src, ImageView imageView, final OnFinishListener successCallback, final OnFinishListener failCallback) {
        Picasso.with(AppInstance.getContext()).load(src).into(imageView, new Callback() {

            @Override
            public void onSuccess() {
                if (successCallback != null) {
                    successCallback.onFinish();
                }
            }

            @Override
            public void onError() {
                if (failCallback != null) {
                    failCallback.onFinish();
                }
            }
        });
    }

    public static void load(Uri fileUri, ImageView imageView) {
        Picasso.with(AppInstance.getContext()).load(fileUri).into(imageView);
    }

    public static void load(File file, ImageView imageView) {
        try {
            Picasso.with(AppInstance.getContext()).load(file).into(imageView);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    public static void loadFit(File file, ImageView imageView) {
        try {
            Picasso.with(AppInstance.getContext()).load(file).fit().centerCrop().into(imageView);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    public static void load(int resourceId, ImageView imageView) {
        Picasso.with(AppInstance.getContext()).load(resourceId).into(imageView);
    }

    /**
     * Behaves like loadFit but has no blank check and no catch, so Picasso's exceptions reach the
     * caller.
     */
    public static void loadCenterCrop(String src, ImageView imageView) {
        Picasso.with(AppInstance.getContext()).load(src).fit().centerCrop().into(imageView);
    }

    public static void loadCenterCrop(File file, ImageView imageView) {
        Picasso.with(AppInstance.getContext()).load(file).fit().centerCrop().into(imageView);
    }

    /**
     * Cancels first so that a request still in flight cannot set an image after the view is
     * cleared. A null view is ignored.
     */
    public static void recycle(ImageView imageView) {
        if (imageView != null) {
            Picasso.with(AppInstance.getContext()).cancelRequest(imageView);
            imageView.setImageBitmap(null);
        }
    }

}
