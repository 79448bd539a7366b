/*
 * Tests of an event category's map. openMap opens category 1 with the map shown first, waits for
 * markers and keeps the activity in a one-slot array. One test adds an event without coordinates:
 * it is listed but gets no marker, and with no user location a tap shows the info window without a
 * route. The other test grants location and taps two markers in turn, checking that the route,
 * icons and snippets follow the second tap.
 */
package com.etsy.alittle.android.fragment.event;

import static com.etsy.alittle.android.EventJobsTest.allowLocation;
import static com.etsy.alittle.android.EventJobsTest.locate;
import static com.etsy.alittle.android.EventJobsTest.map;
import static com.etsy.alittle.android.EventJobsTest.marker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.adapter.RecyclerEventAdapter;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;

import java.util.List;

public class EventsMapFragmentTest extends AppTestBase {

    /**
     * The array lets the waitFor lambda see the activity assigned here, since a captured local
     * must be effectively final, and it hands the activity back to the caller.
     */
    private GoogleMap openMap(Activity[] events) {
        events[0] = open("alm:///events/categories/1?showMapFirst=true");
        // Waits for both the map view and at least one marker, so the marker counts read later
        // come after loading.
        assertTrue(waitFor(() -> events[0].findViewById(R.id.events_map) != null
                && !map(events[0], R.id.events_map).getMarkers().isEmpty(), 10000));
        return map(events[0], R.id.events_map);
    }

    @Test
    public void anEventWithoutPlaceIsListedButGetsNoMarkerAndWithoutTheUsersPlaceATapAsksNoRoute() {
        ObjectNode event = server.state().get("events", 2).deepCopy();
        event.remove(List.of("id", "coordinates"));
        server.state().insert("events", event.put("name", "Salon sans adresse"));
        Activity[] events = new Activity[1];
        GoogleMap map = openMap(events);

        RecyclerView list = events[0].findViewById(R.id.recycler_view);
        // The added event is the third item, at index 2, of the adapter's list.
        assertEquals("Salon sans adresse", ((RecyclerEventAdapter) list.getAdapter()).getEntityItems().get(2).getName());
        // Three events are listed but there are only two markers, because the one without
        // coordinates is skipped.
        assertEquals(2, map.getMarkers().size());
        Marker lyon = marker(map, "Marché de Noël des créateurs");
        map.tap(lyon);
        settle(1000);
        assertTrue(lyon.isInfoWindowShown());
        // Location was never allowed, so no route line is drawn.
        assertTrue(map.getPolylines().isEmpty());
        assertEquals("69002 Lyon", lyon.getSnippet());
    }

    @Test
    public void tappingAnotherMarkerMovesTheRouteAndResetsTheFirstMarker() {
        allowLocation();
        Activity[] events = new Activity[1];
        GoogleMap map = openMap(events);
        locate(events[0]);
        settle(200);
        Marker lyon = marker(map, "Marché de Noël des créateurs"), nantes = marker(map, "Printemps des artisans");
        map.tap(lyon);
        // The snippet gains a distance in km once the route to the tapped marker is known.
        assertTrue(waitFor(() -> lyon.getSnippet().contains("km"), 10000));

        map.tap(nantes);
        assertTrue(waitFor(() -> nantes.getSnippet().contains("km"), 10000));
        List<Polyline> route = map.getPolylines();
        // The last polyline's second point is the newly tapped marker, so the route moved to it.
        assertEquals(nantes.getPosition(), route.get(route.size() - 1).getPoints().get(1));
        // The selected marker is azure, and the one tapped before goes back to hue 0 and its
        // address-only snippet.
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, nantes.getIcon().hue, 0);
        assertEquals(0, lyon.getIcon().hue, 0);
        assertEquals("69002 Lyon", lyon.getSnippet());
    }
}
