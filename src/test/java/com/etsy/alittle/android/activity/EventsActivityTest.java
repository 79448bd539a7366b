/*
 * Checks how the events screen handles the location permission and back presses. It uses
 * EventJobsTest helpers to read the screen text, grant location access and supply the user's
 * coordinates.
 */
package com.etsy.alittle.android.activity;

import static com.etsy.alittle.android.EventJobsTest.USER_LAT;
import static com.etsy.alittle.android.EventJobsTest.USER_LNG;
import static com.etsy.alittle.android.EventJobsTest.allowLocation;
import static com.etsy.alittle.android.EventJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class EventsActivityTest extends AppTestBase {

    @Test
    public void withoutPermissionTheEventsAskForItAndOnceGrantedTheDistancesAppear() {
        // Location is not granted yet, so opening the category makes the activity ask for it.
        EventsActivity events = (EventsActivity) open("alm:///events/categories/1");
        assertTrue(waitFor(() -> screen(events).contains("Marché de Noël des créateurs"), 10000));
        ShadowActivity.PermissionsRequest asked = shadowOf(events).getLastRequestedPermission();
        // The activity asks with request code 42; the same code is passed back to
        // onRequestPermissionsResult below.
        assertEquals(42, asked.requestCode);
        assertTrue(asked.requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));
        // Without a position, no event shows a distance ending in " km".
        assertFalse(screen(events).stream().anyMatch(t -> t.endsWith(" km")));

        // Grants access and sets a last-known GPS fix at the user's coordinates, so the activity
        // can read a position once it is told the request succeeded.
        allowLocation();
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(USER_LAT);
        known.setLongitude(USER_LNG);
        shadowOf((LocationManager) events.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        // Hands back the requested permissions as the shadow recorded them, with a granted result
        // for each.
        events.onRequestPermissionsResult(42, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // With a known position, distances appear; "1 km" is the distance to one of the listed
        // events.
        assertTrue(waitFor(() -> screen(events).contains("1 km"), 5000));
    }

    @Test
    public void backOnTheMapReturnsToTheListFirst() {
        // showMapFirst=true makes the pager start on page 1, the map.
        EventsActivity events = (EventsActivity) open("alm:///events/categories/1?showMapFirst=true");
        ViewPager pager = events.findViewById(R.id.events_pager);
        assertTrue(waitFor(() -> pager.getCurrentItem() == 1, 10000));

        // The first back moves the pager to page 0 and keeps the activity open; only the second
        // back finishes it.
        events.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(events.isFinishing());
        events.onBackPressed();
        assertTrue(events.isFinishing());
    }
}
