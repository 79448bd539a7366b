/*
 * Full-screen counterpart of ProductSnappingLayout that builds one zoomable PhotoView page per
 * picture and opens on the picture that was tapped. It keeps a parent ProductSnappingLayout on the
 * same page as it moves. Swipes snap to the nearest page and flings step one page left or right,
 * and both paths share the new index with the parent through smoothScrollBoth. Each PhotoView is
 * added to ivProductPictures, so the inherited interception check blocks paging while a picture is
 * zoomed in. Tapping outside a picture's drawn area hides the whole zoomed overlay.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomedSnappingLayout extends ProductSnappingLayout {
	private static final String TAG = ZoomedSnappingLayout.class.getSimpleName();
	
	/**
	 * The strip that opened this view, kept on the same page at every page change.
	 */
	private ProductSnappingLayout mParentSnappingLayout;
    /**
     * Overlay container that is hidden when the user taps outside a picture.
     */
    private View mZoomedLayout;

	public ZoomedSnappingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZoomedSnappingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomedSnappingLayout(Context context) {
		super(context);
	}

    /**
     * A separate field from the wrapper in ProductSnappingLayout; this one holds the zoomed pages.
     */
    private LinearLayout internalWrapper;
	
	/**
	 * Adds a new wrapper and pages on top of whatever is already present, which is why
	 * ProductSnappingLayout calls reset() first. The parent must hold curr_indicator and
	 * snapping_indicator.
	 */
	public void setZoomedProductSlider(final View zoomedLayout, List<ProductStates.Picture> photos, final int index, final ProductSnappingLayout parentSnappingLayout) {
		mParentSnappingLayout = parentSnappingLayout;
        mZoomedLayout = zoomedLayout;
		
		setOnTouchListener();

        internalWrapper = new LinearLayout(getContext());
        LayoutParams wrapperParams =  new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        internalWrapper.setLayoutParams(wrapperParams);
        internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
        addView(internalWrapper);

		LayoutInflater inflater = LayoutInflater.from(getContext());

		for(int i = 0; i < photos.size(); i++) {
			addZoomedSnappingImage(inflater, i, photos, R.layout.snapping_zoomed_photo);
		}

        setCurrentIndicator();

		// The jump to the tapped index waits for the global layout callback, so it happens after
		// the pages are laid out. Example: index 2 on a screen 1080 pixels wide scrolls to 2160.
		CompatUtil.addOnGlobalLayoutListener(ZoomedSnappingLayout.this, new OnFinishListener() {
            @Override
            public void onFinish() {
                mActiveFeature = index;
                scrollTo(mActiveFeature * getResources().getDisplayMetrics().widthPixels, 0);
            }
        });
		
		boolean hideIndicator = photos.size() == 1;
		((ViewGroup)getParent()).findViewById(R.id.curr_indicator).setVisibility(hideIndicator ? View.GONE : View.VISIBLE);
		((ViewGroup)getParent()).findViewById(R.id.snapping_indicator).setVisibility(hideIndicator ? View.GONE : View.VISIBLE);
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
                        // Uses the same nearest-page rounding as the strip. Here smoothScrollBoth
                        // runs on the parent with this layout as its argument, so the parent
                        // animates and this layout jumps.
                        mActiveFeature = ((scrollX+(featureWidth/2))/featureWidth);
                        if (mParentSnappingLayout != null) {
                            mParentSnappingLayout.smoothScrollBoth(ZoomedSnappingLayout.this, mActiveFeature);
                        }

                        return true;
                    }
                }

                return false;
			}
		});
		
		mGestureDetector = new GestureDetector(getContext(), new SnappingGestureDetector());
	}
	
	private void addZoomedSnappingImage(LayoutInflater inflater, int index, List<ProductStates.Picture> pictures, int id) {

        View layout = inflater.inflate(id, null, false);

        PhotoView ivProductPicture = (PhotoView) layout.findViewById(R.id.photo);

		final ProductStates.Picture p = pictures.get(index);
        // Stops zooming out below the fitted size, so scale 1.0 is the resting state that the
        // interception check treats as scrollable.
        ivProductPicture.setMinimumScale(1.0f);
        ivProductPicture.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // A tap inside the picture's displayed rectangle does nothing. Only taps on the
                // empty area around it close the overlay.
                boolean cancel = !((PhotoView) view).getDisplayRect().contains(x, y);
                if (cancel && mZoomedLayout != null) {
                    mZoomedLayout.setVisibility(GONE);
                }
            }
        });
        // Registering the view lets onInterceptTouchEvent read its zoom scale by page index, and
        // the list keeps the same order as the pages.
        ivProductPictures.add(ivProductPicture);
		loadImage(inflater, p.getVariances().get("_750x0_webp").getUrl(), ivProductPicture);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.width = getResources().getDisplayMetrics().widthPixels;
        // Unlike the non-zoomed page, no height is set here, so the page keeps MATCH_PARENT
        // height.
        layout.setLayoutParams(imageParams);
		internalWrapper.addView(layout);
		addIndicatorItem();
		mSize += 1;
	}
	
	/**
	 * This inner class shadows any detector class of the same name in the superclasses, so the
	 * detector built in this class's setOnTouchListener uses this fling logic.
	 */
	class SnappingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		protected MotionEvent mLastOnDownEvent = null;

	    @Override
	    public boolean onDown (MotionEvent e){
	        // Kept because onFling can get a null first event, and this latest down event then
	        // takes its place.
	        mLastOnDownEvent = e;
	        // Returning true claims the gesture so that the later fling callback is delivered.
	        return true;
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	boolean result = false;
	    	try {
                if (e1 == null) {
                    e1 = mLastOnDownEvent;
                }
                if (e1 == null || e2 == null) {
                    result = false;
                } else {
                    // A fling counts only when the finger moved more than 20 pixels and the
                    // horizontal speed is over 200 pixels per second. Moving left goes forward one
                    // page, up to mSize - 1; example: with 3 pages, a fling on page 2 stays on 2.
                    if (e1.getX() - e2.getX() > 20.0f && Math.abs(velocityX) > 200.0f) {
                        mActiveFeature = (mActiveFeature < (mSize - 1)) ? (mActiveFeature + 1) : (mSize - 1);
                        // Called on this layout, so this layout animates and the parent jumps to
                        // the page.
                        smoothScrollBoth(mParentSnappingLayout, mActiveFeature);
                        AnalyticsService.sendEvent(analyticsCategory, analyticsAction,
                                AnalyticsService.Gesture.SCROLL, null, mActiveFeature);
                        result = true;
                    } else if (e2.getX() - e1.getX() > 20.0f && Math.abs(velocityX) > 200.0f) {
                        // Moving right goes back one page and stops at 0.
                        mActiveFeature = mActiveFeature > 0 ? (mActiveFeature - 1) : 0;
                        smoothScrollBoth(mParentSnappingLayout, mActiveFeature);
                        AnalyticsService.sendEvent(analyticsCategory, analyticsAction,
                                AnalyticsService.Gesture.SCROLL, null, mActiveFeature);
                        result = true;
                    }
                }
	    	} catch (Exception e) {
                // Any exception while handling the fling is logged by its message, and the fling
                // is reported as not handled.
                Logger.e(TAG, "There was an error processing the Fling event:" + e.getMessage());
	    	}
	        return result;
	    }
	}
}
