/*
 * Sizes a ViewPager to its tallest page by first measuring every attached page at its natural
 * height, and blocks all swiping unless it is turned on.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager as tall as its tallest page (within the parent's limit); swiping is off until
 * setCanSwipe(true).
 */
public class WrapViewPager extends ViewPager {

    private boolean mCanSwipe = false;

    public WrapViewPager(Context context) {
        super(context);
    }

    public WrapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSwipe(boolean canSwipe) {
        mCanSwipe = canSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && skips super while swiping is off, so the pager never starts a drag.
        return mCanSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mCanSwipe && super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // resolveSize applies the parent's limit: pages of 200 and 350 px under an at-most 300
        // give 300, and an unspecified parent gives 350.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
