/*
 * Builds a horizontal strip of product pictures that snaps to whole pages, and opens a
 * ZoomedSnappingLayout overlay when a picture is tapped. setProductSlider installs the touch
 * handling, then creates a horizontal LinearLayout wrapper and adds one inflated page per picture.
 * Each page is as wide as the screen and all pages share one capped height. A swipe ends by
 * snapping to the nearest page, and a single-finger tap opens the zoomed overlay at that page's
 * index. smoothScrollBoth moves this strip and another snapping layout to the same page, and
 * reset() removes the pages and indicators so setProductSlider can run again.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ProductSnappingLayout extends AbstractSnappingLayout {
	private static final String TAG = ProductSnappingLayout.class.getSimpleName();

    /**
     * Holds PhotoViews whose zoom level decides whether touches may be intercepted for scrolling.
     * Nothing in this class adds to the list, so it stays empty here unless a subclass fills it.
     */
    protected ArrayList<PhotoView> ivProductPictures = new ArrayList<PhotoView>();

    public ProductSnappingLayout(Context context) {
        super(context);
    }

	public ProductSnappingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductSnappingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Horizontal row holding one page per picture. A new one is created on each setProductSlider
     * call, and reset() empties it.
     */
    private LinearLayout internalWrapper;
	
	/**
	 * The touch listener and gesture detector are set up before any page is added, because each
	 * page's listener forwards events to mGestureDetector. The indicator lookups go through
	 * getParent(), so this view must already sit in a parent that holds curr_indicator and
	 * snapping_indicator. An IllegalStateException during setup is logged, and whatever was built
	 * up to that point stays in place.
	 */
	public void setProductSlider(List<ProductStates.Picture> photos, View zoomedLayout) {
        try {
            setOnTouchListener();

            internalWrapper = new LinearLayout(getContext());
            LayoutParams wrapperParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            internalWrapper.setLayoutParams(wrapperParams);
            internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
            addView(internalWrapper);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (photos != null && !photos.isEmpty()) {
                // Only the first picture's "_750x0_webp" variant decides the height of every page.
                ProductStates.Picture.Info info = photos.get(0).getVariances().get("_750x0_webp");
                // Keeps the picture's aspect ratio at full screen width, multiplying before the
                // integer division. Example: a screen 1080 wide and a 750 by 1000 picture give
                // 1080 * 1000 / 750 = 1440 pixels.
                int heightPixels = getResources().getDisplayMetrics().widthPixels * info.getH()
                        / info.getW();
                // Caps the height at product_snapping_image_height_max, so no page is taller than
                // that dimension.
                heightPixels = heightPixels > mContext
                        .getResources().getDimensionPixelSize(
                                R.dimen.product_snapping_image_height_max) ? mContext
                        .getResources().getDimensionPixelSize(
                                R.dimen.product_snapping_image_height_max) : heightPixels;

                for (int i = 0; i < photos.size(); i++) {
                    addSnappingImage(inflater, zoomedLayout, heightPixels, i, photos, R.layout.snapping_photo);
                }
                // A single picture has nothing to page through, so both indicator views are
                // hidden.
                boolean hideIndicator = photos.size() == 1;
                ((ViewGroup) getParent()).findViewById(R.id.curr_indicator).setVisibility(
                        hideIndicator ? View.GONE : View.VISIBLE);
                ((ViewGroup) getParent()).findViewById(R.id.snapping_indicator).setVisibility(
                        hideIndicator ? View.GONE : View.VISIBLE);

                setCurrentIndicator();
            }
        } catch (IllegalStateException e) {
            Logger.e(TAG, e);
        }
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A second finger means a pinch, so the strip must not take over the gesture for
        // scrolling.
        if (ev.getPointerCount() > 1) {
            canScroll = false;
        } else {
            // Scrolling is allowed only while the active picture is at scale 1.0. With no
            // PhotoViews registered, scrolling is always allowed.
            canScroll = ivProductPictures.size() > 0 ? ivProductPictures.get(mActiveFeature).getScale() == 1.0F ? true
                            : false
                    : true;
        }
        if (canScroll) {
            if (mGestureDetector != null) {
                mGestureDetector.onTouchEvent(ev);
            }
        }

        // The detector sees the event before the superclass decides whether to intercept.
        // Interception then also needs canScroll.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    /**
     * Inflates one page from layout id and loads the picture's "_750x0_webp" URL into its photo
     * view through ImageService.loadNoCache. The page is sized to the screen width by heightPixels
     * and gets a tap-to-zoom listener. Each call adds one indicator item and increments mSize, so
     * mSize counts the pages added.
     */
    private void addSnappingImage(LayoutInflater inflater, View zoomedLayout, int heightPixels, int index, List<ProductStates.Picture> pictures, int id) {

        View layout = inflater.inflate(id, null, false);

        ImageView ivProductPicture = (ImageView) layout.findViewById(R.id.photo);

        final ProductStates.Picture p = pictures.get(index);
        ivProductPicture.setMinimumHeight(heightPixels);
        ivProductPicture.setMaxHeight(heightPixels);
        ivProductPicture.setBackgroundColor(Color.WHITE);
        ImageService.loadNoCache(p.getVariances().get("_750x0_webp").getUrl(), ivProductPicture);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.width = getResources().getDisplayMetrics().widthPixels;
        imageParams.height = heightPixels;
        layout.setLayoutParams(imageParams);
        final int finalIndex = index;
        final List<ProductStates.Picture> finalPictures = pictures;
        layout.setOnTouchListener(new View.OnTouchListener() {
            // True while the current touch can still be a tap. It is set on ACTION_DOWN and
            // cleared as soon as a second pointer appears.
            private boolean isClicking = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isClicking = true;
                }
                if (event.getPointerCount() > 1) {
                    isClicking = false;
                }
                // A tap is an ACTION_UP that arrives while isClicking is still set. Every other
                // event goes to the gesture detector, including the ACTION_DOWN, so swipes and
                // flings still work.
                if (isClicking && event.getAction() == MotionEvent.ACTION_UP) {
                    isClicking = false;
                    if (zoomedLayout != null) {
                        zoomedLayout.setVisibility(VISIBLE);
                        AnalyticsService.sendEvent(AnalyticsService.Category.PRODUCT, "normal_to_full_screen_picture",
                                AnalyticsService.Gesture.TAP, null, mActiveFeature);
                        ZoomedSnappingLayout snappingLayout = (ZoomedSnappingLayout) zoomedLayout.findViewById(R.id.snapping_zoomed_product);
                        // The zoomed slider is reset before it is rebuilt, so repeated taps don't
                        // pile up duplicate pages. It opens on the tapped index and gets this
                        // layout as the parent it keeps in step with.
                        snappingLayout.reset();
                        snappingLayout.setZoomedProductSlider(zoomedLayout, finalPictures, finalIndex, ProductSnappingLayout.this);
                    }
                } else {
                    result = mGestureDetector.onTouchEvent(event);
                }
                return result;
            }
        });
        internalWrapper.addView(layout);
        addIndicatorItem();
        mSize += 1;
    }

    @Override
    protected void setOnTouchListener() {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector.onTouchEvent(event)) {

                    return true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        int scrollX = getScrollX();
                        int featureWidth = v.getMeasuredWidth();
                        // Adding half a page before the integer division rounds to the nearest
                        // page. Example: scrollX 1700 and width 1080 give (1700 + 540) / 1080 = 2,
                        // so the strip scrolls to 2160.
                        mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
                        int scrollTo = mActiveFeature * featureWidth;
                        smoothScrollTo(scrollTo, 0);
                        AnalyticsService.sendEvent(analyticsCategory, analyticsAction,
                                AnalyticsService.Gesture.SCROLL, null, mActiveFeature);
                        return true;
                    }
                }

                return false;
            }
        });

        mGestureDetector = new GestureDetector(getContext(), new SnappingGestureDetector());
    }

    /**
     * This layout animates to the page while the other layout jumps there at once. Both take the
     * screen width as the page width and both get the same mActiveFeature.
     */
    public void smoothScrollBoth(AbstractSnappingLayout parentSnappingLayout, int mActiveFeature) {
        this.mActiveFeature = mActiveFeature;
        smoothScrollTo(getResources().getDisplayMetrics().widthPixels * mActiveFeature, 0);
        parentSnappingLayout.mActiveFeature = mActiveFeature;
        parentSnappingLayout.scrollTo(getResources().getDisplayMetrics().widthPixels * mActiveFeature, 0);
    }

    /**
     * Each page's photo view goes to ImageService.recycle before the pages are removed, since they
     * can't be reached afterwards. The indicator row is found through the parent, so the view must
     * still be attached. removeAllViews also drops the wrapper itself, and both counters go back
     * to zero so the next setProductSlider starts at page 0.
     */
    public void reset() {
        if (internalWrapper != null) {
            for (int i = 0; i < internalWrapper.getChildCount(); i++) {
                ImageService.recycle((ImageView) internalWrapper.getChildAt(i).findViewById(R.id.photo));
            }
            internalWrapper.removeAllViews();
        }
        ivProductPictures.clear();

        LinearLayout indicatorLayout = (LinearLayout) ((ViewGroup) getParent()).findViewById(R.id.snapping_indicator);
        indicatorLayout.removeAllViews();

        removeAllViews();
        mSize = 0;
        mActiveFeature = 0;
    }
}
