/*
 * Base listener for a facet RangeBar that keeps its two pins in bounds and at least one tick
 * apart, writes an all, to, from or between label into the holder, and reports changes. The
 * constructor loads the label templates, sets the bar's end value, and registers a touch listener
 * along with itself as the change listener. Subclasses supply number formatting, the change
 * callback and onReload, which runs each time a finger lifts from the bar.
 */
package com.etsy.alittle.android.listener;

import android.view.MotionEvent;
import android.view.View;

import com.appyvet.rangebar.RangeBar;
import com.etsy.alittle.android.adapter.RecyclerSearchFacetAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

public abstract class OnRangeListener implements RangeBar.OnRangeBarChangeListener {

    private static final String TAG = OnRangeListener.class.getSimpleName();

    private RecyclerSearchFacetAdapter.HolderRangeBar mHolderRangeBar;
    private String mAllString;
    private String mRangeToString;
    private String mRangeFromString;
    private String mRangeBetweenString;
    protected float minRangeValue;
    protected float maxRangeValue;
    /**
     * True when the last change moved the left pin; the touch handler uses it to decide which pin
     * to step back.
     */
    protected boolean isLeftMoving = false;
    private boolean hasChanged;
    protected int minRangeIndex = 0;
    /**
     * Index of the last tick, set from the bar's tick count in setMaxRangeValue.
     */
    protected int maxRangeIndex;

    // Last known pin positions, used to tell which pin moved
    private int leftPosition = 0;
    private int rightPosition = 0;

    /**
     * allString is the label shown when the whole range is selected.
     */
    public OnRangeListener(RecyclerSearchFacetAdapter.HolderRangeBar holderRangeBar, float maxValue, String allString) {
        this.mHolderRangeBar = holderRangeBar;
        this.mAllString = allString;
        this.mRangeToString = AppInstance.getContext().getString(R.string.range_bar_to);
        this.mRangeFromString = AppInstance.getContext().getString(R.string.range_bar_from);
        this.mRangeBetweenString = AppInstance.getContext().getString(R.string.range_bar_between);
        setMaxRangeValue(maxValue);
        mHolderRangeBar.rbRangeBar.setOnTouchListener(new View.OnTouchListener() {
            private int leftIndex;
            private int rightIndex;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                leftIndex = mHolderRangeBar.rbRangeBar.getLeftIndex();
                rightIndex = mHolderRangeBar.rbRangeBar.getRightIndex();
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Pins on the same tick are pushed one tick apart on release: the right pin
                    // moves up unless the left pin was the one moving, in which case the left pin
                    // moves down.
                    if(leftIndex == rightIndex) {
                        if(!isLeftMoving) {
                            // Can't start left slider more than right slider
                            mHolderRangeBar.rbRangeBar.setRangePinsByIndices(leftIndex, rightIndex + 1);
                        } else {
                            // Can't start right slider more than left slider
                            mHolderRangeBar.rbRangeBar.setRangePinsByIndices(leftIndex - 1, rightIndex);
                        }
                    }
                    OnRangeListener.this.onReload();
                }
                // Returning false lets the RangeBar still handle the touch itself.
                return false;
            }
        });
        mHolderRangeBar.rbRangeBar.setOnRangeBarChangeListener(this);
    }

    /**
     * Sets the bar's end value; with 11 ticks, for example, maxRangeIndex becomes 10.
     */
    public void setMaxRangeValue(float maxValue) {
        this.maxRangeValue = maxValue;
        mHolderRangeBar.rbRangeBar.setTickEnd(maxRangeValue);
        maxRangeIndex = (int)(mHolderRangeBar.rbRangeBar.getTickCount() - 1);
    }

    public abstract void onReload();

    public abstract String formatter(float value);

    public abstract void onRangeChanged(int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

    @Override
    public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

        // Compared with the positions saved by the previous call, before those positions are
        // overwritten below.
        hasChanged = leftPosition != leftPinIndex || rightPosition != rightPinIndex;

        // From the left slider?
        isLeftMoving = (leftPinIndex != leftPosition);
        // Remember from where sliders start to move
        leftPosition = (int) rangeBar.getLeftIndex();
        rightPosition = (int) rangeBar.getRightIndex();

        // A right pin past the last tick is put back on it, with the left pin moved one below if
        // it sat at or past the end; likewise, a left pin below minRangeIndex is set to it,
        // keeping the right pin at least one above.
        if (rightPinIndex > maxRangeIndex) {
            mHolderRangeBar.rbRangeBar.setRangePinsByIndices(leftPinIndex >= maxRangeIndex ? maxRangeIndex - 1 : leftPinIndex, maxRangeIndex);
        }
        if (leftPinIndex < minRangeIndex) {
            mHolderRangeBar.rbRangeBar.setRangePinsByIndices(minRangeIndex, rightPinIndex <= minRangeIndex ? minRangeIndex + 1 : rightPinIndex);
        }

        if (hasChanged) {

            // Pin values are parsed as floats, so they must be numeric; an out-of-range left pin
            // counts as 0, and an out-of-range right pin keeps the previous maximum.
            minRangeValue = leftPinIndex < minRangeIndex ? 0f : Float.valueOf(leftPinValue);
            maxRangeValue = rightPinIndex > maxRangeIndex ? maxRangeValue : Float.valueOf(rightPinValue);

            String rangeLeft = formatter(minRangeValue);
            String rangeRight = formatter(maxRangeValue);

            // Update display
            if (leftPinIndex <= minRangeIndex && rightPinIndex >= maxRangeIndex) {
                // With maxRangeIndex 10, pins at 0 and 10 show the all label, 0 and 4 the to text
                // with the right value, 3 and 10 the from text with the left value, and 3 and 4
                // the between text with both values.
                mHolderRangeBar.displayText = mAllString;
            } else if (leftPinIndex <= minRangeIndex) {
                mHolderRangeBar.displayText = StringUtil.format(mRangeToString, rangeRight);
            } else if (rightPinIndex >= maxRangeIndex) {
                mHolderRangeBar.displayText = StringUtil.format(mRangeFromString, rangeLeft);
            } else {
                mHolderRangeBar.displayText = StringUtil.format(mRangeBetweenString, rangeLeft, rangeRight);
            }
            mHolderRangeBar.updateDisplay();

            // Subclasses get the raw indices and pin strings, not the clamped values.
            onRangeChanged(leftPinIndex, rightPinIndex, leftPinValue, rightPinValue);
        }
    }

}
