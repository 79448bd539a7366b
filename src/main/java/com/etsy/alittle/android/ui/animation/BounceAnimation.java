/*
 * Plays a three-stage scale bounce on a view: it shrinks to 80% over 75 ms, grows to 120% over 150
 * ms, then returns to 100% over 75 ms, about 300 ms in all. Each stage is built and started inside
 * the previous stage's onAnimationEnd, so the stages run strictly in order on the same view.
 */
package com.etsy.alittle.android.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class BounceAnimation {
    private static float MAX_VIEW_SIZE = 1.2f;
    private static float MIN_VIEW_SIZE = 0.8f;

    private static int DURATION_ANIM_DOWN = 75;
    private static int DURATION_ANIM_UP = 150;
    private static int DURATION_ANIM_BACK_NORMAL = 75;

    public static void startBounceAnimation(final View view) {
        // Pivots of 0.5 relative to self scale around the view's centre, so it shrinks and grows
        // in place rather than toward its top-left corner.
        Animation animDown = new ScaleAnimation(1f, MIN_VIEW_SIZE, 1f, MIN_VIEW_SIZE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Fill-after holds the 0.8 scale once this stage ends, so the view does not jump back to
        // full size before the next stage starts from 0.8.
        animDown.setFillAfter(true);
        animDown.setDuration(DURATION_ANIM_DOWN);
        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animUp = new ScaleAnimation(MIN_VIEW_SIZE, MAX_VIEW_SIZE, MIN_VIEW_SIZE, MAX_VIEW_SIZE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animUp.setFillAfter(true);
                animUp.setDuration(DURATION_ANIM_UP);
                animUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Starts at 1.2, where the previous stage was held, and fill-after keeps
                        // the final 1.0 applied.
                        Animation animBackNormal = new ScaleAnimation(MAX_VIEW_SIZE, 1f, MAX_VIEW_SIZE, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animBackNormal.setFillAfter(true);
                        animBackNormal.setDuration(DURATION_ANIM_BACK_NORMAL);

                        view.startAnimation(animBackNormal);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                view.startAnimation(animUp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animDown);
    }
}
