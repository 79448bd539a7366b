/*
 * Event detail page tests. One builds an event from a copy of event 2 with no id, coordinates or
 * opening hours, the same start and end, and no participants. The page must then hide the
 * participants block, put no marker on the map and start nothing when the address is tapped. The
 * other test opens an id that does not exist.
 */
package com.etsy.alittle.android.fragment.event;

import static com.etsy.alittle.android.EventJobsTest.map;
import static com.etsy.alittle.android.EventJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

public class EventFragmentTest extends AppTestBase {

    @Test
    public void anEventWithoutPlaceHoursOrParticipantsGetsNoMarkerNoDirectionsAndASingleDate() {
        ObjectNode event = server.state().get("events", 2).deepCopy();
        // The id is removed so that insert gives the copy a new one, which the page link then
        // uses.
        event.remove(java.util.List.of("id", "coordinates", "opening_hours"));
        // An end date equal to the start date is what should make the page use the single-date
        // form.
        event.put("end_date", event.get("start_date").asText()).set("participants", server.state().newArray());
        int id = server.state().insert("events", event).get("id").asInt();

        Activity page = open("alm:///events/" + id);
        assertTrue(waitFor(() -> screen(page).contains("Quai de la Fosse"), 10000));

        assertTrue(screen(page).contains("Event date single: 12 April"));
        assertEquals(View.GONE, page.findViewById(R.id.event_participants_top_layout).getVisibility());
        assertTrue(map(page, R.id.event_map).getMarkers().isEmpty());
        page.findViewById(R.id.event_address_layout).performClick();
        // With no coordinates, tapping the address must start no activity at all.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void anUnknownEventShowsTheError() {
        Activity page = open("alm:///events/99");

        assertTrue(waitFor(() -> screen(page).contains("Error unknown title"), 10000));
    }
}
