/*
 * Scrolls horizontally through pages that are each as wide as the view itself and snaps to whole
 * pages. A release snaps to the nearest page and a quick horizontal fling moves one page; both set
 * mActiveFeature, smooth-scroll to mActiveFeature times the width and send a scroll analytics
 * event. A dot indicator in the parent layout slides with the scroll position through a view-tree
 * scroll listener that is re-registered on attach and removed on detach. Subclasses call
 * setOnTouchListener() to enable snapping and set mSize to the page count so flings clamp
 * correctly.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

/**
 * Abstract layout for views with snapping positions like HorizontalScrollViews.
 */

public abstract class AbstractSnappingLayout extends HorizontalScrollView {
    private static final String TAG = AbstractSnappingLayout.class.getSimpleName();

    protected Context mContext;

    /**
     * Page count, used only as the upper bound when a fling advances a page.
     */
    protected int mSize = 0;
    protected boolean canScroll = true;
    /**
     * Index of the page the layout is snapped to; set by releases and flings.
     */
    protected int mActiveFeature = 0;

    protected GestureDetector mGestureDetector;

    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;

    protected AnalyticsService.Category analyticsCategory;
    protected String analyticsAction;

    public AbstractSnappingLayout(Context context) {
        super(context);
        this.mContext = context;
    }

    public AbstractSnappingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public AbstractSnappingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    public void setAnalyticsCategory(AnalyticsService.Category analyticsCategory) {
        this.analyticsCategory = analyticsCategory;
    }

    public void setAnalyticsAction(String analyticsAction) {
        this.analyticsAction = analyticsAction;
    }

    /**
     * Expects the parent to be a RelativeLayout holding a LinearLayout with id snapping_indicator;
     * each call adds one inflated indicator item.
     */
    protected void addIndicatorItem() {
        LinearLayout indicator = (LinearLayout) ((RelativeLayout) getParent()).findViewById(R.id.snapping_indicator);

        // add indicator item
        View item_indicator = LayoutInflater.from(getContext()).inflate(R.layout.item_indicator, indicator, false);
        indicator.addView(item_indicator);
    }

