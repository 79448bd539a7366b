/*
 * FrameLayout that shows a falling-snow overlay, but only when the
 * "ChristmasMode"/"homeSnowOverlay" feature is enabled and the device runs KitKat or later. In
 * that case it inflates a snow frame and prepares a particle system over it. startOnce() then
 * starts the emitter on the main thread, and once a start has succeeded, later calls do nothing.
 * With the feature off, the layout stays an empty frame and startOnce has no effect.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;
import com.plattysoft.leonids.ParticleSystem;

public class SnowLayout extends FrameLayout {

    private static final String TAG = SnowLayout.class.getSimpleName();
    private ParticleSystem mParticleSystem;
    private View            mEmitterView;

    private boolean mFeatureEnabled;
    private boolean mHasStartedOnce = false;
    private Handler mHandler;

    public SnowLayout(Context context) {
        super(context);
        init();
    }

    public SnowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SnowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Layout editor previews skip all setup, so the view shows there as an empty frame.
        if (isInEditMode()) {
            return;
        }

        mFeatureEnabled = ConfigService.isFeatureEnabled("ChristmasMode", "homeSnowOverlay")
                && CompatUtil.IS_AT_LEAST_KITKAT;

        if (mFeatureEnabled) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.snow, this, true);

            ViewGroup snowView = (ViewGroup) findViewById(R.id.snow_frame);

            mEmitterView = findViewById(R.id.snow_emitter);

            // Up to 50 circle particles live 5000 ms each. An acceleration at 90 degrees and a
            // horizontal speed range of zero make them fall straight down at 0.02 to 0.07 per ms.
            // They are scaled between 0.6 and 1.1 and fade out over 1000 ms.
            mParticleSystem = new ParticleSystem(snowView, 50, ContextCompat.getDrawable(getContext(), R.drawable.circle), 5000)
                    .setAcceleration(0.00004f, 90)
                    .setSpeedByComponentsRange(0f, 0f, 0.02f, 0.07f)
                    .setScaleRange(0.6f, 1.1f)
                    .setFadeOut(1000, new AccelerateInterpolator());

            // Emission is posted to the main looper, so it runs on the UI thread whatever thread
            // calls startOnce.
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void startOnce() {
        if (mFeatureEnabled && !mHasStartedOnce && mParticleSystem != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Emits 6 particles per second from the bottom edge of the emitter view
                        // for 30000 ms. The flag is set only after this succeeds, so a failed
                        // attempt is logged and a later startOnce can try again.
                        mParticleSystem.emitWithGravity(mEmitterView, Gravity.BOTTOM, 6, 30000);
                        mHasStartedOnce = true;
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                }
            });
        }
    }
}
