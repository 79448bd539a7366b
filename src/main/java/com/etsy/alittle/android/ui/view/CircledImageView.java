/*
 * Clips the image to a circle centred in the view and draws a ring on top of it. The clip path is
 * rebuilt whenever the size changes, and onDraw draws the image inside the clip and then strokes
 * the border outside it. setColor swaps the image for a flat colour, so the view becomes a
 * coloured disc.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view clipped to a circle with a thin border; setColor shows a plain colour disc.
 */
public class CircledImageView extends ImageView {

    private final Path mClip = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircledImageView(Context context) {
        super(context);
        init();
    }

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // One dp wide; transparent until setBorderColor is called.
        mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mBorderPaint.setColor(Color.TRANSPARENT);
    }

    public void setColor(int color) {
        setImageDrawable(new ColorDrawable(color));
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first, otherwise each resize would add one more circle to the path.
        mClip.reset();
        // The radius uses the shorter side, so a 100×60 view gets a circle of radius 30 centred at
        // (50, 30).
        mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
        // The stroke is centred on its path, so the radius is pulled in by half its width.
        float r = (Math.min(getWidth(), getHeight()) - mBorderPaint.getStrokeWidth()) / 2f;
        // For a 48 px view at density 2 the stroke is 2 px and r is 23, so the ring covers 22 to
        // 24 px from the centre, just inside the edge.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mBorderPaint);
    }
}
