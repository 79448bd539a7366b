/*
 * Finds one image variance of a product's first picture by its key and passes its URL to
 * ImageService, or recycles the view when the product, the picture, the variances map or that key
 * is missing. loadSquare and loadMedium both go through getVariance, and loadRectangle is
 * loadMedium without the ratio.
 */
package com.etsy.alittle.android.util;

import android.widget.ImageView;

import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.ui.view.DynamicHeightImageView;

/**
 * Loads a product's first picture in the variance that fits the view. A product without that
 * picture leaves the view cleared, so a recycled view shows no stale image.
 */
public class ProductPictureUtil {

    public static void loadSquare(Product product, ImageView imageView) {
        // The variance key is looked up exactly as written, so a product that lacks this key takes
        // the recycle branch.
        ProductStates.Picture.Info info = getVariance(product, "_236x236");
        if (info == null) {
            // Recycling instead of returning early keeps the view from showing an image left over
            // from an earlier bind.
            ImageService.recycle(imageView);
        } else {
            ImageService.load(info.getUrl(), imageView);
        }
    }

    /**
     * The 570-wide picture cropped to fill the view.
     */
    public static void loadRectangle(Product product, ImageView imageView) {
        loadMedium(product, imageView, false);
    }

    /**
     * The 570-wide picture; with keepRatio a DynamicHeightImageView takes the picture's
     * proportions, so nothing is cropped (570x855 gives a height ratio of 1.5).
     */
    public static void loadMedium(Product product, ImageView imageView, boolean keepRatio) {
        ProductStates.Picture.Info info = getVariance(product, "_570x0_webp");
        if (info == null) {
            ImageService.recycle(imageView);
            return;
        }
        // The width check guards the division, so a variance with a width of 0 keeps the view's
        // current ratio. The ratio is set before the load starts, so the view is measured at the
        // picture's height.
        if (keepRatio && imageView instanceof DynamicHeightImageView && info.getW() > 0) {
            ((DynamicHeightImageView) imageView).setHeightRatio((double) info.getH() / info.getW());
        }
        ImageService.loadCenterCrop(info.getUrl(), imageView);
    }

    private static ProductStates.Picture.Info getVariance(Product product, String variance) {
        if (product == null || product.getFirstPicture() == null
                || product.getFirstPicture().getVariances() == null) {
            return null;
        }
        // A key that is absent from the map also gives null, so callers handle it like a missing
        // picture.
        return product.getFirstPicture().getVariances().get(variance);
    }
}
