package com.etsy.alittle.android;

import static org.junit.Assert.assertTrue;


import com.etsy.alittle.android.activity.HomeActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void theLauncherShowsTheHomeWidgetsThatTheServerHolds() {
        ObjectNode widget = server.state().get("widgets", 1);
        widget.put("title", "Picked this week");

        HomeActivity home = home();

        assertTrue(waitFor(() -> texts(home.getWindow().getDecorView()).contains("Picked this week"), 10000));
    }
}
