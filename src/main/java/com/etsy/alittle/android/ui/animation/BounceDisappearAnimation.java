/*
 * Runs the same three-stage bounce, but the first or last stage runs from or to zero scale so the
 * view pops in or out. The visible flag gives the view's state before the call: true ends at scale
 * 0, false starts from 0 and ends at full size. Only the drawn scale changes; the view's
 * visibility property is not touched here.
 */
package com.etsy.alittle.android.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class BounceDisappearAnimation {
    private static float MAX_VIEW_SIZE = 1.2f;
    private static float MIN_VIEW_SIZE = 0.8f;

    private static int DURATION_ANIM_DOWN = 75;
    private static int DURATION_ANIM_UP = 150;
    private static int DURATION_ANIM_BACK_NORMAL = 75;

    /**
     * Not static, unlike the plain bounce, so callers need an instance.
     */
    public void startBounceAnimation(final View view, final boolean visible) {
        // With visible true this stage runs from 1 to 0.8; with visible false it runs from 0 to
        // 0.8, so the view seems to grow out of nothing.
        Animation animDown = new ScaleAnimation(
                !visible ?   0     :   1,
                MIN_VIEW_SIZE,
                visible  ?   1     :   0,
                MIN_VIEW_SIZE,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        animDown.setFillAfter(true);
        // Appearing from zero gets half the time: 75 / 2 is 37 ms by integer division, versus 75
        // ms when shrinking from full size.
        animDown.setDuration(
                !visible ?
                        DURATION_ANIM_DOWN / 2
                        :
                        DURATION_ANIM_DOWN);

        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animUp = new ScaleAnimation(
                        MIN_VIEW_SIZE,
                        MAX_VIEW_SIZE,
                        MIN_VIEW_SIZE,
                        MAX_VIEW_SIZE,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);

                animUp.setFillAfter(true);
                animUp.setDuration(DURATION_ANIM_UP);
                animUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // End scale: visible true gives 0 on both axes, and fill-after leaves the
                        // view drawn at nothing; visible false gives 1, leaving it at normal size.
                        Animation animBackNormal = new ScaleAnimation(
                                MAX_VIEW_SIZE,
                                !visible    ?   1   :   0,
                                MAX_VIEW_SIZE,
                                visible     ?   0   :   1,
                                Animation.RELATIVE_TO_SELF,
                                0.5f,
                                Animation.RELATIVE_TO_SELF,
                                0.5f);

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
