package com.etsy.alittle.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.etsy.alittle.android.lib.logger.ITrackingView;
import com.etsy.alittle.android.lib.logger.ViewAnalyticsTracker;
import com.etsy.alittle.android.listener.OnFinishListener;

/**
 * Base activity tracked as a view named by its screen name; its intent extras are the tracking
 * parameters. Its fragments name it as their tracking parent.
 */
public abstract class TrackingAbstractBaseActivity extends AbstractBaseActivity implements ITrackingView {
    private ViewAnalyticsTracker mAnalyticsContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsContext = ViewAnalyticsTracker.from(this, true, getIntent().getExtras());
        mAnalyticsContext.onViewCreate(this);
    }

    /**
     * What waited for the login runs once the gate has signed the user in.
     */
    @Override
    public void reloadAfterLoginOrLogout(OnFinishListener callback) {
        super.reloadAfterLoginOrLogout(callback);
        if (callback != null) {
            callback.onFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAnalyticsContext.onViewResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAnalyticsContext.onViewPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAnalyticsContext.onViewStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAnalyticsContext.onViewDestroy();
    }

    @NonNull
    @Override
    public final String getDefaultName() {
        return getClass().getSimpleName();
    }

    @NonNull
    @Override
    public String getTrackingName() {
        return getScreenName();
    }

    @Override
    public ITrackingView getTrackingParent() {
        return null;
    }

    @Override
    public ViewAnalyticsTracker getAnalyticsContext() {
        return mAnalyticsContext;
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }
}
