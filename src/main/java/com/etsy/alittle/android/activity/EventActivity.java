/*
 * Shows one event, named by the link's numeric "id", in an EventFragment and feeds it the user's
 * position. A GPSTracker is built in onCreate, started in onStart and stopped in onStop. Each
 * location it reports goes straight to the fragment through onLocationChanged.
 */
package com.etsy.alittle.android.activity;

import android.location.Location;
import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.event.EventFragment;
import com.etsy.alittle.android.util.GPSTracker;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * One event. The user's location, when already allowed, becomes the start of the directions link.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///events/{id}", "alm://event/{id}"})
public class EventActivity extends TrackingAbstractBaseActivity implements GPSTracker.OnLocationChangedListener {
    private int mEventId;
    private EventFragment mEventFragment;
    private GPSTracker mGPSTracker;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mGPSTracker = new GPSTracker(this, this);
        mEventFragment = EventFragment.newInstance(mEventId);
        loadContainerFragment(mEventFragment);
    }

    protected String getScreenName() {
        return "event";
    }

    public void handleDeeplink() {
        try {
            mEventId = Integer.valueOf(getIntent().getStringExtra("id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
    }

    protected void onStart() {
        super.onStart();
        // onCreate has already set mEventFragment when tracking starts here, so onLocationChanged
        // can use it.
        mGPSTracker.startGps(true, false);
    }

    protected void onStop() {
        // Stopped before super.onStop, so every start in onStart is matched by a stop while the
        // screen is hidden.
        mGPSTracker.stopGPS();
        super.onStop();
    }

    public void onLocationChanged(Location location) {
        mEventFragment.setCurrentLocation(location);
    }
}
