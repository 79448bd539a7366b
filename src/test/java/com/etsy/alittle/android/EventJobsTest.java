/*
 * Drives the event screens through deep links with location permission granted and a simulated GPS
 * fix. It checks the list sorted by distance, the map markers, the route drawn for a tapped
 * marker, the directions intent on the event page and the participants grid. Static helpers grant
 * the permissions, feed the location, fetch the GoogleMap from a MapView and read on-screen text.
 * Order matters: permission is granted before a screen opens, and the fix is simulated only after
 * the event data has loaded, after which the tests wait for distances.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.activity.EventActivity;
import com.etsy.alittle.android.activity.EventsActivity;
import com.etsy.alittle.android.activity.ProfileActivity;
import com.etsy.alittlemarket.android.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class EventJobsTest extends AppTestBase {

    /**
     * The simulated user position; the route start and the directions saddr are checked against
     * it.
     */
    public static final double USER_LAT = 47.2184, USER_LNG = -1.5536;

    public static void allowLocation() {
        // Granted on the application before any activity opens, so each screen has both
        // permissions when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's GPS (on by default, the network provider is off) finds the user in Nantes. */
    public static void locate(Activity activity) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(USER_LAT);
        location.setLongitude(USER_LNG);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    public static GoogleMap map(Activity activity, int mapViewId) {
        // The one-element array lets the lambda pass the map out. The result is only set if
        // getMapAsync calls back before returning; otherwise map returns null.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(mapViewId)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    public static Marker marker(GoogleMap map, String title) {
        // Matches the exact title and takes the first hit; returns null when no marker has that
        // title.
        return map.getMarkers().stream().filter(m -> m.getTitle().equals(title)).findFirst().orElse(null);
    }

    public static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void theEventsOfACategoryAreListedNearestFirstAndShownAsMarkersOnTheMap() {
        allowLocation();
        AppCompatActivity events = (AppCompatActivity) open("alm:///events/categories/1");
        // Waiting for the Lyon event's title shows that the list has loaded before the location
        // arrives.
        assertTrue(waitFor(() -> screen(events).contains("Marché de Noël des créateurs"), 10000));
        locate(events);
        // The text "1 km" only appears once distances come from the simulated fix, so this waits
        // until they are shown.
        assertTrue(waitFor(() -> screen(events).contains("1 km"), 5000));

        assertEquals("Marchés de créateurs", events.getSupportActionBar().getTitle().toString());
        RecyclerView list = events.findViewById(R.id.recycler_view);
        // Child 1, not child 0, holds the nearest event: Nantes at 1 km, ahead of Lyon at 516 km.
        assertEquals(List.of("12", "April", "Printemps des artisans", "44000 Nantes", "1 km"), texts(list.getChildAt(1)));
        // Scrolling binds position 2, so it has a view holder; findViewHolderForAdapterPosition
        // returns null for unbound positions.
        list.scrollToPosition(2);
        settle(200);
        assertEquals(List.of("1", "December", "Marché de Noël des créateurs", "69002 Lyon", "516 km"), texts(list.findViewHolderForAdapterPosition(2).itemView));

        // The map button moves the pager to page 1, which holds the map.
        events.findViewById(R.id.events_info_map).performClick();
        settle(300);
        assertEquals(1, ((ViewPager) events.findViewById(R.id.events_pager)).getCurrentItem());
        GoogleMap map = map(events, R.id.events_map);
        // One marker for each of the two events in the category.
        assertEquals(2, map.getMarkers().size());
        assertEquals("69002 Lyon", marker(map, "Marché de Noël des créateurs").getSnippet());
        // Markers sit at the event's coordinates, not at the user's.
        assertEquals(new LatLng(47.2106, -1.565), marker(map, "Printemps des artisans").getPosition());
    }

    @Test
    public void aTappedMarkerGetsTheRouteFromTheUserAndItsInfoWindowOpensTheEventPage() {
        allowLocation();
        // With showMapFirst=true the screen opens on the map page, so the wait looks at the map
        // view and its two markers directly.
        EventsActivity events = (EventsActivity) open("alm:///events/categories/1?showMapFirst=true");
        assertTrue(waitFor(() -> events.findViewById(R.id.events_map) != null && map(events, R.id.events_map).getMarkers().size() == 2, 10000));
        locate(events);
        settle(200);
        GoogleMap map = map(events, R.id.events_map);
        Marker lyon = marker(map, "Marché de Noël des créateurs");

        // Tapping a marker makes the app fetch a route from the user's fix; polylines appear once
        // the route is back.
        map.tap(lyon);
        assertTrue(waitFor(() -> !map.getPolylines().isEmpty(), 10000));
        List<Polyline> route = map.getPolylines();
        // The first polyline starts at the user, and the second point of the last polyline is the
        // marker, so the segments chain from the user to the event.
        assertEquals(new LatLng(USER_LAT, USER_LNG), route.get(0).getPoints().get(0));
        assertEquals(lyon.getPosition(), route.get(route.size() - 1).getPoints().get(1));
        // The snippet gains a distance and a duration in parentheses, with a comma decimal, for
        // example "69002 Lyon (516,3 km | 5 h 12 min)".
        assertTrue(lyon.getSnippet(), lyon.getSnippet().matches("69002 Lyon \\(\\d+,\\d km \\| \\d+ h \\d+ min\\)"));
        assertTrue(lyon.isInfoWindowShown());

        map.tapInfoWindow(lyon);
        // Two steps: the info window goes through the dispatcher activity first, then to the event
        // page.
        Activity event = next(next(events));
        assertTrue(event instanceof EventActivity);
        assertTrue(waitFor(() -> screen(event).contains("Place Bellecour"), 10000));
        List<String> seen = screen(event);
        assertTrue(seen.contains("Marché de Noël des créateurs"));
        assertTrue(seen.contains("69002 Lyon (Rhône)"));
        assertTrue(seen.contains("Event participants: 2"));
        assertTrue(seen.contains("Trois jours de créations faites main."));
        // The event page's own map puts its single marker at the tapped marker's position.
        assertEquals(lyon.getPosition(), map(event, R.id.event_map).getMarkers().get(0).getPosition());
    }

    @Test
    public void theEventPageGivesDirectionsFromTheUsersPlace() {
        allowLocation();
        Activity event = open("alm:///events/1");
        assertTrue(waitFor(() -> screen(event).contains("Place Bellecour"), 10000));
        // A multi-day event shows its start and end dates after the label; the whole screen text
        // is the failure message.
        assertTrue(screen(event).toString(), screen(event).stream().anyMatch(t -> t.startsWith("Event date: 1 December 3 December")));
        locate(event);
        settle(200);

        event.findViewById(R.id.event_address_layout).performClick();
        // The address tap opens the dispatcher, and its next started intent is the external maps
        // view.
        Activity dispatcher = next(event);
        Intent outside = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The expected URL carries the user's fix to six decimals (47.2184 reads 47.218399) as
        // saddr and the event's coordinates as daddr.
        assertEquals("http://maps.google.com/maps?saddr=47.218399,-1.553600&daddr=45.757801,4.832000", outside.getDataString());
    }

    @Test
    public void theParticipantsOfAnEventAreListedAndEachOpensItsShop() {
        Activity participants = open("alm:///events/1/participants");
        // Waiting for one seller's name before reading the other ensures the grid has loaded.
        assertTrue(waitFor(() -> screen(participants).contains("fildesoie"), 10000));
        assertTrue(screen(participants).contains("atelierlune"));

        RecyclerView grid = participants.findViewById(R.id.recycler_view);
        View lune = null;
        // Only attached children are scanned, so the seller's cell must be on screen; otherwise
        // lune stays null and the click throws.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains("atelierlune")) {
                lune = grid.getChildAt(i).findViewById(R.id.item_seller_layout);
            }
        }
        lune.performClick();
        Activity shop = next(next(participants));
        assertTrue(shop instanceof ProfileActivity);
        // The seller atelierlune has id 2 in the server data.
        assertEquals("2", shop.getIntent().getStringExtra("seller_id"));
        assertTrue(waitFor(() -> screen(shop).stream().anyMatch(t -> t.contains("atelierlune")), 10000));
    }
}
