/*
 * Keeps one process-wide application instance in a static field, set in onCreate before any
 * service is started, and exposes app state through static accessors that all read from it.
 * Metadata and countries are fetched lazily from StaticInfoService on first request and then
 * cached. Shipping modes, counters and the empty-announcements flag are plain values that callers
 * set. Every static accessor dereferences that instance, so none may be called before onCreate has
 * run.
 */
package com.etsy.alittle.android.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.common.Countries;
import com.etsy.alittle.android.entity.metadata.Metadata;
import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.entity.user.Counters;
import com.etsy.alittle.android.lib.config.InstallInfo;
import com.etsy.alittle.android.lib.logger.AnalyticsTracker;
import com.etsy.alittle.android.lib.util.DisplayUtil;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.AppboyService;
import com.etsy.alittle.android.service.ApplinkService;
import com.etsy.alittle.android.service.ApptimizeService;
import com.etsy.alittle.android.service.BranchService;
import com.etsy.alittle.android.service.FabricService;
import com.etsy.alittle.android.service.FacebookService;
import com.etsy.alittle.android.service.StaticInfoService;
import com.etsy.alittle.android.service.StethoService;

/**
 * Application class holding app-wide state and initializing services.
 */
public class AppInstance extends MultiDexApplication {

    public static final String TAG = AppInstance.class.getSimpleName();

    /**
     * Null until onCreate runs. getContext returns this application object, which lives as long as
     * the process.
     */
    private static AppInstance mInstance;

    public static Context getContext() {
        return mInstance;
    }

    private Metadata mMetadata;
    private Countries mCountries;
    private ShippingFee.ShippingModes mShippingModes;
    /**
     * Starts as an empty Counters so getCounters is non-null until replaced; setCounters may still
     * store null.
     */
    private Counters mCounters = new Counters();
    private boolean mEmptyAnnouncements = false;

    @NonNull
    private final AnalyticsTracker mTracker = new AnalyticsTracker("app");

    public AppInstance() {}

    public static Metadata getMetadata() {
        // Lazy cache: the first call fetches, and later calls reuse the result. If the service
        // returns null, the next call fetches again.
        if (mInstance.mMetadata == null) {
            mInstance.mMetadata = StaticInfoService.getMetadata();
        }
        return mInstance.mMetadata;
    }

    public static Countries getCountries() {
        if (mInstance.mCountries == null) {
            mInstance.mCountries = StaticInfoService.getCountries();
        }
        return mInstance.mCountries;
    }

    /**
     * Unlike metadata, shipping modes are never loaded here, so this returns null until
     * setShippingModes is called.
     */
    public static ShippingFee.ShippingModes getShippingModes() {
        return mInstance.mShippingModes;
    }

    /**
     * Each setter returns the instance so calls can be chained.
     */
    public static AppInstance setShippingModes(ShippingFee.ShippingModes shippingModes) {
        mInstance.mShippingModes = shippingModes;
        return mInstance;
    }

    public static Counters getCounters() {
        return mInstance.mCounters;
    }

    public static AppInstance setCounters(Counters counters) {
        mInstance.mCounters = counters;
        return mInstance;
    }

    public static boolean isEmptyAnnouncements() {
        return mInstance.mEmptyAnnouncements;
    }

    public static AppInstance setEmptyAnnouncements(boolean emptyAnnouncements) {
        mInstance.mEmptyAnnouncements = emptyAnnouncements;
        return mInstance;
    }

    @NonNull
    public static AnalyticsTracker getAnalyticsTracker() {
        return mInstance.mTracker;
    }

    /**
     * Runs each initializer once per process, in this order, from onCreate. BranchService,
     * InstallInfo, DisplayUtil and the app-links receiver take this application as their context.
     */
    private void initServices() {
        ConfigService.preLoad();

        StethoService.init();

        FabricService.init();

        ApptimizeService.init();

        AppboyService.init();

        AnalyticsService.init();

        FacebookService.init();

        AccountService.init();

        BranchService.init(this);

        InstallInfo.createInstance(this);

        DisplayUtil.setDensity(this);

        ApplinkService.registerAppLinksReceiver(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before initServices, so any service that calls AppInstance.getContext during init
        // gets a non-null context.
        mInstance = this;

        initServices();
    }

    @Override
    public void onTerminate() {
        AnalyticsService.sendEvent(AnalyticsService.Category.APP, "app_will_terminate", AnalyticsService.Gesture.NONE);

        super.onTerminate();
    }

    @Override
    public void onLowMemory () {
        AnalyticsService.sendEvent(AnalyticsService.Category.APP, "app_low_memory", AnalyticsService.Gesture.NONE);

        super.onLowMemory();
    }

}
