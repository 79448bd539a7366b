package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.activity.ProductInfoActivity;
import com.etsy.alittle.android.fragment.connection.ConnectionDialogFragment;
import com.etsy.alittle.android.fragment.profile.ProfileFilterDialogFragment;
import com.etsy.alittle.android.fragment.reporting.SellerReportDialogFragment;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;


import org.junit.Test;

import java.util.List;

/**
 * Server-side effects are checked through server.state(), so an assertion there proves a request
 * actually reached the server, not only that the UI changed.
 */
public class ProductJobsTest extends AppTestBase {

    /** The fragment of that class (dialogs included) added anywhere under the activity, once its view exists. */
    public static <T extends Fragment> T shown(AppCompatActivity a, Class<T> type) {
        // A one-element array lets the lambda below store the match, since a lambda can only
        // capture effectively final locals; the unchecked cast is harmless because only find's
        // type.cast result is ever stored.
        T[] found = (T[]) new Fragment[1];
        // Requiring a non-null view as well as a match matters because callers call
        // getView().findViewById right away. The lookup reruns on every poll, so a fragment added
        // later is still found. The last lookup is returned whatever waitFor reports, so a caller
        // can receive null.
        waitFor(() -> (found[0] = find(a.getSupportFragmentManager().getFragments(), type)) != null
                && found[0].getView() != null, 5000);
        return found[0];
    }

    /**
     * Depth-first search: each fragment is tested, then its child fragment manager is searched
     * before moving to the next sibling, so the first added match in list order wins; an empty
     * list gives null.
     */
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            // Only fragments currently added count, so a dismissed dialog of the same class that
            // is still listed is skipped.
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            // Children are searched only under added fragments.
            T inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void theProductLinkShowsItsPriceDiscountDescriptionSellerAndShopProducts() {
        Activity page = open("alm:///products/2");

        assertTrue(shows(page, "Petites étoiles en laiton doré à l'or fin, crochets en argent."));
        // texts gathers every string in the window; passing seen.toString() as the message prints
        // all of them if the title is missing.
        List<String> seen = texts(page.getWindow().getDecorView());
        assertTrue(seen.toString(), seen.contains("Boucles d'oreilles étoiles"));
        // The three values tie together: 28 reduced by 20 % is 28 × 0.8 = 22.40, so the sale
        // price, the original price and the percentage must each appear as a separate text.
        assertTrue(seen.contains("€22.40") && seen.contains("€28") && seen.contains("-20 %"));
        assertTrue(seen.contains("L'Atelier de la Lune"));
        // This title belongs to another product of the same shop, so it checks the shop-products
        // section.
        assertTrue(shows(page, "Bracelet jonc doré"));
    }

    @Test
    public void theDeliveryRowOfTheProductOpensItsShippingDetails() {
        Activity page = open("alm:///products/1");
        // The click below targets child index 1, so the list must hold more than one row before it
        // is touched.
        assertTrue(waitFor(() -> ((ViewGroup) page.findViewById(R.id.list_payment_info)).getChildCount() > 1, 10000));

        ((ViewGroup) page.findViewById(R.id.list_payment_info)).getChildAt(1).performClick();
        // The click reaches ProductInfoActivity only after one intermediate started activity, so
        // next is applied twice; the instanceof check confirms where the second hop lands.
        Activity details = next(next(page));

        assertTrue(details instanceof ProductInfoActivity);
        assertTrue(shows(details, "France"));
    }

    @Test
    public void theCommentsLinkListsTheCommentsAndAddsANewOne() {
        signIn("claire@example.test", "claire-pass1");
        AppCompatActivity comments = (AppCompatActivity) open("alm:///products/1/comments");
        assertTrue(shows(comments, "Est-il possible d'avoir une chaîne de 50 cm ?"));

        // clickMenuItem calls the activity's options-menu handler directly, so no toolbar has to
        // be rendered.
        shadowOf(comments).clickMenuItem(R.id.add_comment_button);
        // shown waits until the dialog's view exists, which is why getView() below cannot be null
        // when the wait succeeds.
        DialogFragment add = shown(comments, com.etsy.alittle.android.fragment.comment.AddCommentDialogFragment.class);
        ((EditText) add.getView().findViewById(R.id.add_comment_content)).setText("Livré avant Noël ?");
        add.getView().findViewById(R.id.add_comment_button).performClick();

        // Counting comments whose message equals the typed text, and expecting exactly one, shows
        // the post was sent once and not duplicated.
        assertTrue(waitFor(() -> server.state().where("comments", c -> "Livré avant Noël ?".equals(c.path("message").asText())).size() == 1, 10000));
        assertTrue(shows(comments, "Livré avant Noël ?"));
    }