    protected void setCurrentIndicator() {
        final ImageView curr_indicator = (ImageView) ((ViewGroup) getParent()).findViewById(R.id.item_curr_indicator);

        // add onlayout listener to be safe set translate properly
        CompatUtil.addOnGlobalLayoutListener(curr_indicator, new OnFinishListener() {

            @Override
            public void onFinish() {
                // Distance the dot moves per page: spacing plus one dot width, read after layout
                // so the width is real, e.g. 8 px spacing and a 12 px dot give 20 px.
                final int simpleMove = getResources().getDimensionPixelSize(R.dimen.circle_space) + curr_indicator.getWidth();

                curr_indicator.setVisibility(View.VISIBLE);
                // Captured once per layout pass; the listener below keeps using this value.
                final int featureWidth = getMeasuredWidth();

                // scroll listener
                if (mScrollChangedListener != null) {
                    getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
                }
                mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {
                        if (featureWidth != 0) {
                            // move current indicator
                            curr_indicator.setTranslationX(simpleMove * getScrollX() / featureWidth);
                        }
                    }
                };
                getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
            }
        });
    }

    /**
     * Must run before touches arrive, since onTouch uses mGestureDetector without a null check;
     * the detector is created at the end of this method.
     */
    protected void setOnTouchListener() {
        // detect scrolling and stop at the position we want
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A fling the detector recognised has already scrolled a page, so the event is
                // consumed and the nearest-page snap is skipped.
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int scrollX = getScrollX();
                    int featureWidth = v.getMeasuredWidth();

                    // Adding half a page before dividing rounds to the nearest page: with width
                    // 1080, scrollX 1700 gives 2240 / 1080 = 2 and snaps to 2160, while scrollX
                    // 1500 gives 1 and snaps to 1080. The division needs a non-zero measured
                    // width.
                    mActiveFeature = (scrollX + (featureWidth / 2)) / featureWidth;
                    int scrollTo = mActiveFeature * featureWidth;

                    smoothScrollTo(scrollTo, 0);
                    AnalyticsService.sendEvent(analyticsCategory, analyticsAction, AnalyticsService.Gesture.SCROLL, null, mActiveFeature);

                    return true;
                } else {
                    // Returning false lets the scroll view's own touch handling drag the content
                    // for all other actions.
                    return false;
                }
            }
        });

        mGestureDetector = new GestureDetector(getContext(), new SnappingGestureDetector());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With two or more fingers down the scroller neither feeds the gesture detector nor
        // intercepts, leaving multi-touch to child views.
        canScroll = ev.getPointerCount() <= 1;

        if (canScroll && mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }

        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps a reattached view from registering the same listener twice.
        if (mScrollChangedListener != null) {
            getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
            getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tree observer stops moving the dot while detached; onAttachedToWindow adds the
        // listener back.
        if (mScrollChangedListener != null) {
            getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Shows a loading marker over the image until the load ends. On success the marker is removed;
     * on failure it is replaced by a transparent error placeholder whose click removes it and
     * calls this method again with the same arguments, retrying once per tap.
     */
    protected void loadImage(final LayoutInflater inflater, final String img, final ImageView ivProductPicture) {
        LoaderUtil.addLoadingMarkerImage(inflater, ivProductPicture);

        ImageService.load(img,
                ivProductPicture,
                new OnFinishListener () {
                    @Override
                    public void onFinish() {
                        LoaderUtil.removeLoadingMarker(ivProductPicture);
                    }
                },
                new OnFinishListener () {
                    @Override
                    public void onFinish() {
                        LoaderUtil.removeLoadingMarker(ivProductPicture);
                        LoaderUtil.addPlaceholderErrorTransparent(inflater, ivProductPicture, new TrackingOnClickListener() {
                            @Override
                            public void onViewClick(View v) {
                                LoaderUtil.removePlaceholder(ivProductPicture);
                                loadImage(inflater, img, ivProductPicture);
                            }
                        });
                    }
                });
    }

    /******
     * Detects left and right swipes across a view
     */
    class SnappingGestureDetector extends GestureDetector.SimpleOnGestureListener {

        protected MotionEvent mLastOnDownEvent = null;

        /**
         * Returning true lets GestureDetector keep tracking the gesture and later report onFling;
         * the down event is stored as a fallback start point.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            mLastOnDownEvent = e;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // When the detector supplies no start event, the last stored down event stands in
                // for it.
                if (e1 == null) {
                    e1 = mLastOnDownEvent;
                }

                if (e1 == null || e2 == null) {
                    return false;
                }

                // A fling counts only when the finger travelled more than 20 px horizontally at
                // over 200 px/s; moving leftward advances to the next page, clamped to index mSize
                // - 1.
                if (e1.getX() - e2.getX() > 20 && Math.abs(velocityX) > 200) {
                    // right to left
                    int featureWidth = getMeasuredWidth();
                    mActiveFeature = (mActiveFeature < mSize - 1) ? mActiveFeature + 1 : mSize - 1;
                    smoothScrollTo(mActiveFeature * featureWidth, 0);
                    AnalyticsService.sendEvent(analyticsCategory, analyticsAction, AnalyticsService.Gesture.SCROLL, null, mActiveFeature);

                    return true;
                } else if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 200) {
                    // left to right
                    int featureWidth = getMeasuredWidth();
                    // Clamped at the first page, index 0.
                    mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
                    smoothScrollTo(mActiveFeature * featureWidth, 0);
                    AnalyticsService.sendEvent(analyticsCategory, analyticsAction, AnalyticsService.Gesture.SCROLL, null, mActiveFeature);

                    return true;
                }
            } catch (Exception e) {
                // Errors are logged and the method falls through to false, so the release is then
                // handled by the nearest-page snap.
                Logger.e(TAG, "There was an error processing the Fling event:" + e.getMessage());
            }

            return false;
        }
    }
}
