/*
 * Exercises the home screen and the pages reached from it against a local test server, whose state
 * each test edits before opening screens. Covered are home cards and their link data, server
 * config flags and their local cache, drawer counters, announcements, the about, text, debug and
 * config-flag pages, and the rating dialogs. Most taps go through the deep-link dispatcher, so
 * follow steps two activities ahead. Helpers find a view by its shown text, then climb parents to
 * a clickable view or to a list row.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.activity.ApiActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.activity.EditorialActivity;
import com.etsy.alittle.android.activity.ProductActivity;
import com.etsy.alittle.android.activity.ProfileActivity;
import com.etsy.alittle.android.activity.SearchActivity;
import com.etsy.alittle.android.activity.TextActivity;
import com.etsy.alittle.android.activity.WebActivity;
import com.etsy.alittle.android.activity.ZendeskActivity;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.fragment.debug.ConfigFlagsFragment;
import com.etsy.alittle.android.fragment.debug.DebugFragment;
import com.etsy.alittle.android.fragment.order.PurchasesTabFragment;
import com.etsy.alittle.android.fragment.rating.AppRatingDialog;
import com.etsy.alittle.android.fragment.rating.AppUpgradeDialog;
import com.etsy.alittle.android.fragment.rating.StoreRatingDialog;
import com.etsy.alittle.android.service.Navigator;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;


/**
 * The tall 360 by 2400 dp screen lets the lists lay out enough rows for the texts the tests search
 * for.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class HomeJobsTest extends AppTestBase {

    /** The title the action bar shows. */
    private static String title(Activity a) {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    /** Taps the nearest clickable view around the text shown. */
    private static void tap(View root, String text) {
        // Fails with the sought text as its message when no view shows it.
        View v = findText(root, text);
        assertNotNull(text, v);
        // Climbs from the matched view to the first ancestor with a click listener, or stops at
        // the view itself, so a tap on a label reaches its card.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The screen that a Navigator link from this activity opens, through the dispatcher. */
    private static Activity follow(Activity from) {
        // The first step is the dispatcher activity that Navigator starts, and the second is the
        // screen it routes to.
        return next(next(from));
    }

    /** The list row (direct child of its RecyclerView) showing the text. */
    private static View row(Activity a, String text) {
        View v = findText(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // Stops at the direct child of the RecyclerView, so callers can look up views by id inside
        // that one row.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void tappingAHomeCardOpensTheSearchItsLinkDataNames() {
        HomeActivity home = home();
        assertTrue(shows(home, "Bijoux lune"));

        row(home, "Bijoux lune").findViewById(R.id.card_picture).performClick();
        Activity search = follow(home);

        assertTrue(search instanceof SearchActivity);
        assertTrue(shows(search, "Collier croissant de lune"));
    }

    @Test
    public void eachHomeItemOpensWhatItsLinkDataSays() {
        // Widget 5 is copied as a template so the new cards share its layout fields; only id,
        // titles and url_data change.
        ObjectNode web = server.state().get("widgets", 5).deepCopy();
        web.put("id", 20).put("title", "Le blog");
        ((ObjectNode) web.get("template").get("additional_content")).put("title", "Lire le blog");
        // A webview card carries its URL in link; the WebActivity later has to load exactly this
        // address.
        web.putObject("url_data").put("url_data_provider", "webview").put("link", "http://127.0.0.1:8089/blog");
        server.state().insert("widgets", web);
        ObjectNode content = web.deepCopy().put("id", 21).put("title", "Fetes");
        ((ObjectNode) content.get("template").get("additional_content")).put("title", "Idees cadeaux");
        // A deeplink card carries its target in the deeplink field instead.
        content.putObject("url_data").put("url_data_provider", "deeplink").put("deeplink", "alm://content/fete-des-meres");
        server.state().insert("widgets", content);
        // a deeplink card without its link has nowhere to go and is left out
        ObjectNode blank = content.deepCopy().put("id", 22);
        ((ObjectNode) blank.get("template").get("additional_content")).put("title", "Sans lien");
        ((ObjectNode) blank.get("url_data")).put("deeplink", "");
        server.state().insert("widgets", blank);
        ((ArrayNode) server.state().seed("home")).insert(0, 22).insert(0, 21).insert(0, 20);

        HomeActivity home = home();
        assertTrue(shows(home, "Collier croissant de lune"));
        // The card with an empty deeplink never reaches the screen.
        assertFalse(texts(home.getWindow().getDecorView()).contains("Sans lien"));

        row(home, "Lire le blog").findViewById(R.id.card_picture).performClick();
        Activity page = follow(home);
        assertTrue(page instanceof WebActivity);
        // The WebView is the first child of the content frame; its shadow reports the last URL
        // loaded.
        assertEquals("http://127.0.0.1:8089/blog", shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.content_frame)).getChildAt(0)).getLastLoadedUrl());

        row(home, "Idees cadeaux").findViewById(R.id.card_picture).performClick();
        assertTrue(follow(home) instanceof EditorialActivity);

        tap(home.getWindow().getDecorView(), "Collier croissant de lune");
        Activity product = follow(home);
        assertTrue(product instanceof ProductActivity);
        // Product 1 is the necklace shown on the tapped row.
        assertEquals("1", product.getIntent().getStringExtra("product_id"));

        // "Voir tout" opens the full list as an ApiActivity, which shows other products such as
        // Doudou lapin.
        tap(home.getWindow().getDecorView(), "Voir tout");
        Activity list = follow(home);
        assertTrue(list instanceof ApiActivity);
        assertTrue(shows(list, "Doudou lapin"));
    }

    @Test
    public void theSnowFallsOnTheNextHomeOnceTheServerFlagIsFetchedAndCached() {
        ((ObjectNode) server.state().seed("flags")).putObject("ChristmasMode").put("homeSnowOverlay", true);
        HomeActivity first = home();
        // Up to 20 s is allowed for the fetch; the first home was built before the flag arrived,
        // so it has no snow frame.
        assertTrue(waitFor(() -> ConfigService.isFeatureEnabled("ChristmasMode", "homeSnowOverlay"), 20000));
        assertNull(first.findViewById(R.id.snow_frame));

        // the next start preloads the flags that the last fetch cached
        ConfigService.preLoad();
        HomeActivity second = home();
        // The frame is checked right after home(), with no wait, so the flag must already be in
        // force when the activity builds its layout.
        assertNotNull(second.findViewById(R.id.snow_frame));
    }

    @Test
    public void theDrawerShowsTheServerCountersAndSwitchesTheSection() {
        // The counters need a signed-in account.
        signIn("claire@example.test", "claire-pass1");
        HomeActivity home = home();
        MenuItem messages = home.getNavigationView().getMenu().findItem(R.id.navigation_item_conversation);
        MenuItem purchases = home.getNavigationView().getMenu().findItem(R.id.navigation_item_order);

        // Only the message counter is waited for; the purchase counter and the notification count
        // are then read without waiting.
        assertTrue(waitFor(() -> "1".equals(((TextView) messages.getActionView().findViewById(R.id.menu_counter)).getText().toString()), 10000));
        assertEquals("1", ((TextView) purchases.getActionView().findViewById(R.id.menu_counter)).getText().toString());
        assertEquals(2, AppInstance.getCounters().getNotificationsCounter());

        // Selecting the purchases item swaps the content fragment; the settle leaves time for that
        // transaction.
        home.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_item_order, 0);
        settle(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PurchasesTabFragment);
    }

    @Test
    public void anEditorialLinkShowsItsContent() {
        Activity page = open("alm://content/fete-des-meres");

        assertTrue(page instanceof EditorialActivity);
        assertTrue(shows(page, "Pour elle"));
        // The title comes from the content, accent included, not from the link slug.
        assertEquals("Fête des mères", title(page));
    }

    /** The view's bounds in the window. */
    private static Rect bounds(View v) {
        // getLocationInWindow fills x and then y of the top-left corner, and the size extends it:
        // at (0,168) a 360x120 view gives Rect(0,168,360,288).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    @Test
    public void announcementsAreListedAndOpenTheirText() {
        HomeActivity home = home();
        assertTrue(shows(home, "Bienvenue"));
        assertTrue(shows(home, "Sous le signe de la lune"));
        // The announcement lies over the top of the content, on an opaque background.
        View list = home.findViewById(R.id.announcements_frame).findViewById(R.id.recycler_view);
        Rect area = bounds(home.findViewById(R.id.content_frame));
        // The same top as the content frame, and a bottom above the frame's bottom, means the list
        // covers only the upper part.
        assertEquals(area.top, bounds(list).top);
        assertTrue(bounds(list).height() > 0 && bounds(list).bottom < area.bottom);
        // An alpha of 0xFF is fully opaque, so the content below does not show through.
        assertEquals(0xFF, Color.alpha(((ColorDrawable) list.getBackground()).getColor()));

        tap(home.getWindow().getDecorView(), "Bienvenue");
        Activity text = follow(home);

        assertTrue(text instanceof TextActivity);
        assertTrue(shows(text, "Plus de 8 créations vous attendent, livrées partout en France."));
    }

    @Test
    public void aBlockingAnnouncementLocksTheDrawerAndADismissedOneStaysHidden() {
        // Not dismissible and blocking are the two fields under test on this fresh record.
        ObjectNode blocking = server.state().newObject().put("title", "Maintenance").put("short_description", "Revenez plus tard")
                .put("dismissible", false).put("blocking", true);
        server.state().insert("announcements", blocking);
        HomeActivity home = home();
        assertTrue(shows(home, "Maintenance"));
        // The drawer stays locked closed while a blocking announcement is shown.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, home.getDrawerLayout().getDrawerLockMode(GravityCompat.START));
        // Its list covers the whole area under the toolbar.
        View list = home.findViewById(R.id.announcements_frame).findViewById(R.id.recycler_view);
        // This is waited for because the list grows to the full content frame only after layout.
        assertTrue(waitFor(() -> bounds(list).equals(bounds(home.findViewById(R.id.content_frame))), 5000));
        // A top at the toolbar's bottom means the list starts right under the toolbar.
        assertEquals(bounds(home.getToolbar()).bottom, bounds(list).top);

        // Only the blocking announcement is removed from the server, so Bienvenue is still listed
        // there when it is dismissed.
        server.state().remove("announcements", blocking.get("id").asInt());
        // The dismissal must outlast this activity: the next home has to leave Bienvenue out
        // although the server still sends it.
        row(home, "Bienvenue").findViewById(R.id.announcement_dismiss).performClick();
        HomeActivity again = home();
        assertTrue(shows(again, "Collier croissant de lune"));
        // The settle lets announcements load before their absence is checked; a check made too
        // early would pass anyway.
        settle(500);
        assertFalse(texts(again.getWindow().getDecorView()).contains("Bienvenue"));
        // With no blocking announcement left, the drawer is unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, again.getDrawerLayout().getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void theAboutPageOpensTheTermsPageItsFlagNamesAndTheHelpDesk() throws Exception {
        Activity about = open("alm:///about");
        about.findViewById(R.id.about_cgu).performClick();
        Activity web = follow(about);

        assertTrue(web instanceof WebActivity);
        String url = shadowOf((WebView) ((ViewGroup) web.findViewById(R.id.content_frame)).getChildAt(0)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8089/pages/terms", url);
        // Fetching the URL confirms that the test server serves the terms page; the body is read
        // as UTF-8 to match the accented text.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Conditions générales"));

        about.findViewById(R.id.about_support).performClick();
        assertTrue(follow(about) instanceof ZendeskActivity);
    }

    @Test
    public void theTextLinkShowsItsTextUnderItsTitle() {
        // The text parameter is URL-encoded HTML, <b>Livraison</b> offerte; the tag is rendered
        // rather than shown, so the screen reads "Livraison offerte".
        Activity text = open("alm:///text?title=Aide&text=%3Cb%3ELivraison%3C%2Fb%3E%20offerte");

        assertEquals("Aide", title(text));
        assertTrue(shows(text, "Livraison offerte"));
    }

    @Test
    public void theDebugPageOpensThePickedPageWithItsId() {
        Activity debug = open("alm:///debug");
        Spinner pages = debug.findViewById(R.id.debug_page);
        // The spinner entry is picked by its index in Navigator's debug page list; the {seller_id}
        // placeholder is filled from the id field.
        pages.setSelection(Navigator.getDebugPages().indexOf("alm:///sellers/{seller_id}"));
        // The settle lets the selection take effect before the id is typed.
        settle(200);
        ((TextView) debug.findViewById(R.id.debug_id)).setText("3");
        debug.findViewById(R.id.debug_button).performClick();

        Activity seller = follow(debug);
        assertTrue(seller instanceof ProfileActivity);
        assertEquals("3", seller.getIntent().getStringExtra("seller_id"));
    }

    @Test
    public void configFlagsShowTheServerFlagsAndAreChangedSavedAndReset() {
        ((ObjectNode) server.state().seed("flags")).put("ChristmasMode", true);
        Activity flags = open("alm:///config_flags");
        assertTrue(waitFor(() -> ConfigService.isFeatureEnabled("ChristmasMode"), 20000));
        ConfigFlagsFragment fragment = (ConfigFlagsFragment) ((AppCompatActivity) flags).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The query narrows the list so that the flag's row is shown.
        fragment.onQuerySubmit("christmas");
        assertTrue(shows(flags, "ChristmasMode"));

        ((CheckBox) row(flags, "ChristmasMode").findViewById(R.id.config_value_boolean)).performClick();
        assertFalse(ConfigService.isFeatureEnabled("ChristmasMode"));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // After a save, reloading the cache keeps the local false over the server's true.
        ConfigService.preLoad();
        assertFalse(ConfigService.isFeatureEnabled("ChristmasMode"));

        // Delete drops the local value, so the server's true comes back within 20 s.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        assertTrue(waitFor(() -> ConfigService.isFeatureEnabled("ChristmasMode"), 20000));
    }

    @Test
    public void aMalformedFlagValueIsRefusedAndTheFieldRestored() {
        Activity flags = open("alm:///config_flags");
        ConfigFlagsFragment fragment = (ConfigFlagsFragment) ((AppCompatActivity) flags).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // minRating belongs to the RateApp group, as the final check reads it.
        fragment.onQuerySubmit("minRating");
        assertTrue(shows(flags, "minRating"));

        EditText value = row(flags, "minRating").findViewById(R.id.config_value_text);
        value.setText("trois");
        // Calling the focus listener directly simulates leaving the field.
        value.getOnFocusChangeListener().onFocusChange(value, false);

        // "trois" is not an integer, so the field goes back to the stored 3 and the config keeps
        // 3.
        assertEquals("3", value.getText().toString());
        assertEquals(Integer.valueOf(3), ConfigService.getConfigByKeys("RateApp", "minRating").getIntValue());
    }

    @Test
    public void aLowRatingSendsFeedbackAndAHighOneOpensTheStore() {
        signIn("claire@example.test", "claire-pass1");
        Activity debug = open("alm:///debug");
        debug.findViewById(R.id.debug_rating_dialog_layout).performClick();
        settle(200);
        // The rating dialog is a child of the debug fragment, tagged with its TAG plus the host
        // class name; fragmentTagged searches each top fragment's children.
        AppRatingDialog rating = (AppRatingDialog) fragmentTagged(debug, AppRatingDialog.TAG + "." + DebugFragment.class.getSimpleName());
        ((RatingBar) rating.getView().findViewById(R.id.app_rating_bar)).setRating(2);
        rating.getView().findViewById(R.id.app_rating_button).performClick();
        settle(200);
        // The follow-up dialog is held by the rating dialog's child manager and tagged after it.
        AppUpgradeDialog feedback = (AppUpgradeDialog) rating.getChildFragmentManager().findFragmentByTag(AppUpgradeDialog.TAG + "." + AppRatingDialog.TAG);
        ((TextView) feedback.getView().findViewById(R.id.app_upgrade_edit_view)).setText("  Trop lent  ");
        feedback.getView().findViewById(R.id.app_upgrade_button).performClick();
        // The feedback is stored as a ticket record on the test server.
        assertTrue(waitFor(() -> !server.state().all("tickets").isEmpty(), 10000));
        assertTrue(server.state().all("tickets").get(0).toString().contains("Trop lent"));

        debug.findViewById(R.id.debug_rating_dialog_layout).performClick();
        settle(200);
        rating = (AppRatingDialog) fragmentTagged(debug, AppRatingDialog.TAG + "." + DebugFragment.class.getSimpleName());
        ((RatingBar) rating.getView().findViewById(R.id.app_rating_bar)).setRating(4);
        rating.getView().findViewById(R.id.app_rating_button).performClick();
        settle(200);
        StoreRatingDialog store = (StoreRatingDialog) rating.getChildFragmentManager().findFragmentByTag(StoreRatingDialog.TAG + "." + AppRatingDialog.TAG);
        store.getView().findViewById(R.id.store_rating_positive_button).performClick();
        // The store dialog starts an activity whose data carries a "details?id=" listing query.
        assertTrue(shadowOf(debug).getNextStartedActivity().getData().toString().contains("details?id="));
    }

    private static Fragment fragmentTagged(Activity a, String tag) {
        // Looks only one level below each top fragment, and returns null when no child has the
        // tag.
        for (Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments()) {
            Fragment found = f.getChildFragmentManager().findFragmentByTag(tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
