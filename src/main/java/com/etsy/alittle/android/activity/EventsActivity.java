/*
 * Shows one category's events in an EventsFragment and keeps it told of the user's position.
 * handleDeeplink reads the category id and a showMapFirst flag, and onCreate builds the fragment
 * with them. A GPSTracker runs from onStart to onStop. Each location it reports is stored in
 * mLocation, for getLocation, and is passed to the fragment.
 */
package com.etsy.alittle.android.activity;

import android.location.Location;
import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.event.EventsFragment;
import com.etsy.alittle.android.util.GPSTracker;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * Events of a category, as a list and a map. The user's location, once known, gives the distances.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///events/categories/{id}", "alm://event_category/{id}"})
public class EventsActivity extends TrackingAbstractBaseActivity implements GPSTracker.OnLocationChangedListener {
    private int mCategoryId;
    private boolean mShowMapFirst;
    private EventsFragment mEventsFragment;
    private GPSTracker mGPSTracker;
    // Null until the tracker first reports a position.
    private Location mLocation;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mGPSTracker = new GPSTracker(this, this);
        mEventsFragment = EventsFragment.newInstance(mCategoryId, mShowMapFirst);
        loadContainerFragment(mEventsFragment);
    }

    protected String getScreenName() {
        return "events";
    }

    public void handleDeeplink() {
        try {
            mCategoryId = Integer.valueOf(getIntent().getStringExtra("id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
        // Read even after a malformed id. Boolean.parseBoolean is true only for "true" in any
        // letter case, so a missing extra gives false.
        mShowMapFirst = Boolean.parseBoolean(getIntent().getStringExtra("showMapFirst"));
    }

    public Location getLocation() {
        return mLocation;
    }

    // Asks for the permission when missing; with it but no location, the providers are off.
    protected void onStart() {
        super.onStart();
        if (mGPSTracker.startGps(true, true) == null && GPSTracker.checkLocationPermission()) {
            mGPSTracker.showSettingsAlert();
        }
    }

    protected void onStop() {
        mGPSTracker.stopGPS();
        super.onStop();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result with request code 42 restarts tracking, and only when the permission is
        // now held; a refusal leaves it off.
        if (requestCode == 42 && GPSTracker.checkLocationPermission()) {
            mGPSTracker.startGps();
        }
    }

    public void onLocationChanged(Location location) {
        mLocation = location;
        mEventsFragment.updatePosition(location);
    }

    // On the map page, back returns to the list first.
    public void onBackPressed() {
        // Only when the fragment returns true does the activity handle back as usual; false means
        // the fragment dealt with it.
        if (mEventsFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
