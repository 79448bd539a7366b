/*
 * Robolectric tests that send links through DeepLinkActivity. They check which activity starts,
 * the extras it receives and the Deeplinking events left in the app tracker. Site addresses are
 * expected to map onto the app's alm links and unwanted site pages to open in a browser. Links
 * without a numeric id are expected to open screens that close at once.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.airbnb.deeplinkdispatch.DeepLinkActivity;
import com.etsy.alittle.android.activity.ProductActivity;
import com.etsy.alittle.android.activity.ProfileActivity;
import com.etsy.alittle.android.activity.SearchActivity;
import com.etsy.alittle.android.service.AnalyticsService;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AppLinkJobsTest extends AppTestBase {

    private static Activity dispatcher(String link) {
        return launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static List<Map<String, String>> hits() {
        return AnalyticsService.getTracker(AnalyticsService.TrackerName.APP_TRACKER).getHits();
    }

    /** The links DeepLinkReceiver recorded with the given action since the hit at index from. */
    private static List<String> recorded(int from, String action) {
        // Only hits from index from onward are searched, so events from earlier dispatches don't
        // match; e.g. with 5 hits stored before a dispatch, from is 5.
        return hits().subList(from, hits().size()).stream()
                .filter(h -> "Deeplinking".equals(h.get("&ec")) && action.equals(h.get("&ea")))
                .map(h -> h.get("&el")).collect(Collectors.toList());
    }

    @Test
    public void aShopLinkOfTheSiteOpensTheShopAndIsRecordedAsHandled() {
        int from = hits().size();
        Activity shop = next(dispatcher("https://www.market.example/boutique/atelierlune-2.html"));

        assertTrue(shop instanceof ProfileActivity);
        assertEquals("2", shop.getIntent().getStringExtra("seller_id"));
        assertTrue(waitFor(() -> texts(shop.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("atelierlune")), 20000));
        assertTrue(recorded(from, "handled_deep_link").contains("alm://seller/shop/atelierlune-2.html"));
    }

    @Test
    public void siteLinksOfACategoryAndOfAProductOpenTheSearchAndTheProduct() {
        Intent search = shadowOf(dispatcher("http://www.market.example/bijoux/colliers?sort=price")).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The last path segment becomes cat_slug, and the query's sort=price becomes the sort
        // extra.
        assertEquals("colliers", search.getStringExtra("cat_slug"));
        assertEquals("price", search.getStringExtra("sort"));

        Intent product = shadowOf(dispatcher("http://www.market.example/bijoux/collier-lune-1.html")).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // In "collier-lune-1.html" the id is what follows the last hyphen, so a product name may
        // itself contain hyphens.
        assertEquals("1", product.getStringExtra("product_id"));
    }

    @Test
    public void anUnwantedSiteLinkGoesToTheBrowserAndAnUnknownOneIsRecordedAsUnhandled() {
        Intent browser = shadowOf(dispatcher("http://www.market.example/blog/noel-2016")).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, browser.getAction());
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals("http://www.market.example/blog/noel-2016", browser.getDataString());

        int from = hits().size();
        assertNull(shadowOf(dispatcher("http://www.market.example/")).getNextStartedActivity());
        settle(200);
        assertTrue(recorded(from, "unhandled_deep_link").contains("alm://"));
    }

    @Test
    public void aLinkWithoutItsIdOrWithOneThatIsNoNumberClosesTheScreenItOpens() {
        // Each link either lacks its id or has a word in its place; the link doubles as the
        // assertion message, naming the one that failed.
        for (String link : List.of("alm:///products", "alm:///products/collier", "alm:///products/collier/comments", "alm:///sellers/lune",
                "alm:///sellers/lune/evaluations", "alm:///events/salon", "alm:///events/salon/participants", "alm:///events/categories/salons")) {
            assertTrue(link, open(link).isFinishing());
        }
    }
}