    @Test
    public void aSizeChosenOnTheProductGoesToTheCartAndItsCounter() {
        signIn("claire@example.test", "claire-pass1");
        AppCompatActivity page = (AppCompatActivity) open("alm:///products/8");
        // The add-to-cart button only gets its listener once the product has loaded; a click
        // before that would do nothing.
        assertTrue(waitFor(() -> page.findViewById(R.id.add_to_cart_button).hasOnClickListeners(), 10000));
        android.widget.Spinner sizes = page.findViewById(R.id.product_size_large);
        // Tapping the size layout comes before setSelection. Position 1 is expected to end up as
        // "3-6m" in the cart item below, while the next test shows position 0 gives "0-3m".
        page.findViewById(R.id.size_layout_large).performClick();
        sizes.setSelection(1);
        // Gives the spinner's selection callback time to run before the add-to-cart click reads
        // the chosen size.
        settle(200);

        page.findViewById(R.id.add_to_cart_button).performClick();

        assertTrue(waitFor(() -> server.state().all("cartItems").size() == 1, 10000));
        ObjectNode item = server.state().all("cartItems").get(0);
        assertEquals(8, item.path("productId").asInt());
        assertEquals(1, item.path("quantity").asInt());
        assertEquals("3-6m", item.path("size").asText());
        // The in-app counter updates separately from the server record, so it is awaited on its
        // own.
        assertTrue(waitFor(() -> AppInstance.getCounters().getCartProducts() == 1, 5000));

        // The home's toolbar shows the count and opens the cart.
        HomeActivity home = home();
        // The toolbar menu may be inflated after the home screen appears, so the cart item is
        // awaited before its action view is read.
        assertTrue(waitFor(() -> home.getToolbar().getMenu().findItem(R.id.action_cart) != null, 5000));
        // The cart item's action view is a TextView whose text is the counter, here "1" for the
        // single added item.
        TextView cart = (TextView) home.getToolbar().getMenu().findItem(R.id.action_cart).getActionView();
        assertEquals("1", cart.getText().toString());
        cart.performClick();
        // The cart opens after two started activities and must list product 8's title, the item
        // just added.
        assertTrue(shows(next(next(home)), "Body bébé brodé"));
    }

    @Test
    public void withoutAChoiceTheFirstSizeGoesToTheCart() {
        signIn("claire@example.test", "claire-pass1");
        Activity page = open("alm:///products/8");
        assertTrue(waitFor(() -> page.findViewById(R.id.add_to_cart_button).hasOnClickListeners(), 10000));

        page.findViewById(R.id.add_to_cart_button).performClick();

        assertTrue(waitFor(() -> server.state().all("cartItems").size() == 1, 10000));
        // With no setSelection call the spinner stays at position 0, so the cart item records the
        // first size.
        assertEquals("0-3m", server.state().all("cartItems").get(0).path("size").asText());
    }

    @Test
    public void theHeartFavouritesTheProductThenUnfavouritesIt() {
        signIn("claire@example.test", "claire-pass1");
        Activity page = open("alm:///products/2");
        View heart = page.findViewById(R.id.product_like_button);
        assertTrue(waitFor(heart::hasOnClickListeners, 10000));

        heart.performClick();
        // User 1's favoriteProducts is read as JSON text and searched for product 2's id.
        assertTrue(waitFor(() -> server.state().get("users", 1).path("favoriteProducts").toString().contains("2"), 10000));
        // The pause lets the first toggle complete, so the second tap toggles back instead of
        // overlapping the first request.
        settle(300);
        heart.performClick();
        assertTrue(waitFor(() -> !server.state().get("users", 1).path("favoriteProducts").toString().contains("2"), 10000));
    }

