/*
 * Asks a logged-in user to rate the app with a star bar, then routes them by score. The static
 * showRatingDialogContains entry decides whether to show it at all. The condition's event name
 * must be in the "RateApp/conditions" config list, a user must be logged in, and a stored marker
 * must differ from a fixed value, which is then written. Submitting a rating above the "minRating"
 * config opens StoreRatingDialog as a child, and any other rating opens AppUpgradeDialog. The
 * finish listener is handed down to that child.
 */
package com.etsy.alittle.android.fragment.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.animation.BounceAnimation;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.RatingBarUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class AppRatingDialog extends AbstractRatingFragment {

    /**
     * Each condition carries the event name that is matched against the configured list. The enum
     * constant's own name plays no part in the match.
     */
    public enum RateAppCondition {
        NONE(""),
        CONTINUE_SHOPPING("afterPurchase_onContinueShoppingButtonClick"),
        VIEW_APPEAR("afterPurchase_onConfirmationViewLaunch"),
        DISPLAY_PURCHASES("afterPurchase_onDisplayPurchasesButtonClick");

        private String name;

        private RateAppCondition(String name) {
            this.name = name;
        }
    }

    public static final String TAG = AppRatingDialog.class.getSimpleName();

    @InjectView(R.id.app_rating_bar)
    private RatingBar mAppRating;
    @InjectView(R.id.app_rating_button)
    private TextView mAppRatingBtn;

    /**
     * Both configs are looked up once, when the class is initialized, and reused for every dialog
     * and every static call.
     */
    private static Config mRateAppConditionsConfig = ConfigService.getConfigByKeys("RateApp", "conditions");
    private static Config mRateAppMinRatingConfig = ConfigService.getConfigByKeys("RateApp", "minRating");

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_app_rating;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RatingBarUtil.setRatingBarColors(getContext(), mAppRating);

        // Submit button color
        updateSubmitButton();
        // Set a listener for rating changes
        mAppRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Re-evaluated on each change, so the button turns active as soon as a star is
                // set.
                updateSubmitButton();
            }
        });
    }

    /**
     * Logs the rating truncated to an int, for example 3.5 becomes 3, then opens the next dialog
     * inside this one.
     */
    private void validate() {

        AnalyticsService.sendEvent(AnalyticsService.Category.RATING, "user_sent_feedback_form",
                AnalyticsService.Gesture.NONE, null, (int) mAppRating.getRating());

        // The comparison is strict. With minRating 3, a rating of 3.0 goes to the feedback form,
        // while 3.5 or 4 goes to the store dialog.
        if (mAppRating.getRating() > mRateAppMinRatingConfig.getIntValue()) {
            // rating above the configured minimum -> open the play store
            new StoreRatingDialog().show(onDialogFinishedListener, getChildFragmentManager(), StoreRatingDialog.TAG + "." + TAG);
        } else {
            // otherwise -> open the feedback form
            new AppUpgradeDialog().show(onDialogFinishedListener, getChildFragmentManager(), AppUpgradeDialog.TAG + "." + TAG);
        }
    }

    /**
     * With no rating, the button gets the light main color tint and a click only bounces the
     * rating bar. Once rated, the tint is cleared and a click runs validate. Each call replaces
     * the click listener, so only the current state's action fires.
     */
    private void updateSubmitButton() {
        if (!canRate()) {
            mAppRatingBtn.getBackground().setColorFilter(ContextCompat.getColor(AppInstance.getContext(), R.color.colorMainLight), PorterDuff.Mode.SRC_IN);
            mAppRatingBtn.setClickable(false);
            CompatUtil.setOnClickListener(mAppRatingBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    BounceAnimation.startBounceAnimation(mAppRating);
                }
            }, false);
        } else {
            mAppRatingBtn.getBackground().clearColorFilter();
            mAppRatingBtn.setClickable(true);
            CompatUtil.setOnClickListener(mAppRatingBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    validate();
                }
            });
        }
    }

    private boolean canRate() {
        // Zero stars counts as not rated, and any partial star enables submitting.
        return (mAppRating.getRating() > 0);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Logged only on cancellation, such as back or an outside touch. Dismissals made by code
        // do not pass through here.
        AnalyticsService.sendEvent(AnalyticsService.Category.RATING, "cancelled_feedback_form", AnalyticsService.Gesture.NONE);

        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Both the super call and the finish callback run only while the fragment is still
        // attached to its host.
        if(isAdded()) {
            super.onDismiss(dialog);

            if (onDialogFinishedListener != null) onDialogFinishedListener.onFinish();
        }
    }

    /**
     * Matches the condition's event name against the configured string list.
     */
    private static boolean apptimizeRateConditionsContains(RateAppCondition rateAppCondition) {
        return mRateAppConditionsConfig.getStringList().contains(rateAppCondition.name);
    }

    /**
     * Returns true when the stored int differs from the fixed value, and writes that value so
     * later calls return false. A missing key reads as 0 and so counts as a first time.
     */
    private static boolean firstTimeForThisVersion() {
        String appVersionKey = "app_version_number";
        boolean firstTime = false;
        SharedPreferences prefs = AppInstance.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        int registeredVersion = prefs.getInt(appVersionKey, 0);
        if ( registeredVersion != 4060299) {
            firstTime = true;
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next call already sees the new value.
            prefs.edit().putInt(appVersionKey, 4060299).apply();
        }
        return firstTime;
    }

    /**
     * method we can call on different events that inserts our Rate This App dialog.
     */
    public static void showRatingDialogContains(RateAppCondition rateAppCondition, FragmentManager fragmentManager, String tag) {
        // Passes a null listener, so nothing is notified whether or not the dialog is shown.
        showRatingDialogContains(rateAppCondition, null, fragmentManager, tag);
    }

    public static void showRatingDialogContains(RateAppCondition rateAppCondition,
                                                OnFinishListener onDialogFinishedListener, FragmentManager fragmentManager, String tag) {
        // firstTimeForThisVersion writes the marker, and the && short-circuit means that write
        // happens only when the condition is configured and a user is logged in.
        if (apptimizeRateConditionsContains(rateAppCondition)
                && AccountService.userIsLogged() && firstTimeForThisVersion()) {
            new AppRatingDialog().show(onDialogFinishedListener, fragmentManager, tag);
        } else if (onDialogFinishedListener != null) {
            onDialogFinishedListener.onFinish();
        }
    }
}
