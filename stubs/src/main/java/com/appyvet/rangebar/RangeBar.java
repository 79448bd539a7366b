// Stand-in for appyvet's RangeBar: ticks from 0 to the tick end, one apart, with a left and a right
// pin that touch drags; every pin change goes to the listener with the pins' tick values.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float mTickEnd = 5;
    private int mLeftIndex;
    private int mRightIndex = getTickCount() - 1;
    private boolean mDraggingLeft;
    private OnRangeBarChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mPinRadius;
    private final int mAccentColor;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPinRadius = 10 * getResources().getDisplayMetrics().density;
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        mAccentColor = value.data;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /** Sets the last tick's value; the pins go back to the first and the last tick. */
    public void setTickEnd(float tickEnd) {
        // Any tick end is taken here, unlike RangeBar, which throws IllegalArgumentException when
        // fewer than two ticks would result.
        mTickEnd = tickEnd;
        mLeftIndex = 0;
        mRightIndex = getTickCount() - 1;
        invalidate();
    }

    public int getTickCount() {
        return (int) mTickEnd + 1;
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        setRangePinsByIndices(Math.round(leftPinValue), Math.round(rightPinValue));
    }

    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        // Out-of-range indices are stored as given here, unlike RangeBar, which throws
        // IllegalArgumentException for them.
        mLeftIndex = leftPinIndex;
        mRightIndex = rightPinIndex;
        invalidate();
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex, valueText(mLeftIndex), valueText(mRightIndex));
        }
    }

    private static String valueText(int index) {
        return String.valueOf(index);
    }

    private float xOf(int index) {
        float start = getPaddingLeft() + mPinRadius;
        float width = getWidth() - getPaddingRight() - mPinRadius - start;
        int last = Math.max(1, getTickCount() - 1);
        return start + width * Math.max(0, Math.min(index, last)) / last;
    }

    private int indexAt(float x) {
        float start = getPaddingLeft() + mPinRadius;
        float width = getWidth() - getPaddingRight() - mPinRadius - start;
        float ratio = Math.max(0f, Math.min(1f, (x - start) / width));
        return Math.round(ratio * (getTickCount() - 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDraggingLeft = Math.abs(index - mLeftIndex) < Math.abs(index - mRightIndex)
                        || (mLeftIndex == mRightIndex && index <= mLeftIndex);
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the nearest pin jumps to the touch
            case MotionEvent.ACTION_MOVE:
                int left = mDraggingLeft ? Math.min(index, mRightIndex) : mLeftIndex;
                int right = mDraggingLeft ? mRightIndex : Math.max(index, mLeftIndex);
                if (left != mLeftIndex || right != mRightIndex) {
                    setRangePinsByIndices(left, right);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (4 * mPinRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = xOf(mLeftIndex);
        float right = xOf(mRightIndex);
        mPaint.setStrokeWidth(mPinRadius / 3);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(0), y, xOf(getTickCount() - 1), y, mPaint);
        mPaint.setColor(mAccentColor);
        canvas.drawLine(left, y, right, y, mPaint);
        canvas.drawCircle(left, y, mPinRadius, mPaint);
        canvas.drawCircle(right, y, mPinRadius, mPaint);
    }
}
