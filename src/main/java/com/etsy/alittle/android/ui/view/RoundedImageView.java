/*
 * Clips a whole frame to a circle, background and children alike, around one image view that fills
 * it. The image view is made in init and exposed through getImageView, and loading goes through
 * ImageService. The clip path follows the size in onSizeChanged and is applied in draw, so
 * everything the frame paints stays inside it.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.util.StringUtil;

/**
 * Round frame (background included) holding a centre-cropped image view, used for avatars and
 * thumbnails.
 */
public class RoundedImageView extends FrameLayout {

    private final Path mClip = new Path();
    private ImageView mImageView;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Otherwise a layout without background skips draw() and so the clip.
        setWillNotDraw(false);
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Filling the frame keeps the image under the whole clip circle; LayoutParams here is
        // FrameLayout's.
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * A null or blank url shows the placeholder, so a recycled view keeps no old image.
     */
    public void load(String url) {
        if (StringUtil.isNullOrBlank(url)) {
            loadPlaceholder();
        } else {
            ImageService.load(url, mImageView);
        }
    }

    public void load(Uri uri) {
        // Unlike the string form, a null uri is handed to ImageService as it is.
        ImageService.load(uri, mImageView);
    }

    /**
     * Cancels any pending load and clears the image, leaving the view's background showing.
     */
    public void loadPlaceholder() {
        ImageService.recycle(mImageView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClip.reset();
        mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping here rather than in onDraw reaches the background and the children too. Save
        // and restore keep the clip from affecting whatever the parent draws next.
        canvas.save();
        canvas.clipPath(mClip);
        super.draw(canvas);
        canvas.restore();
    }
}
