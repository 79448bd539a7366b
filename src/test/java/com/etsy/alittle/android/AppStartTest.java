/*
 * Starts the app the way the launcher would and checks two things. First, that home shows widget
 * data read from the server. Second, that the live-activity count reaches zero when a recreated
 * home stops.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.content.Intent;

import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.lib.logger.LiveActivityCounter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppStartTest extends AppTestBase {

    @Test
    public void theLauncherShowsTheHomeWidgetsThatTheServerHolds() {
        // The widget is changed on the server before launch, so the title can only reach the
        // screen through the server's answer.
        ObjectNode widget = server.state().get("widgets", 1);
        widget.put("title", "Picked this week");

        HomeActivity home = home();

        assertTrue(waitFor(() -> texts(home.getWindow().getDecorView()).contains("Picked this week"), 10000));
    }

    @Test
    public void aRotatedHomeStillTakesTheAppToTheBackgroundWhenItStops() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        // recreate destroys and rebuilds the activity. The counter must not reach zero on that,
        // only on the later stop.
        home.recreate();
        assertFalse(LiveActivityCounter.isDead());
        home.pause().stop();

        assertTrue(LiveActivityCounter.isDead());
    }
}
