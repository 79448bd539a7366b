/*
 * Checks that the deep-link dispatcher turns an alm link into the start of the activity its route
 * names, with path and query parameters copied into extras. It also checks that a link matching no
 * route starts nothing and is reported in a local broadcast marked unsuccessful. Every case
 * launches the dispatcher with a view intent and reads the next activity it started.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.airbnb.deeplinkdispatch.DeepLinkActivity;
import com.etsy.alittle.android.activity.AboutActivity;
import com.etsy.alittle.android.activity.CatalogProductActivity;
import com.etsy.alittle.android.activity.EvaluationsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkDispatchTest extends AppTestBase {

    /**
     * Returns null when the dispatcher started nothing, which the unknown-link test relies on.
     */
    private Intent dispatch(String link) {
        Activity dispatcher = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return shadowOf(dispatcher).getNextStartedActivity();
    }

    @Test
    public void aLinkOpensTheActivityOfItsRouteWithItsParameters() {
        // The path segment 3 becomes the id extra, and the query from=push becomes the from extra.
        Intent started = dispatch("alm:///sellers/3/evaluations?from=push");

        assertEquals(EvaluationsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("id"));
        assertEquals("push", started.getStringExtra("from"));
    }

    @Test
    public void theFirstMatchingRouteWins() {
        // The null id extra shows that "new" was not taken as an id parameter, so the route
        // without a placeholder matched.
        Intent started = dispatch("alm:///catalog/products/new");

        assertEquals(CatalogProductActivity.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra("id"));
    }

    @Test
    public void anUnknownLinkOpensNothingAndIsReportedAsUnhandled() {
        List<Intent> reports = new ArrayList<>();
        // The receiver is registered before dispatching so that a broadcast sent during the launch
        // is caught; the list keeps every report.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent);
            }
        }, new IntentFilter(DeepLinkActivity.ACTION));

        assertNull(dispatch("alm:///no/such/page"));

        assertEquals(1, reports.size());
        // The default of true makes the assertion fail when the extra is missing, as well as when
        // it is true.
        assertFalse(reports.get(0).getBooleanExtra(DeepLinkActivity.EXTRA_SUCCESSFUL, true));
    }

    @Test
    public void theAboutLinkShowsTheAboutScreen() {
        Activity about = next(launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("alm:///about"))));
        settle(500);

        assertTrue(about instanceof AboutActivity);
        assertTrue(texts(about.getWindow().getDecorView()).size() > 2);
    }
}
