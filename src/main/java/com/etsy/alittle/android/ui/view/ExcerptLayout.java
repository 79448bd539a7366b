/*
 * Shows a text body clipped to a few lines with a toggle label below it, and animates the body
 * between its clipped and full height when either view is tapped. setContent stores the text,
 * clips the body to maxLines (1 unless changed) and, once the body has been laid out, records its
 * real line count in currLines. The toggle is shown only when that count exceeds maxLines and the
 * caller has not hidden it. The shared click listener reads currLines, so before the first layout
 * pass currLines is 0 and taps do nothing. The wait flag blocks further taps while an animation is
 * running.
 */
package com.etsy.alittle.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.AnalyticsService.Category;
import com.etsy.alittle.android.ui.animation.HeightAnimation;
import com.etsy.alittle.android.ui.view.LayoutedTextView.OnLayoutListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class ExcerptLayout extends LinearLayout {

    private static final String TAG = ExcerptLayout.class.getSimpleName();
    /**
     * Raw text kept so the animation start can set it again, converted from HTML when mFromHtml is
     * set.
     */
    private String mContent;
    /**
     * Line count read in the body's layout callback. Both the toggle's visibility and the expanded
     * height depend on it.
     */
    private int currLines;
    /**
     * Also read on every later layout, so a caller's hide request still holds after the content
     * changes.
     */
    private boolean displayReadMoreButton = true;
    private boolean mFromHtml = false;

    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * Collapsed line count. Changing it only affects the body's line limit at the next setContent
     * call, but the click handler uses the new value at once.
     */
    private int maxLines;

    /**
     * Flips only when an animation ends, so during an animation it still holds the state before
     * the tap.
     */
    private boolean isOpened = false;
    /**
     * Set at animation start and cleared at animation end, so a tap in between is ignored.
     */
    private boolean wait = false;
    private LayoutedTextView tvContent;
    private TextView tvExcerpt;
    private Category analyticsCategory;
    private String analyticsAction;
    private TrackingOnClickListener mTrackingOnClickListener;

    /**
     * Both labels are injected by RoboGuice inside init, which skips injection in the layout
     * editor.
     */
    @InjectResource(R.string.excerpt_layout_description)
    private String excerptOpenText;
    @InjectResource(R.string.excerpt_layout_description_close)
    private String excerptCloseText;

    public ExcerptLayout(Context context) {
        super(context);
        init();
    }

    public ExcerptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExcerptLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExcerptLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        tvContent.postInvalidate();
        super.onDetachedFromWindow();
    }

    /**
     * Builds both child views in code. In the layout editor it returns before creating them, so
     * the setters that touch the children cannot be used there.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        // Injection must come before the toggle label is set below, or excerptOpenText would still
        // be null.
        RoboGuice.getInjector(getContext()).injectMembers(this);

        setOrientation(LinearLayout.VERTICAL);

        maxLines = 1;

        tvContent = new LayoutedTextView(getContext());
        tvContent.setId(R.id.excerpt_layout_content);
        tvContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        tvContent.setTypeface(TypefaceUtils.load(AppInstance.getContext()
                .getAssets(),
                getResources().getString(R.string.font_OpenSans_Regular)));
        setTextSize(tvContent, R.dimen.font_normal);
        tvContent.setTextColor(
                ContextCompat.getColor(this.getContext(), R.color.alittle_gray_light));
        // Must run before the two listener assignments below, which would otherwise receive a null
        // listener.
        setOnClickListener();
        CompatUtil.setOnClickListener(tvContent, mTrackingOnClickListener);
        addView(tvContent);

        tvExcerpt = new TextView(getContext());
        tvExcerpt.setId(R.id.excerpt_layout_button);
        tvExcerpt.setTypeface(TypefaceUtils.load(AppInstance.getContext()
                .getAssets(),
                getResources().getString(R.string.font_OpenSans_Regular)));
        tvExcerpt.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tvExcerpt.setPadding(0, getContext().getResources()
                .getDimensionPixelSize(R.dimen.space_normal), 0, 0);
        setTextSize(tvExcerpt, R.dimen.font_normal);
        tvExcerpt.setText(excerptOpenText);
        tvExcerpt.setTextColor(ContextCompat.getColor(this.getContext(), R.color.alittle_blue));
        CompatUtil.setOnClickListener(tvExcerpt, mTrackingOnClickListener);
        addView(tvExcerpt);
    }

    /**
     * Creates the single listener shared by the body and the toggle, so tapping either one toggles
     * the same state.
     */
    private void setOnClickListener() {
        mTrackingOnClickListener = new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                // Records isOpened before it flips, i.e. the state the tap is leaving.
                addEventValueTrackedAttribute(isOpened);
            }
            @Override
            public void onViewClick(View v) {
                if (wait) {
                    return;
                }

                // Only overflowing text animates. With a line height of 40 px, maxLines 1 and
                // currLines 5, the heights are 40 and 200, and opening animates from 40 to 200.
                if (currLines > maxLines) {
                    int smallHeight = tvContent.getLineHeight() * maxLines;
                    int largeHeight = tvContent.getLineHeight() * currLines;

                    if (analyticsCategory != null && analyticsAction != null) {
                        AnalyticsService.sendEvent(analyticsCategory, analyticsAction,
                                AnalyticsService.Gesture.TAP, null, isOpened);
                    } else {
                        Logger.w(TAG, "No event sent for excerpt text");
                    }

                    HeightAnimation anim;
                    // The direction is chosen from the current state: closed animates small to
                    // large, open animates large to small.
                    if (isOpened) {
                        anim = new HeightAnimation(tvContent, largeHeight, smallHeight);
                    } else {
                        anim = new HeightAnimation(tvContent, smallHeight, largeHeight);
                    }

                    anim.setDuration(500);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Restores the full text and raises the line limit so every line
                            // exists while the height changes. The limit is not lowered again
                            // after collapsing, so only the animated height differs between the
                            // two states.
                            tvContent.setText(mFromHtml ? Html.fromHtml(mContent) : mContent);
                            tvContent.setMaxLines(currLines);
                            wait = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The state and label change only after the animation finishes, and
                            // wait is released at the same time.
                            isOpened = !isOpened;
                            tvExcerpt.setText(isOpened ? excerptCloseText : excerptOpenText);
                            wait = false;
                        }
                    });
                    tvContent.startAnimation(anim);
                }
            }
        };
    }

    /**
     * Hides the toggle now and also stores the flag so that later layout callbacks do not show it
     * again.
     */
    public void displayReadMoreButton(boolean displayed) {
        displayReadMoreButton = displayed;
        tvExcerpt.setVisibility(displayed ? VISIBLE : GONE);
    }

    public void setAnalytics(Category category, String action) {
        analyticsCategory = category;
        analyticsAction = action;
    }

    public void setContent(String content) {
        setContent(content, false);
    }

    /**
     * If the body is open, it performs a click on the body so its listener runs while isOpened is
     * still true. A null content hides the whole layout and installs no layout listener.
     */
    public void setContent(String content, boolean fromHtml) {
        mFromHtml = fromHtml;
        mContent = content;
        tvContent.setText(fromHtml && content != null ? Html.fromHtml(content) : content);
        if (isOpened) {
            tvContent.performClick();
        }
        if (content == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // Clips the new text to the collapsed line count before measuring, so each new content
            // starts collapsed.
            tvContent.setMaxLines(maxLines);
            tvContent.setOnLayoutListener(new OnLayoutListener() {

                @Override
                public void onLayouted(TextView view) {
                    // Runs after the body lays out the new text. The count feeds both the toggle
                    // decision and later taps.
                    currLines = view.getLineCount();
                    final boolean shouldDisplayExcerpt = displayReadMoreButton && currLines > maxLines;
                    // The visibility change waits for the toggle's next global layout instead of
                    // running inside the body's layout callback.
                    CompatUtil.addOnGlobalLayoutListener(tvExcerpt, new OnFinishListener() {
                        @Override
                        public void onFinish() {
                            tvExcerpt.setVisibility(shouldDisplayExcerpt ? VISIBLE : GONE);
                        }
                    });
                }
            });
        }
    }

    public void setTextColor(int colorRes) {
        tvContent.setTextColor(colorRes);
    }

    /**
     * Converts the dimension resource to pixels and applies it with the PX unit, so the size is
     * not scaled a second time.
     */
    public void setTextSize(int dimenRes) {
        setTextSize(tvContent, dimenRes);
        setTextSize(tvExcerpt, dimenRes);
    }

    private void setTextSize(TextView textView, int dimenRes) {
        textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(dimenRes));
    }
    
    /**
     * Restyles only the body, with a vertical center, primary color and a bold font. The toggle
     * keeps its own style.
     */
    public void setContentAsTitle() {
        setGravity(Gravity.CENTER_VERTICAL);
        tvContent.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_normal));
        tvContent.setTypeface(TypefaceUtils.load(getContext().getAssets(), getResources().getString(R.string.font_DinBold)));
    }

    /**
     * Gives the supplied listener to both child views through the same helper init uses, in place
     * of the built-in expand and collapse listener.
     */
    public void setOnClickAction(TrackingOnClickListener onClickAction) {
        CompatUtil.setOnClickListener(tvContent, onClickAction);
        CompatUtil.setOnClickListener(tvExcerpt, onClickAction);
    }
}
