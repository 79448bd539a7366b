/*
 * Empties event 2's participant list in the server state and checks that its participants page
 * shows the empty placeholder. It then checks that an unknown event id gets the error screen
 * instead.
 */
package com.etsy.alittle.android.fragment.event;

import static com.etsy.alittle.android.EventJobsTest.screen;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.etsy.alittle.android.AppTestBase;

import org.junit.Test;

public class EventParticipantsFragmentTest extends AppTestBase {

    @Test
    public void anEventWithoutParticipantsShowsTheEmptyPlaceholderAndAnUnknownOneTheError() {
        server.state().get("events", 2).set("participants", server.state().newArray());

        Activity nobody = open("alm:///events/2/participants");
        assertTrue(waitFor(() -> screen(nobody).contains("All placeholder empty title"), 10000));
        Activity unknown = open("alm:///events/99/participants");
        assertTrue(waitFor(() -> screen(unknown).contains("Error unknown title"), 10000));
    }
}
