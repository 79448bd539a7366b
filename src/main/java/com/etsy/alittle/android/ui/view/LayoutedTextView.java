/*
 * Reports to a single listener each time the text view finishes a layout pass, the point at which
 * its line layout is ready to read.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view telling a listener after each layout pass, when its line count is known.
 */
public class LayoutedTextView extends TextView {

    public interface OnLayoutListener {
        void onLayouted(TextView view);
    }

    /**
     * There is one listener at most: setting another replaces it, and null stops the calls.
     */
    private OnLayoutListener mOnLayoutListener;

    public LayoutedTextView(Context context) {
        super(context);
    }

    public LayoutedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        mOnLayoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Called after super and on every pass, even when changed is false.
        if (mOnLayoutListener != null) {
            mOnLayoutListener.onLayouted(this);
        }
    }
}