    @Test
    public void aSignedOutHeartAsksForTheSignInAndThenFavouritesTheProduct() {
        // No signIn here, so tapping the heart must go through the sign-in gate.
        AppCompatActivity page = (AppCompatActivity) open("alm:///products/4");
        View heart = page.findViewById(R.id.product_like_button);
        assertTrue(waitFor(heart::hasOnClickListeners, 10000));

        heart.performClick();
        settle(300);
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag(ConnectionDialogFragment.TAG));
        // After signing in at the gate the pending favourite is applied for the signed-in account,
        // which the server shows as user 2.
        signInAtGate(page, "lune@example.test", "lune-pass2");
        assertTrue(waitFor(() -> server.state().get("users", 2).path("favoriteProducts").toString().contains("4"), 10000));
    }

    @Test
    public void theHeartOfAFavouriteShopUnfavouritesItsSellerThenFavouritesItAgain() {
        signIn("claire@example.test", "claire-pass1");
        // The local is named home although the link opens the favourite sellers screen.
        AppCompatActivity home = (AppCompatActivity) open("alm:///favorite_sellers");
        com.etsy.alittle.android.fragment.feed.FavoriteShopsFragment shops = shown(home, com.etsy.alittle.android.fragment.feed.FavoriteShopsFragment.class);
        // findViewById returns the first heart in the list, so the first favourite shop is
        // toggled.
        assertTrue(waitFor(() -> shops.getView().findViewById(R.id.seller_like_button) != null
                && shops.getView().findViewById(R.id.seller_like_button).hasOnClickListeners(), 10000));
        View heart = shops.getView().findViewById(R.id.seller_like_button);

        heart.performClick();
        // The order is the reverse of the product test: seller 2 is already a favourite of user 1,
        // so the first tap removes it and the second adds it back.
        assertTrue(waitFor(() -> !server.state().get("users", 1).path("favoriteSellers").toString().contains("2"), 10000));
        settle(300);
        heart.performClick();
        assertTrue(waitFor(() -> server.state().get("users", 1).path("favoriteSellers").toString().contains("2"), 10000));
    }

    @Test
    public void shareOffersTheProductLinkToOtherApps() {
        Activity page = open("alm:///products/2");
        assertTrue(shows(page, "Boucles d'oreilles étoiles"));

        shadowOf(page).clickMenuItem(R.id.action_share);

        // getNextStartedActivity reads the chooser intent from the shadow's record without
        // launching anything.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the path suffix is compared, so the host part of the shared link does not matter.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p/2"));
    }

    @Test
    public void aReportOfTheProductReachesTheServer() {
        // No sign-in: the report is sent with an email typed into the dialog instead.
        AppCompatActivity page = (AppCompatActivity) open("alm:///products/2");
        assertTrue(waitFor(() -> page.findViewById(R.id.product_report).hasOnClickListeners(), 10000));

        page.findViewById(R.id.product_report).performClick();
        DialogFragment report = shown(page, com.etsy.alittle.android.fragment.reporting.ProductReportDialogFragment.class);
        ((EditText) report.getView().findViewById(R.id.report_email)).setText("visitor@example.test");
        ((EditText) report.getView().findViewById(R.id.report_reason)).setText("Photo copiée");
        report.getView().findViewById(R.id.report_button).performClick();

        assertTrue(waitFor(() -> server.state().all("reports").size() == 1, 10000));
        ObjectNode sent = server.state().all("reports").get(0);
        // resourceId 2 matches the products/2 link the report was made from.
        assertEquals(2, sent.path("resourceId").asInt());
        assertEquals("Photo copiée", sent.path("reason").asText());
        assertEquals("visitor@example.test", sent.path("email").asText());
    }

    private static List<String> grid(Activity shop) {
        return titles(shop.findViewById(R.id.recycler_view));
    }

    @Test
    public void theSellerLinkShowsTheShopProductsAndItsMenuOpensTheProfile() {
        Activity shop = open("alm:///sellers/2");
        // Seller 2 has exactly three products in the server data, so the grid is awaited at that
        // size before its titles are compared.
        assertTrue(waitFor(() -> grid(shop).size() == 3, 10000));
        assertTrue(grid(shop).containsAll(List.of("Collier croissant de lune", "Boucles d'oreilles étoiles", "Bracelet jonc doré")));
        // The seller's username, also used in the shared shop link below.
        assertTrue(shows(shop, "atelierlune"));

        shadowOf(shop).clickMenuItem(R.id.action_details);
        Activity profile = next(next(shop));
        assertTrue(shows(profile, "Bijoux en argent et laiton façonnés à la main à Lyon."));
        assertTrue(texts(profile.getWindow().getDecorView()).contains("Atelier de la Lune SARL"));
    }

    /**
     * Returns the row of the dialog's list whose item_facet_layout carries the given text.
     */
    private static View facetRow(DialogFragment dialog, String text) {
        return row(dialog.getView().findViewById(R.id.recycler_view), R.id.item_facet_layout, text);
    }

    @Test
    public void theShopsCategoryFilterNarrowsItsProductsAndTheSortOrdersThem() {
        AppCompatActivity shop = (AppCompatActivity) open("alm:///sellers/3");
        assertTrue(waitFor(() -> grid(shop).size() == 5, 10000));

        shadowOf(shop).clickMenuItem(R.id.action_filter);
        DialogFragment filter = shown(shop, ProfileFilterDialogFragment.class);
        // The facet label carries its count; the grid is expected to shrink to the same two
        // products.
        facetRow(filter, "Enfants (2)").performClick();
        assertTrue(waitFor(() -> grid(shop).size() == 2, 10000));
        assertTrue(grid(shop).containsAll(List.of("Doudou lapin", "Body bébé brodé")));
        // Filter and sort both use ProfileFilterDialogFragment, so the filter is dismissed and
        // given time to go before shown looks up the sort dialog; otherwise the old dialog could
        // be found.
        filter.dismiss();
        settle(300);

        shadowOf(shop).clickMenuItem(R.id.action_sort);
        DialogFragment sort = shown(shop, ProfileFilterDialogFragment.class);
        facetRow(sort, shop.getString(R.string.price_desc)).performClick();
        // The sort applies to the still-filtered two products: price descending puts Doudou lapin
        // first, ascending reverses the pair, so the category filter survives the sort.
        assertTrue(waitFor(() -> grid(shop).equals(List.of("Doudou lapin", "Body bébé brodé")), 10000));
        facetRow(sort, shop.getString(R.string.price_asc)).performClick();
        assertTrue(waitFor(() -> grid(shop).equals(List.of("Body bébé brodé", "Doudou lapin")), 10000));
    }

    @Test
    public void theShopIsSharedWithItsLinkAndAReportOfTheSellerReachesTheServer() {
        AppCompatActivity shop = (AppCompatActivity) open("alm:///sellers/2");
        assertTrue(shows(shop, "atelierlune"));

        shadowOf(shop).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(shop).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shop is shared by its username path rather than its numeric id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/shop/atelierlune"));

        shadowOf(shop).clickMenuItem(R.id.action_report);
        DialogFragment report = shown(shop, SellerReportDialogFragment.class);
        ((EditText) report.getView().findViewById(R.id.report_email)).setText("visitor@example.test");
        ((EditText) report.getView().findViewById(R.id.report_reason)).setText("Faux créateur");
        report.getView().findViewById(R.id.report_button).performClick();
        assertTrue(waitFor(() -> server.state().all("reports").size() == 1, 10000));
        ObjectNode sent = server.state().all("reports").get(0);
        // resourceType separates seller reports from product reports; resourceId 2 matches the
        // sellers/2 link.
        assertEquals("seller", sent.path("resourceType").asText());
        assertEquals(2, sent.path("resourceId").asInt());
    }

    @Test
    public void theEvaluationsLinkListsTheSellersEvaluations() {
        Activity evaluations = open("alm:///sellers/2/evaluations");

        assertTrue(shows(evaluations, "Collier superbe, envoi rapide."));
    }
}
