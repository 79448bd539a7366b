package com.etsy.alittle.android;

import static org.junit.Assert.assertTrue;


import com.etsy.alittle.android.activity.HomeActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class AppStartTest extends AppTestBase {

    @Test
    @Config(qualifiers = "h2000dp")
    public void theLauncherShowsTheHomeWidgetsThatTheServerHolds() {
        ObjectNode widget = server.state().get("widgets", 1);
        widget.put("title", "Picked this week");

        HomeActivity home = home();

        assertTrue(waitFor(() -> texts(home.getWindow().getDecorView()).contains("Picked this week"), 10000));
    }
}
