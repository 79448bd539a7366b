/*
 * Robolectric tests drive the search screens against a fake server whose data each test reads or
 * changes through server.state(). Each test opens an app link, waits with waitFor until a list or
 * window shows the expected texts, taps views found by their text, and checks what is shown and
 * what the server stored. The static helpers at the top find the results fragment, the filters
 * dialog and its two pages, and a row's title. The search box tests reach the suggestion list
 * through the activity's fragments after typing into the toolbar's SearchView.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.appyvet.rangebar.RangeBar;

import com.etsy.alittle.android.activity.SearchActivity;
import com.etsy.alittle.android.fragment.search.SearchFiltersDialogFragment;
import com.etsy.alittle.android.fragment.search.SearchProductsFragment;
import com.etsy.alittle.android.fragment.search.SuggestionFragment;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.RecentSearchesUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SearchJobsTest extends AppTestBase {

    /**
     * Collects the texts of the activity's whole decor view rather than of one list, so toolbar
     * and placeholder texts count too.
     */
    private static List<String> shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * Casts to SearchActivity, so it only works on that screen; returns the first
     * SearchProductsFragment found, or null when none is attached.
     */
    private static SearchProductsFragment results(Activity a) {
        for (Fragment f : ((SearchActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchProductsFragment) {
                return (SearchProductsFragment) f;
            }
        }
        return null;
    }

    /**
     * Lays the list out first so the holder for that adapter position exists; a position with no
     * bound holder gives null and a NullPointerException on itemView. The title is the first text
     * found in the item view.
     */
    private static String title(RecyclerView list, int position) {
        return texts(laidOut(list).findViewHolderForAdapterPosition(position).itemView).get(0);
    }

    /**
     * Returns a sorted copy so assertions don't depend on the order in which the server sends
     * results.
     */
    private static List<String> sorted(List<String> l) {
        return l.stream().sorted().collect(Collectors.toList());
    }

    /**
     * The dialog is found in the results fragment's child manager by its tag, after a 300 ms
     * settle lets the click's transaction run; it is null if it never opened.
     */
    private SearchFiltersDialogFragment openFilters(Activity a) {
        a.findViewById(R.id.filter_button).performClick();
        settle(300);
        return (SearchFiltersDialogFragment) results(a).getChildFragmentManager().findFragmentByTag(SearchFiltersDialogFragment.TAG);
    }

    /**
     * The test code uses page 0 as the list of filters and page 1 as the values of the filter last
     * tapped on page 0.
     */
    private static RecyclerView page(SearchFiltersDialogFragment dialog, int index) {
        return dialog.getChildFragmentManager().getFragments().get(index).getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void aQueryShowsItsProductsSortedAsChosenInTheChosenModeAndTheNextPageAsTheListScrolls() {
        // Adds 41 copies of product 1 titled "Pendentif lune 0" to "Pendentif lune 40"; removing
        // "id" keeps them from carrying product 1's id.
        for (int i = 0; i < 41; i++) {
            ObjectNode p = server.state().get("products", 1).deepCopy();
            p.remove("id");
            p.put("title", "Pendentif lune " + i);
            server.state().insert("products", p);
        }
        Activity a = open("alm:///search?query=lune");
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Waits for the first page of at least 40 items before reading the first title.
        waitFor(() -> list.getAdapter().getItemCount() >= 40, 20000);
        assertEquals("Collier croissant de lune", title(list, 0));

        SearchFiltersDialogFragment dialog = openFilters(a);
        row(page(dialog, 0), R.id.item_filter_layout, "Sort by").performClick();
        row(page(dialog, 1), R.id.item_facet_layout, "Price, lowest first").performClick();
        // A "Boucles" title in first place shows that the price sort has reached the list.
        waitFor(() -> list.getAdapter().getItemCount() >= 40 && title(list, 0).startsWith("Boucles"), 20000);
        assertEquals("Body bébé brodé", title(list, 1));
        assertEquals(41, list.getAdapter().getItemCount());

        // Scrolling to position 39 and laying out binds the end of the list, which makes it ask
        // for the next page; the count then grows from 41 to 46.
        list.scrollToPosition(39);
        laidOut(list);
        waitFor(() -> list.getAdapter().getItemCount() > 41, 20000);
        assertEquals(46, list.getAdapter().getItemCount());
        list.scrollToPosition(44);
        assertTrue(title(list, 44).startsWith("Pendentif lune"));

        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        // In the default mode the first item takes half the grid's spans; the display mode menu
        // item switches to full-width items.
        assertEquals(grid.getSpanCount() / 2, grid.getSpanSizeLookup().getSpanSize(0));
        shadowOf(a).clickMenuItem(R.id.action_display_mode);
        assertEquals(grid.getSpanCount(), grid.getSpanSizeLookup().getSpanSize(0));
    }

    @Test
    public void freeShippingPriceRangeAndFacetItemsNarrowTheResultsAndResetWidensThem() {
        // The free_shipping=FR link alone narrows the results to two products.
        Activity a = open("alm:///search?free_shipping=FR");
        RecyclerView list = a.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> titles(list).size() == 2, 20000));
        assertEquals(List.of("Bol en céramique émaillée", "Doudou lapin"), sorted(titles(list)));

        SearchFiltersDialogFragment dialog = openFilters(a);
        RecyclerView facets = page(dialog, 0);
        RangeBar price = (RangeBar) row(facets, R.id.range_bar, null);
        price.setRangePinsByValue(30, 40);
        // The pins are set by value, then an ACTION_UP touch is sent to the bar; the test relies
        // on that release to send the 30–40 range to the search.
        price.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(waitFor(() -> titles(list).size() == 1, 20000));
        assertEquals(List.of("Doudou lapin"), titles(list));
        assertTrue(texts(laidOut(facets)).contains("Between €30 and €40"));

        // The reset button sits in the view of the dialog's first page fragment; pressing it
        // brings all 8 products back and the facet names back to the list.
        dialog.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.dialog_reset_button).performClick();
        assertTrue(waitFor(() -> titles(list).size() == 8, 20000));
        assertTrue(texts(laidOut(facets)).containsAll(List.of("Categories", "Colors", "Materials")));

        row(facets, R.id.item_filter_layout, "Colors").performClick();
        row(page(dialog, 1), R.id.item_facet_layout, "Bleu").performClick();
        assertTrue(waitFor(() -> titles(list).size() == 2, 20000));
        assertEquals(List.of("Bol en céramique émaillée", "Écharpe en laine mérinos"), sorted(titles(list)));
        // Tapping the selected "Bleu" a second time deselects it, and the list returns to 8
        // products.
        row(page(dialog, 1), R.id.item_facet_layout, "Bleu").performClick();
        assertTrue(waitFor(() -> titles(list).size() == 8, 20000));

        row(facets, R.id.item_filter_layout, "Materials").performClick();
        row(page(dialog, 1), R.id.item_facet_layout, "Laiton").performClick();
        assertTrue(waitFor(() -> titles(list).size() == 2, 20000));
        assertEquals(List.of("Boucles d'oreilles étoiles", "Bracelet jonc doré"), sorted(titles(list)));
    }

    /** The view a user taps for a text: the text's first clickable ancestor, or else a clickable view of its list item. */
    private static View clickable(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        // Climbs from the first view showing the text until it finds one with a click listener or
        // reaches a list item, whose parent is the RecyclerView.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        // For a list item that has no listener itself, the first clickable view inside it is used;
        // null if there is none.
        return v.hasOnClickListeners() ? v : firstClickable(v);
    }

    /**
     * Depth-first search in child order, returning the view itself when it has a click listener,
     * else the first match among its descendants, else null.
     */
    private static View firstClickable(View v) {
        if (v.hasOnClickListeners()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = firstClickable(((ViewGroup) v).getChildAt(i));
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void homeCardsOpenTheProductsOrSellersTheirLinkLists() {
        Activity home = home();
        RecyclerView widgets = home.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> widgets.getAdapter().getItemCount() > 5, 20000));
        // The home list is scrolled to its last widget and laid out so the cards further down are
        // bound before their texts are searched.
        widgets.scrollToPosition(widgets.getAdapter().getItemCount() - 1);
        laidOut(widgets);
        clickable(home, "Les dernières créations").performClick();
        // The card's tap starts two activities in turn; the second one holds the product list.
        Activity products = next(next(home));
        RecyclerView list = products.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> titles(list).size() == 8, 20000));
        assertEquals("Body bébé brodé", titles(list).get(0));

        // The home list is laid out again before the second card is looked up.
        laidOut(widgets);
        clickable(home, "Voir les créateurs").performClick();
        Activity sellers = next(next(home));
        assertTrue(waitFor(() -> shown(sellers).containsAll(List.of("atelierlune", "fildesoie")), 20000));

        // The api link carries its provider, target type, method and path as URL-encoded JSON; the
        // screen must show both sellers and one product of each.
        Activity api = open("alm:///api?data=" + Uri.encode("{\"url_data_provider\": \"api\", \"target_type\": \"sellers\", \"method\": \"GET\", \"link\": \"/home/widgets/4/sellers\"}"));
        assertTrue(waitFor(() -> shown(api).containsAll(List.of("atelierlune", "Collier croissant de lune", "fildesoie", "Sac cabas en lin")), 20000));
    }

    @Test
    public void aProductLikedFromTheFeedJoinsTheFavouritesAndAnUnlikedSellerLeavesThem() {
        // The feed and favourites need a signed-in user.
        signIn("claire@example.test", "claire-pass1");
        Activity feed = open("alm:///activity_feed");
        assertTrue(waitFor(() -> shown(feed).contains("Bracelet jonc doré"), 20000));
        ArrayList<View> found = new ArrayList<>();
        feed.getWindow().getDecorView().findViewsWithText(found, "Bracelet jonc doré", View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // Climbs to the list item so the like button of that product's own row is clicked.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.findViewById(R.id.product_like_button).performClick();
        // After the like, the title must appear twice in the feed, and the server's
        // favoriteProducts of user 1 must contain a 3 in its text form.
        assertTrue(waitFor(() -> Collections.frequency(shown(feed), "Bracelet jonc doré") == 2, 20000));
        assertTrue(server.state().get("users", 1).get("favoriteProducts").toString().contains("3"));

        Activity sellers = open("alm:///favorite_sellers");
        assertTrue(waitFor(() -> sellers.findViewById(R.id.seller_like_button) != null, 20000));
        // Unliking the only favourite seller empties favoriteSellers on the server and removes the
        // row, so no like button remains.
        sellers.findViewById(R.id.seller_like_button).performClick();
        assertTrue(waitFor(() -> server.state().get("users", 1).get("favoriteSellers").size() == 0, 20000));
        assertTrue(waitFor(() -> sellers.findViewById(R.id.seller_like_button) == null, 20000));
    }

    /**
     * Returns the SuggestionFragment's list laid out, so its texts reflect the latest query; null
     * when no such fragment is attached.
     */
    private static RecyclerView suggestions(Activity a) {
        for (Fragment f : ((SearchActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof SuggestionFragment) {
                return laidOut(f.getView().findViewById(R.id.recycler_view));
            }
        }
        return null;
    }

    @Test
    public void theSearchBoxSuggestsQueriesAndShopsAndASubmittedSuggestionBecomesARecentSearch() {
        Activity a = open("alm:///search");
        RecyclerView list = results(a).getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> titles(list).size() == 8, 20000));
        MenuItem box = ((SearchActivity) a).getToolbar().getMenu().findItem(R.id.action_search);
        box.expandActionView();
        ((SearchView) box.getActionView()).setQuery("lune", false);
        assertTrue(waitFor(() -> texts(suggestions(a)).containsAll(List.of("Collier croissant de lune", "L'Atelier de la Lune")), 20000));

        // Tapping a product suggestion runs that search, collapses the search box and stores a
        // recent search; the recent-search cursor is polled for up to 5 s.
        row(suggestions(a), R.id.item_text_layout, "Collier croissant de lune").performClick();
        assertTrue(waitFor(() -> titles(list).equals(List.of("Collier croissant de lune")), 20000));
        assertFalse(box.isActionViewExpanded());
        assertTrue(waitFor(() -> !RecentSearchesUtil.moveToFirstAndCheckIsEmpty(RecentSearchesUtil.getCursor("")), 5000));

        // Reopening the box with an empty query lists the stored recent search, and tapping it
        // runs the same search again.
        box.expandActionView();
        assertTrue(texts(suggestions(a)).contains("Collier croissant de lune"));
        row(suggestions(a), R.id.item_text_layout, "Collier croissant de lune").performClick();
        assertTrue(waitFor(() -> titles(list).equals(List.of("Collier croissant de lune")), 20000));
    }

    @Test
    public void aQueryWithoutSuggestionIsSearchedAsTypedAndTheRecentSearchesHeaderClearsThem() {
        Activity a = open("alm:///search");
        MenuItem box = ((SearchActivity) a).getToolbar().getMenu().findItem(R.id.action_search);
        box.expandActionView();
        ((SearchView) box.getActionView()).setQuery("lune", false);
        assertTrue(waitFor(() -> texts(suggestions(a)).contains("L'Atelier de la Lune"), 20000));
        // the first shop's avatar, as its row shows it once loaded
        ((RoundedImageView) row(suggestions(a), R.id.info_image, "L'Atelier de la Lune")).getImageView()
                .setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ((SearchView) box.getActionView()).setQuery("introuvable", false);
        // Waits until the shop's row has left the list, so the next shop can be bound to the same
        // recycled row.
        assertTrue(waitFor(() -> !texts(suggestions(a)).contains("L'Atelier de la Lune"), 20000));
        // the shop's row, used again for a shop without avatar, shows none
        server.state().get("users", 3).remove("avatar");
        ((SearchView) box.getActionView()).setQuery("soie", false);
        assertTrue(waitFor(() -> texts(suggestions(a)).containsAll(List.of("Suggestion empty: soie", "Fil de Soie")), 20000));
        Drawable avatar = ((RoundedImageView) row(suggestions(a), R.id.info_image, "Fil de Soie")).getImageView().getDrawable();
        // The recycled row must not keep the bitmap set above: the drawable's bitmap is expected
        // to be null.
        assertNull(((BitmapDrawable) avatar).getBitmap());
        // The empty-suggestion row submits the typed text "soie" as it stands, storing it as a
        // recent search and listing 5 products.
        row(suggestions(a), R.id.item_suggestion_empty_layout, null).performClick();
        assertTrue(waitFor(() -> !RecentSearchesUtil.moveToFirstAndCheckIsEmpty(RecentSearchesUtil.getCursor("")), 5000));
        RecyclerView list = results(a).getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> titles(list).size() == 5, 20000));

        box.expandActionView();
        RecyclerView recent = suggestions(a);
        assertEquals(List.of("soie"), texts(recent));
        // The list is drawn once before the touches; a down at (10, 10) then an up 50 ms later
        // taps the recent searches header, after which the stored searches must be empty.
        recent.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        recent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        recent.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(RecentSearchesUtil.moveToFirstAndCheckIsEmpty(RecentSearchesUtil.getCursor("")));
    }

    @Test
    public void aSearchWithoutResultsOffersTheCategoriesAndOnePickedShowsItsProducts() {
        Activity a = open("alm:///search?query=introuvable");
        String action = a.getString(R.string.search_placeholder_action);
        // A query with no results shows the placeholder action, whose click lists the categories;
        // picking "Mode" shows that category's two products.
        assertTrue(waitFor(() -> shown(a).contains(action), 20000));
        clickable(a, action).performClick();
        assertTrue(waitFor(() -> shown(a).contains("Mode"), 5000));
        clickable(a, "Mode").performClick();
        RecyclerView list = results(a).getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> sorted(titles(list)).equals(List.of("Sac cabas en lin", "Écharpe en laine mérinos")), 20000));
    }
}
