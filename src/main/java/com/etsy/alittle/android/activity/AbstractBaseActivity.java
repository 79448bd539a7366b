/*
 * Common base for the app's screens: it sets up fonts, toolbar, title and theme, and ties each
 * lifecycle step to analytics, crash reporting and a process-wide count of live activities.
 * onStart and onStop raise and lower that count, with a static flag so a configuration change is
 * not counted as leaving. The first start after the count reaches zero reports the app coming to
 * the foreground. Subclasses supply handleDeeplink, which runs first in onCreate, and
 * getScreenName, which is sent on every onStart.
 */
package com.etsy.alittle.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.fragment.connection.ConnectionDialogFragment;
import com.etsy.alittle.android.lib.logger.EtsyLogger;
import com.etsy.alittle.android.lib.logger.LiveActivityCounter;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.AppboyService;
import com.etsy.alittle.android.service.CrashlyticsService;
import com.etsy.alittle.android.service.FacebookService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.RequestService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class AbstractBaseActivity extends RoboActionBarActivity {
    private static final String TAG = AbstractBaseActivity.class.getSimpleName();
    /**
     * The login prompt that checkAskLoginDialog shows and reloadAfterLoginOrLogout dismisses.
     */
    @Inject
    private ConnectionDialogFragment mConnectionDialog;
    /**
     * Installed as the support action bar in onCreate when present, and styled by
     * setActivitySubtitle.
     */
    @InjectView(R.id.toolbar)
    private Toolbar toolbar;
    /**
     * Sent as the position parameter when a back press on a task root opens the home screen.
     */
    protected int homeDrawerBasePosition = 0;
    /**
     * True when the next onStart follows a restart or a recreation from saved state rather than a
     * fresh launch. It starts true, is set in onCreate and onRestart, and is cleared at the end of
     * onStart.
     */
    private boolean mIsRestarted = true;
    /**
     * Set in onStop when the activity is stopped for a configuration change, and cleared by the
     * next onStart, so the recreated instance is not counted a second time.
     */
    private static boolean sIsChangingConfigurations = false;
    /**
     * -1 means no custom theme; setCustomTheme stores a style id here and onCreate applies it
     * again.
     */
    protected int mTheme = -1;
    /**
     * Login state seen at the last check; checkWasLogged compares against it to detect a login or
     * logout that happened while the screen was away.
     */
    protected boolean wasLogged = false;

    protected abstract String getScreenName();

    public abstract void handleDeeplink();

    public Toolbar getToolbar() {
        return this.toolbar;
    }

    public void setWasLogged(boolean wasLogged) {
        this.wasLogged = wasLogged;
    }

    public void setHomeDrawerBasePosition(int homeDrawerBasePosition) {
        this.homeDrawerBasePosition = homeDrawerBasePosition;
    }

    /**
     * Wrapping the base context with Calligraphy lets the font settings made in onCreate apply to
     * views this activity inflates.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Called before super.onCreate, so an implementation can use the intent but nothing this
        // method sets up afterwards, such as the toolbar.
        handleDeeplink();
        super.onCreate(savedInstanceState);
        // A fresh launch has no saved state, so this becomes false and onStart treats the start as
        // a launch; a recreation with a bundle keeps it true.
        this.mIsRestarted = savedInstanceState != null;
        AnalyticsService.getTracker(AnalyticsService.TrackerName.APP_TRACKER);
        AnalyticsService.blockActionsToCrawlerIndexing(this);
        if (AccountService.userIsLogged()) {
            this.wasLogged = true;
        }
        // Set again on each onCreate, with OpenSans Regular as the default font and fontPath as
        // the attribute views use to override it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath(getResources().getString(R.string.font_OpenSans_Regular)).setFontAttrId(R.attr.fontPath).build());
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }
        if (this.mTheme != -1) {
            setTheme(this.mTheme);
        }
        // Routes the label through setActivityTitle, so the app name gets its coloured form and
        // any other title gets the title font.
        if (getTitle().length() > 0) {
            setActivityTitle(getTitle().toString());
        }
    }

    protected void onResume() {
        super.onResume();
        // Reports the visible screen's class name to crash reporting, then rechecks login state.
        CrashlyticsService.sendActivity(getClass().getSimpleName());
        checkWasLogged();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Marks the next back press as coming from the toolbar's up button, so
                // onBackPressed logs from_top.
                this.backFromTop = true;
                onBackPressed();
                break;
            default:
                isSelected = super.onOptionsItemSelected(item);
                break;
        }
        return isSelected;
    }

    protected void onDestroy() {
        // Cancels outstanding requests under this class's simple name before the activity goes
        // away.
        RequestService.cancelRequests(getClass().getSimpleName());
        super.onDestroy();
    }

    protected void onStart() {
        super.onStart();
        // A count at zero means no activity was live, so this start brings the app to the
        // foreground. Example: on a cold start, onCreate set mIsRestarted false, so onForeground
        // gets false, the count goes to one, and the user id, launch event and config init follow.
        // A return from background goes through onRestart, so onForeground gets true and no launch
        // event is sent.
        if (LiveActivityCounter.isDead()) {
            EtsyLogger.onForeground(this.mIsRestarted);
            LiveActivityCounter.activityLives();
            if (!this.mIsRestarted) {
                AnalyticsService.setUserId();
                AnalyticsService.sendEvent(AnalyticsService.Category.APP, "app_finished_launching", AnalyticsService.Gesture.NONE);
                ConfigService.init(null);
            }
        } else if (!sIsChangingConfigurations) {
            LiveActivityCounter.activityLives();
        }
        // Both flags are reset here, so only the first start after a configuration change or a
        // restart sees them set.
        sIsChangingConfigurations = false;
        this.mIsRestarted = false;
        AnalyticsService.reportActivityStart(this);
        // getScreenName is sent on every start, so returning to this screen reports it again.
        AnalyticsService.sendScreen(this, getScreenName());
        AppboyService.onStart(this);
        if (AppboyService.pushWasReceived()) {
            AnalyticsService.sendEvent(AnalyticsService.Category.APP, "push_notification_opened_appboy", AnalyticsService.Gesture.NONE);
        }
    }

    protected void onStop() {
        // A configuration change does not lower the count, so rotation is not reported as going to
        // the background. The logger hears of backgrounding only when the count reaches zero.
        if (!isChangingConfigurations()) {
            LiveActivityCounter.activityDies();
            if (LiveActivityCounter.isDead()) {
                EtsyLogger.onBackground();
            }
        } else {
            sIsChangingConfigurations = true;
        }
        AnalyticsService.reportActivityStop(this);
        AppboyService.onStop(this);
        super.onStop();
    }

    protected void onRestart() {
        super.onRestart();
        this.mIsRestarted = true;
    }

    /**
     * Stores the new intent so later getIntent calls see it; handleDeeplink is not run again here.
     */
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Default response to a link that cannot be used: the screen closes.
     */
    public void handleMalformedDeeplink() {
        finish();
    }

    /**
     * True only from an up-button tap until the onBackPressed that follows, which reads and clears
     * it.
     */
    private boolean backFromTop = false;

    public void onBackPressed() {
        AnalyticsService.sendEvent(AnalyticsService.Category.UX, "back", AnalyticsService.Gesture.TAP, this.backFromTop ? "from_top" : "from_bottom");
        this.backFromTop = false;
        // On the last activity of a task other than home, back would leave the app, so home is
        // opened first with the saved drawer position.
        if (!(this instanceof HomeActivity) && isTaskRoot()) {
            Navigator.navigate(this, "alm://home", new Navigator.Param("position", Integer.valueOf(this.homeDrawerBasePosition)));
        }
        secureOnSuperBackPressed();
    }

    /**
     * Lets callers skip the analytics and home navigation of onBackPressed and run only the
     * guarded default back.
     */
    public void onSuperBackPressed() {
        secureOnSuperBackPressed();
    }

    private void secureOnSuperBackPressed() {
        // Skipped when the activity is already finishing or destroyed. An IllegalStateException
        // from default back handling, such as FragmentManager throws once state is saved, is
        // logged instead of crashing.
        if (!isFinishing() && CompatUtil.isNotDestroyed(this)) {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                Logger.e(TAG, e);
            }
        }
    }

    /**
     * Replaces whatever occupies content_frame. commitAllowingStateLoss lets this run after state
     * is saved, but the change is then not kept if the activity is recreated.
     */
    protected void loadContainerFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * When the user is logged in, runs the callback at once and returns true; a null callback is
     * just skipped. Otherwise it shows the login dialog with the callback and returns false.
     */
    public boolean checkAskLoginDialog(OnFinishListener callback) {
        if (AccountService.userIsLogged()) {
            if (callback != null) {
                callback.onFinish();
            }
            return true;
        }
        this.mConnectionDialog.show(callback, getSupportFragmentManager(), ConnectionDialogFragment.TAG);
        return false;
    }

    /**
     * Here only the login dialog closes, and only while the activity is alive and the dialog
     * visible; this implementation ignores the callback.
     */
    public void reloadAfterLoginOrLogout(OnFinishListener callback) {
        if (CompatUtil.isNotDestroyed(this) && this.mConnectionDialog.isVisible()) {
            this.mConnectionDialog.dismissAllowingStateLoss();
        }
    }

    public void setActivityTitle(String title) {
        if (title != null) {
            SpannableString actionBarTitle;
            // A title that starts with the default app name is replaced as a whole by the coloured
            // app name, so any text after that prefix is not shown.
            if (title.startsWith(getString(R.string.app_name_default))) {
                actionBarTitle = StringUtil.getColoredAppName(this);
            } else {
                actionBarTitle = new SpannableString(title);
                StringUtil.setTitleFont(this, actionBarTitle, title.length());
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(actionBarTitle);
            }
        }
    }

    public void setActivitySubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
        // Text style and main colour are set on the toolbar directly on every call.
        getToolbar().setSubtitleTextAppearance(this, R.style.TextAppearance_DinBold);
        getToolbar().setSubtitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorMain));
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to FacebookService first. Results for request codes 1000 to 1003 are
        // also passed to each added, non-null fragment.
        FacebookService.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 || requestCode == 1001 || requestCode == 1002 || requestCode == 1003) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.isAdded()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    // Tapping outside a focused text field clears its focus and hides the keyboard
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Acts only on the initial press (action 0, ACTION_DOWN) and compares raw screen
        // coordinates with the field's on-screen rectangle. The event is passed on afterwards in
        // every case, so the tap still reaches its target.
        if (event.getAction() == 0) {
            View focusedView = getCurrentFocus();
            if (focusedView instanceof EditText) {
                Rect r = new Rect();
                focusedView.getGlobalVisibleRect(r);
                if (!r.contains((int) event.getRawX(), (int) event.getRawY())) {
                    focusedView.clearFocus();
                    ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // Older platforms lack Activity.getReferrer(), so read the referrer extras directly
    public Uri getReferrer() {
        try {
            // On API 22 and up the platform method is used; an exception there returns null rather
            // than falling back to the extras.
            if (CompatUtil.IS_AT_LEAST_LOLLIPOP_MR1) {
                return super.getReferrer();
            }
        } catch (Exception e) {
            return null;
        }
        return getReferrerCompatible();
    }

    /**
     * The REFERRER extra Uri wins; otherwise the REFERRER_NAME string is parsed. The result is
     * null when neither extra is present.
     */
    private Uri getReferrerCompatible() {
        Intent intent = getIntent();
        Uri referrer = (Uri) intent.getParcelableExtra("android.intent.extra.REFERRER");
        if (referrer != null) {
            return referrer;
        }
        String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
        if (referrerName != null) {
            try {
                referrer = Uri.parse(referrerName);
            } catch (ParseException e) {
            }
        }
        return referrer;
    }

    /**
     * Example: wasLogged is false and the user has since logged in, so userLogged is true.
     * reloadAfterLoginOrLogout runs once, and wasLogged becomes true so the next resume does
     * nothing.
     */
    protected void checkWasLogged() {
        boolean userLogged = AccountService.userIsLogged();
        if (this.wasLogged != userLogged) {
            reloadAfterLoginOrLogout(null);
        }
        this.wasLogged = userLogged;
    }

    /**
     * Maps one of four brand colours to its theme and a darker status bar, keeping the style in
     * mTheme so onCreate can apply it again; -1 leaves the theme alone.
     */
    protected void setCustomTheme(int color) {
        if (color != -1) {
            if (color == ContextCompat.getColor(this, R.color.alittle_pink)) {
                this.mTheme = R.style.AppTheme_Pink;
                CompatUtil.setStatusBarColor(this, R.color.alittle_pink_dark);
            } else if (color == ContextCompat.getColor(this, R.color.alittle_blue)) {
                this.mTheme = R.style.AppTheme_Blue;
                CompatUtil.setStatusBarColor(this, R.color.alittle_blue_dark);
            } else if (color == ContextCompat.getColor(this, R.color.alittle_orange)) {
                this.mTheme = R.style.AppTheme_Orange;
                CompatUtil.setStatusBarColor(this, R.color.alittle_orange_dark);
            } else if (color == ContextCompat.getColor(this, R.color.alittle_red)) {
                this.mTheme = R.style.AppTheme_Red;
                CompatUtil.setStatusBarColor(this, R.color.alittle_red_dark);
            }
            setTheme(this.mTheme);
        }
    }
}
