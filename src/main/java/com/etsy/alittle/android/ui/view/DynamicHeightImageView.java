/*
 * Keeps an image view at a fixed aspect: when a positive ratio is set, its height is derived from
 * the width the parent offers.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose height is its measured width times a ratio; with no ratio set (0) it measures
 * as a plain ImageView.
 */
public class DynamicHeightImageView extends ImageView {

    private double mHeightRatio;

    public DynamicHeightImageView(Context context) {
        super(context);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeightRatio(double ratio) {
        // Setting the same ratio again skips the layout request.
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0.0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The width is taken from the spec's size whatever its mode, so 300 px at ratio 0.75
            // gives 225, with the cast truncating. A zero or negative ratio falls through to
            // ImageView's own measuring.
            setMeasuredDimension(width, (int) (width * mHeightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
