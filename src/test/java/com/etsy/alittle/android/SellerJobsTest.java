/*
 * Robolectric tests drive the seller screens against the fake server state: the catalog and its
 * search, the product form, photos, shipping fee profiles and stats. Most tests sign in with the
 * seller account, open a link or a drawer item, fill fields through dialogs that the form adds to
 * its child fragment manager, press the action button and wait for the server data to change.
 * Screens started for a result, such as the profile list, the photo form and the fee form, get
 * their result passed back by hand with receiveResult, since the tests never resume the caller.
 * The helpers at the end type into dialogs, tick list rows, choose popup menu items and find rows
 * and views by type.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.deeplinkdispatch.DeepLinkActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.activity.SearchCatalogActivity;
import com.etsy.alittle.android.fragment.catalog.CatalogProductQuantityDialogFragment;
import com.etsy.alittle.android.fragment.catalog.CatalogResultsFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.OffsetDateTime;

public class SellerJobsTest extends AppTestBase {

    /**
     * Hides the base class's static open and adds a 300 ms settle, so the new screen has started
     * its first loads before the test looks at it.
     */
    public static Activity open(String link) {
        Activity a = AppTestBase.open(link);
        settle(300);
        return a;
    }

    /**
     * Signs in as the seller, then opens the home screen on the given navigation drawer item.
     */
    private static HomeActivity sellerDrawer(int item) {
        signIn("lune@example.test", "lune-pass2");
        return drawer(item);
    }

    public static boolean shows(Activity a, String text) {
        // Returns false after 15 s instead of failing, so callers wrap it in assertTrue.
        return waitFor(() -> texts(a.getWindow().getDecorView()).contains(text), 15000);
    }

    /** Types text in the form dialog the click opened (child of the product form) and submits it. */
    private static void type(Fragment form, String tag, int editId, String text) {
        // The settle lets the click's dialog transaction run before the lookup; a tag with no
        // dialog shown gives null and a NullPointerException.
        settle(300);
        DialogFragment d = (DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag);
        ((TextView) d.getDialog().findViewById(editId)).setText(text);
        d.getDialog().findViewById(R.id.dialog_submit_button).performClick();
        settle(300);
    }

    /**
     * The fragment in content_frame is the form whose child manager holds the field dialogs.
     */
    private static Fragment form(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theCatalogListsTheSellersProductsAndItsSearchFiltersThemByState() {
        HomeActivity home = sellerDrawer(R.id.navigation_item_catalog);
        assertTrue(shows(home, "Bracelet jonc doré"));
        assertTrue(shows(home, "Bague lune"));

        SearchCatalogActivity search = (SearchCatalogActivity) open("alm:///catalog/search");
        Spinner status = search.findViewById(R.id.catalog_status_spinner);
        // The status spinner is filled by a load, so the test waits for its three entries before
        // choosing index 2.
        assertTrue(waitFor(() -> status.getAdapter() != null && status.getAdapter().getCount() == 3, 8000));
        status.setSelection(2);
        settle(200);
        search.findViewById(R.id.catalog_search_button).performClick();
        CatalogResultsFragment results = null;
        // Keeps the last CatalogResultsFragment found; the search button must have added one, or
        // the getView call below fails.
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof CatalogResultsFragment) {
                results = (CatalogResultsFragment) f;
            }
        }
        View list = results.getView();
        assertTrue(waitFor(() -> texts(list).contains("Bague lune"), 8000));
        // The filtered list shows "Bague lune" but not the bracelet, which the unfiltered catalog
        // listed above.
        assertFalse(texts(list).contains("Bracelet jonc doré"));
    }

    @Test
    public void aQuantitySetToZeroFromTheCatalogIsSavedOnceConfirmedForAnOnlineProduct() {
        HomeActivity home = sellerDrawer(R.id.navigation_item_catalog);
        assertTrue(shows(home, "Bracelet jonc doré"));
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, "Bracelet jonc doré", View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // Climbs to the list row of that product so the amount frame of its own row is used.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        ((android.view.ViewGroup) row.findViewById(R.id.catalog_product_amount_frame)).getChildAt(0).performClick();
        settle(300);
        // The quantity dialog is taken as the latest dialog shown, after the 300 ms settle.
        android.app.Dialog quantity = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // An emptied field is refused with an error instead of leaving the waiting dialog up.
        ((TextView) quantity.findViewById(R.id.dialog_edit_text)).setText("");
        quantity.findViewById(R.id.dialog_submit_button).performClick();
        settle(300);
        Fragment dialog = all(home.getSupportFragmentManager(), CatalogProductQuantityDialogFragment.class, new java.util.ArrayList<>()).get(0);
        // After the empty submit, the loading dialog found by its tag reports status 0.
        assertEquals(0, ((LoadingDialogFragment) dialog.getChildFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG)).getStatus());
        // A 3.5 s settle runs before the dialog is used again.
        settle(3500);
        ((TextView) quantity.findViewById(R.id.dialog_edit_text)).setText("0");
        quantity.findViewById(R.id.dialog_submit_button).performClick();
        settle(300);
        // Submitting 0 alone changes nothing on the server: product 3 keeps quantity 2 until the
        // confirmation dialog's positive button is pressed.
        assertEquals(2, server.state().get("products", 3).path("quantity").asInt());

        ((MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> server.state().get("products", 3).path("quantity").asInt() == 0, 8000));
    }

    @Test
    public void editingAProductSavesItsNewTitleOnTheServer() {
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/1");
        assertTrue(shows(a, "Collier croissant de lune"));
        a.findViewById(R.id.catalog_product_title).performClick();
        // The title is typed in the form's title dialog, and the action button then saves the
        // whole product.
        type(form(a), "titleCatalogProductDialog", R.id.dialog_product_form_edit_text, "Collier croissant lune argent martelé");
        a.findViewById(R.id.catalog_product_action_button).performClick();

        assertTrue(waitFor(() -> server.state().get("products", 1).path("title").asText().equals("Collier croissant lune argent martelé"), 8000));
    }

    @Test
    public void aProductWithoutCategoriesStillOpensInTheForm() {
        // Product 1 loses its categories before the form loads it, and the form must still show
        // its title.
        server.state().get("products", 1).remove("categories");
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/1");
        assertTrue(shows(a, "Collier croissant de lune"));
    }

    @Test
    public void aNewProductIsRefusedWithTheServersErrorsOnTheirFields() {
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/new");
        // The product count is kept so the test can check that the refused form created nothing.
        int before = server.state().all("products").size();
        a.findViewById(R.id.catalog_product_title).performClick();
        // fewer than five words of three letters: the title is not taken
        type(form(a), "titleCatalogProductDialog", R.id.dialog_product_form_edit_text, "Bague");
        // The short title is not copied into the form, so the title view stays empty.
        assertTrue(((TextView) a.findViewById(R.id.product_title)).getText().length() == 0);
        type(form(a), "titleCatalogProductDialog", R.id.dialog_product_form_edit_text, "Bague fine argent massif ciselée");
        a.findViewById(R.id.catalog_product_action_button).performClick();

        TextView priceError = a.findViewById(R.id.product_price_error_text);
        // The server's errors land under their fields: the price and category messages are shown,
        // while the title error stays INVISIBLE since the title was valid.
        assertTrue(waitFor(() -> priceError.getText().toString().equals("Le prix doit être positif"), 8000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.product_price_error).getVisibility());
        assertEquals("Choisissez une catégorie", ((TextView) a.findViewById(R.id.product_categories_error_text)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.product_title_error).getVisibility());
        assertEquals(before, server.state().all("products").size());
    }

    @Test
    public void aNewProductTakesTheValuesPickedInEachOfItsFieldsDialogs() {
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/new");
        Fragment f = form(a);
        a.findViewById(R.id.catalog_product_title).performClick();
        // Each field opens its own dialog, found by the tag passed to type or check; the tags are
        // used as the form spells them, including "MaterialsCatalogProductDialog".
        type(f, "titleCatalogProductDialog", R.id.dialog_product_form_edit_text, "Body coton brodé main bébé");
        a.findViewById(R.id.catalog_product_price).performClick();
        type(f, "priceCatalogProductDialog", R.id.dialog_edit_text, "24,5");
        a.findViewById(R.id.catalog_product_quantity).performClick();
        type(f, "quantityCatalogProductDialog", R.id.dialog_edit_text, "4");
        a.findViewById(R.id.catalog_product_description).performClick();
        String text = "Body en coton bio doux brodé main avec une petite lune pour bébé, manches courtes, pressions sur les côtés, lavable trente degrés.";
        type(f, "descriptionCatalogProductDialog", R.id.dialog_product_form_edit_text, text);
        a.findViewById(R.id.catalog_product_categories).performClick();
        check(f, "categoriesCatalogProductDialog", "Enfants", "Vêtements bébé");
        // The sizes row only becomes visible once a category with sizes is picked.
        assertTrue(waitFor(() -> a.findViewById(R.id.catalog_product_sizes).getVisibility() == View.VISIBLE, 8000));
        a.findViewById(R.id.catalog_product_sizes).performClick();
        check(f, "sizesCatalogProductDialog", "0-3 mois", "3-6 mois");
        a.findViewById(R.id.catalog_product_materials).performClick();
        check(f, "MaterialsCatalogProductDialog", "Coton", "Cuir");
        a.findViewById(R.id.catalog_product_colors).performClick();
        check(f, "colorsCatalogProductDialog", "Blanc", "Beige");
        a.findViewById(R.id.catalog_product_style).performClick();
        check(f, "styleCatalogProductDialog", "Rétro");
        a.findViewById(R.id.catalog_product_event).performClick();
        check(f, "eventCatalogProductDialog", "Naissance");
        a.findViewById(R.id.catalog_product_recipient).performClick();
        check(f, "recipientCatalogProductDialog", "Bébé");
        profile(a, "Bijoux France et Belgique");
        a.findViewById(R.id.catalog_product_action_button).performClick();

        // The new product is the tenth; its fields are read back by id 10.
        assertTrue(waitFor(() -> server.state().all("products").size() == 10, 8000));
        com.fasterxml.jackson.databind.JsonNode p = server.state().get("products", 10);
        // The typed price "24,5" must be stored as 24.5, the quantity as 4, the picked shipping
        // profile as 1, and each label picked in a dialog as the value shown in the expected
        // string.
        assertEquals("Body coton brodé main bébé 24.5 4 1 [\"4\",\"42\"] [\"0-3m\",\"3-6m\"] [\"coton\",\"cuir\"] [\"white\",\"#f5f5dc\"] retro naissance bebe",
                p.path("title").asText() + " " + p.path("price") + " " + p.path("quantity") + " " + p.path("shippingFeeProfile") + " " + p.path("categories") + " " + p.path("sizes")
                        + " " + p.path("materials") + " " + p.path("colors") + " " + p.path("style").asText() + " " + p.path("event").asText() + " " + p.path("recipient").asText());
        assertEquals(text, p.path("description").asText());
    }

    @Test
    public void theSizeRowFollowsTheCategoryWhoseChangeDropsTheSizesAndAThirdLevelIsPickedUnderItsParents() {
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/new");
        Fragment f = form(a);
        View sizes = a.findViewById(R.id.catalog_product_sizes);
        // A new product starts with the sizes row GONE.
        assertEquals(View.GONE, sizes.getVisibility());
        a.findViewById(R.id.catalog_product_categories).performClick();
        check(f, "categoriesCatalogProductDialog", "Enfants", "Vêtements bébé");
        assertTrue(waitFor(() -> sizes.getVisibility() == View.VISIBLE, 8000));
        sizes.performClick();
        check(f, "sizesCatalogProductDialog", "0-3 mois");
        a.findViewById(R.id.catalog_product_categories).performClick();
        // Switching to a category without sizes hides the row; coming back shows it again with an
        // empty value, so the size picked earlier is not kept.
        check(f, "categoriesCatalogProductDialog", "Enfants", "Doudous");
        assertTrue(waitFor(() -> sizes.getVisibility() == View.GONE, 8000));
        a.findViewById(R.id.catalog_product_categories).performClick();
        check(f, "categoriesCatalogProductDialog", "Enfants", "Vêtements bébé");
        assertTrue(waitFor(() -> sizes.getVisibility() == View.VISIBLE, 8000));
        assertEquals("", ((TextView) a.findViewById(R.id.product_sizes)).getText().toString());

        a.findViewById(R.id.catalog_product_categories).performClick();
        // A third-level category is reached by tapping its two parents first, and the form shows
        // the path joined with " > ".
        check(f, "categoriesCatalogProductDialog", "Maison", "Décoration murale", "Miroirs");
        assertTrue(waitFor(() -> sizes.getVisibility() == View.GONE, 8000));
        assertEquals("Maison > Décoration murale > Miroirs", ((TextView) a.findViewById(R.id.product_categories)).getText().toString());
    }

    @Test
    public void statsShowTheFiguresOfTheSellersRecentViewsAndOrders() {
        String yesterday = OffsetDateTime.now().minusDays(1).withNano(0).toString();
        // Four views of product 1 and one paid order of 48.5, all dated yesterday, feed the
        // default period.
        for (int i = 0; i < 4; i++) {
            server.state().insert("productViews", server.state().newObject().put("productId", 1).put("sellerId", 2).put("createdAt", yesterday));
        }
        server.state().insert("orders", server.state().newObject().put("buyerId", 1).put("sellerId", 2).put("status", "paid")
                .put("createdAt", yesterday).put("paidAt", yesterday).put("total", 48.5));
        HomeActivity home = sellerDrawer(R.id.navigation_item_stats);
        assertTrue(shows(home, "€48.50"));
        java.util.List<String> t = texts(home.getWindow().getDecorView());
        // The value shown right after the "Visits" label must be 4, and the rate "25 %" matches
        // one order for four visits.
        assertTrue(t.indexOf("Visits") >= 0 && t.get(t.indexOf("Visits") + 1).equals("4"));
        assertTrue(t.contains("25 %"));

        // a view ten days ago counts only in the config's 30-day period
        server.state().insert("productViews", server.state().newObject().put("productId", 2).put("sellerId", 2)
                .put("createdAt", OffsetDateTime.now().minusDays(10).withNano(0).toString()));
        ((android.support.design.widget.TabLayout) firstOf(home.getWindow().getDecorView(), android.support.design.widget.TabLayout.class)).getTabAt(2).select();
        assertTrue(waitFor(() -> {
            java.util.List<String> now = texts(home.getWindow().getDecorView());
            return now.get(now.indexOf("Visits") + 1).equals("5");
        }, 8000));

        View visits = findText(home.findViewById(R.id.stats_pager), "Visits");
        // Climbs to the stat's list row so its own help button is clicked; the dialog that opens
        // must show the visits explanation.
        while (!(visits.getParent() instanceof RecyclerView)) {
            visits = (View) visits.getParent();
        }
        visits.findViewById(R.id.stat_help).performClick();
        settle(300);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("How many times your products were viewed over the period."));
    }

    @Test
    public void aProductTakesAShippingFeeProfilePickedFromTheSellersProfiles() {
        // A second profile for seller 2 with one fee is inserted; the returned node supplies the
        // id the product must point to.
        com.fasterxml.jackson.databind.node.ObjectNode profile = server.state().insert("shippingFeeProfiles", server.state().newObject()
                .put("sellerId", 2).put("title", "Colis Europe").put("active", true));
        profile.putArray("fees").addObject().put("id", 10).put("country", "DE").put("mode", 1).put("price", 9.0).put("weight", 500);
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/1");
        assertTrue(shows(a, "Collier croissant de lune"));
        // The profile list is opened from the form and its result is passed back to the form.
        profile(a, "Colis Europe");
        a.findViewById(R.id.catalog_product_action_button).performClick();

        assertTrue(waitFor(() -> server.state().get("products", 1).path("shippingFeeProfile").asInt() == profile.get("id").asInt(), 8000));
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsUploadedWithTheProduct() throws Exception {
        // A 40x30 PNG is written with desktop ImageIO to a temp file, to stand as the picked
        // gallery image.
        java.io.File png = java.io.File.createTempFile("pick", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/9");
        assertTrue(shows(a, "Bague lune"));
        RecyclerView previews = a.findViewById(R.id.pictures_preview_recycler_view);
        previews.getChildAt(0).findViewById(R.id.photo_preview_layout).performClick();
        Activity photos = next(a);
        settle(500);
        // Both storage permissions are granted before the photo placeholder is tapped.
        shadowOf(photos.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView grid = photos.findViewById(R.id.photo_recycler_view);
        grid.getChildAt(0).findViewById(R.id.photo_placeholder).performClick();
        MaterialDialog add = (MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // without a camera the gallery is the positive action
        add.getActionButton(DialogAction.POSITIVE).performClick();
        // The gallery choice starts an ACTION_PICK intent; the file URI is returned to it as a
        // RESULT_OK result.
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle(300);
        photos.findViewById(R.id.photo_form_submit_button).performClick();
        // The photo form's result is handed to the product form, which started it for a result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        settle(300);
        a.findViewById(R.id.catalog_product_action_button).performClick();

        // the upload waits for the dialog's progress wheel, which moves only when it is drawn
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888));
        // Each loop draws every dialog attached to the form onto the canvas, then checks whether
        // product 9 holds one picture.
        assertTrue(waitFor(() -> {
            for (Fragment f : form(a).getChildFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    ((DialogFragment) f).getDialog().getWindow().getDecorView().draw(canvas);
                }
            }
            return server.state().get("products", 9).path("pictures").size() == 1;
        }, 15000));
    }

    @Test
    public void underItsConfigAProductIsDuplicatedIntoANewOne() {
        ((com.fasterxml.jackson.databind.node.ObjectNode) server.state().seed("flags")).putObject("DuplicateInventoryProduct")
                .put("enabled", true).put("duplicatePhotosAlert", false).putArray("propertiesToIgnore").add("id");
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/1");
        assertTrue(shows(a, "Collier croissant de lune"));
        a.findViewById(R.id.catalog_product_actions_button).performClick();
        // The product's actions menu is a popup; its duplicate item opens the copy's form.
        choose(a, R.id.action_duplicate_product);
        Activity copy = next(a);
        // The copy may first open a DeepLinkActivity, in which case the activity it starts next
        // holds the form.
        if (copy instanceof DeepLinkActivity) {
            copy = next(copy);
        }
        assertTrue(shows(copy, "Collier croissant de lune"));
        copy.findViewById(R.id.catalog_product_action_button).performClick();

        // Saving the copy leaves two products with the same title on the server.
        assertTrue(waitFor(() -> server.state().where("products", p -> p.path("title").asText().equals("Collier croissant de lune")).size() == 2, 10000));
    }

    @Test
    public void theSellerEditsAndDeletesItsShippingFeeProfiles() {
        // A profile of seller 2 with one fee is inserted, so it can be edited and then deleted.
        com.fasterxml.jackson.databind.node.ObjectNode profile = server.state().insert("shippingFeeProfiles", server.state().newObject()
                .put("sellerId", 2).put("title", "Colis Europe").put("active", true));
        profile.putArray("fees").addObject().put("id", 10).put("country", "DE").put("mode", 1).put("price", 9.0).put("weight", 500);
        signIn("lune@example.test", "lune-pass2");
        Activity profiles = open("alm:///shipping_fee_profiles");
        assertTrue(shows(profiles, "Colis Europe"));
        row(profiles, "Colis Europe").findViewById(R.id.shipping_profile_more_button).performClick();
        choose(profiles, R.id.action_edit);
        Activity form = next(profiles);
        settle(500);
        ((TextView) form.findViewById(R.id.shipping_profile_title).findViewById(R.id.info_secondary)).setText("Colis Europe express");
        form.findViewById(R.id.shipping_profile_add_save_button).performClick();
        // Waits on the node returned by insert until its title reads the edited value.
        assertTrue(waitFor(() -> profile.path("title").asText().equals("Colis Europe express"), 8000));

        // The row still matches "Colis Europe" because row matches on the start of a text.
        row(profiles, "Colis Europe").findViewById(R.id.shipping_profile_more_button).performClick();
        choose(profiles, R.id.action_remove);
        ((MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the positive answer, looking up the profile's id must return null.
        assertTrue(waitFor(() -> server.state().get("shippingFeeProfiles", profile.get("id").asInt()) == null, 8000));
    }

    @Test
    public void aProfileUsedByProductsAndAProductWithoutPhotoAreRefusedWithoutAsking() {
        Activity profiles = profiles();
        // Profile 1 is used by products: removing it is confirmed, yet it must still exist after 1
        // s.
        row(profiles, "Bijoux France et Belgique").findViewById(R.id.shipping_profile_more_button).performClick();
        choose(profiles, R.id.action_remove);
        ((MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle(1000);
        assertTrue(server.state().get("shippingFeeProfiles", 1) != null);

        // an unchanged offline product is published by the action button, which needs a photo
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/9");
        assertTrue(shows(a, "Bague lune"));
        a.findViewById(R.id.catalog_product_action_button).performClick();
        settle(1000);
        // Product 9 stays offline, and no requestedOnline field is added.
        assertEquals("offline", server.state().get("products", 9).path("status").asText());
        assertTrue(server.state().get("products", 9).path("requestedOnline").isMissingNode());
    }

    /**
     * Signs in as the seller and opens the profile list, waiting until the existing profile shows.
     */
    private FragmentActivity profiles() {
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity profiles = (FragmentActivity) open("alm:///shipping_fee_profiles");
        assertTrue(shows(profiles, "Bijoux France et Belgique"));
        return profiles;
    }

    /**
     * The add menu item opens the new-profile form in a new activity; 500 ms lets it load.
     */
    private static FragmentActivity newProfileForm(FragmentActivity profiles) {
        shadowOf(profiles).clickMenuItem(R.id.action_add);
        FragmentActivity form = next(profiles);
        settle(500);
        return form;
    }

    @Test
    public void aNewProfileTakesAFeeForACountryAndModePickedFromTheirListsAndIsListed() {
        FragmentActivity profiles = profiles();
        FragmentActivity form = newProfileForm(profiles);
        ((TextView) form.findViewById(R.id.shipping_profile_title).findViewById(R.id.info_secondary)).setText("Colis Suisse");
        // adding a fee to a new profile saves the profile first
        form.findViewById(R.id.shipping_mode_add_button).performClick();
        // Saving the profile runs first, so the fee activity only starts later; the test waits for
        // it.
        assertTrue(waitFor(() -> shadowOf(form).peekNextStartedActivity() != null, 8000));
        FragmentActivity fee = next(form);
        settle(500);
        fee.findViewById(R.id.shipping_mode_form_country_layout).performClick();
        pick(form(fee), "shippingCountriesDialog", "Suisse");
        fee.findViewById(R.id.shipping_mode_form_mode_layout).performClick();
        pick(form(fee), "shippingModesDialog", "Colissimo");
        // Ticking the free shipping switch here comes before the price and additional price
        // dialogs.
        fee.findViewById(R.id.shipping_mode_form_free_shipping_switch).performClick();
        fee.findViewById(R.id.shipping_mode_form_price_layout).performClick();
        type(form(fee), "shippingFeePriceDialog", R.id.dialog_edit_text, "6");
        fee.findViewById(R.id.shipping_mode_form_additional_price_layout).performClick();
        type(form(fee), "shippingFeeAdditionalPriceDialog", R.id.dialog_edit_text, "1,5");
        fee.findViewById(R.id.shipping_mode_form_save_button).performClick();
        assertTrue(waitFor(fee::isFinishing, 8000));
        // The fee form's result goes back to the profile form, and the profile form's result goes
        // back to the list after back is pressed.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(fee).getResultIntent());
        assertTrue(shows(form, "Shipping profile shipping modes shipping price: €6 €1.50"));
        form.onBackPressed();
        shadowOf(profiles).receiveResult(shadowOf(profiles).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());

        assertTrue(shows(profiles, "Colis Suisse"));
        assertTrue(texts(row(profiles, "Colis Suisse")).contains("Shipping profile item modes singular: 1"));
        // The saved profile is found by title; its fee must hold country code CH, mode 1 and
        // additional price 1.5, from the typed "1,5".
        com.fasterxml.jackson.databind.JsonNode saved = server.state().where("shippingFeeProfiles", p -> p.path("title").asText().equals("Colis Suisse")).get(0);
        assertEquals("CH", saved.path("fees").get(0).path("country").asText());
        assertEquals(1, saved.path("fees").get(0).path("mode").asInt());
        assertEquals(1.5, saved.path("fees").get(0).path("additionalPrice").asDouble(), 0);
    }

    @Test
    public void aNewProfileNeedsATitleTheSellerHasNotUsed() {
        FragmentActivity form = newProfileForm(profiles());
        TextView title = form.findViewById(R.id.shipping_profile_title).findViewById(R.id.info_secondary);
        int before = server.state().all("shippingFeeProfiles").size();
        // Two cases: a blank title must give "Missing parameters", and an existing title in lower
        // case must give the duplicate message.
        for (String[] c : new String[][]{{"  ", "Missing parameters"}, {"bijoux france et belgique", "Ce titre est déjà utilisé"}}) {
            title.setText(c[0]);
            form.findViewById(R.id.shipping_mode_add_button).performClick();
            settle(300);
            // The save dialog is found by its tag in the form's child manager; the test waits for
            // its message, then for it to remove itself.
            DialogFragment d = (DialogFragment) form(form).getChildFragmentManager().findFragmentByTag("formShippingProfileSaveDialog");
            assertTrue(waitFor(() -> texts(d.getDialog().getWindow().getDecorView()).contains(c[1]), 8000));
            assertTrue(waitFor(() -> !d.isAdded(), 8000));
        }
        // Neither case starts the fee activity or adds a profile.
        assertEquals(null, shadowOf(form).peekNextStartedActivity());
        assertEquals(before, server.state().all("shippingFeeProfiles").size());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aRelayFeeTakesThePriceComputedForItsCountryAndWeight() {
        // The h2000dp qualifier gives this test a 2000 dp screen height.
        Activity profiles = profiles();
        row(profiles, "Bijoux France et Belgique").findViewById(R.id.shipping_profile_more_button).performClick();
        choose(profiles, R.id.action_edit);
        Activity form = next(profiles);
        settle(500);
        form.findViewById(R.id.shipping_mode_add_button).performClick();
        FragmentActivity fee = next(form);
        settle(500);
        fee.findViewById(R.id.shipping_mode_form_country_layout).performClick();
        pick(form(fee), "shippingCountriesDialog", "Belgique");
        fee.findViewById(R.id.shipping_mode_form_weight_layout).performClick();
        type(form(fee), "shippingFeeWeightDialog", R.id.dialog_edit_text, "1500");
        fee.findViewById(R.id.shipping_mode_form_mode_layout).performClick();
        pick(form(fee), "shippingModesDialog", "Mondial Relay");
        ((MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TextView price = fee.findViewById(R.id.shipping_mode_form_price_value);
        // Belgium's rate for up to 2 kg
        assertTrue(waitFor(() -> price.getText().toString().equals("€7.40"), 8000));

        // a new weight computes it again; free shipping clears it, and unticking computes it again
        fee.findViewById(R.id.shipping_mode_form_weight_layout).performClick();
        type(form(fee), "shippingFeeWeightDialog", R.id.dialog_edit_text, "400");
        assertTrue(waitFor(() -> price.getText().toString().equals("€5.40"), 8000));
        fee.findViewById(R.id.shipping_mode_form_free_shipping_switch).performClick();
        assertEquals("", price.getText().toString());
        fee.findViewById(R.id.shipping_mode_form_free_shipping_switch).performClick();
        assertTrue(waitFor(() -> price.getText().toString().equals("€5.40"), 8000));
    }

    @Test
    public void photosMovedByDragAndRemovedReachTheProductInTheirNewOrder() {
        server.state().get("products", 1).withArray("pictures").add(3);
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/1");
        assertTrue(shows(a, "Collier croissant de lune"));
        ((RecyclerView) a.findViewById(R.id.pictures_preview_recycler_view)).getChildAt(0).findViewById(R.id.photo_preview_layout).performClick();
        Activity photos = next(a);
        settle(500);
        RecyclerView grid = photos.findViewById(R.id.photo_recycler_view);
        // the third photo is held and dragged over the first one: they swap
        View third = grid.getChildAt(2), first = grid.getChildAt(0);
        // A down event at the third photo, followed by its long click, starts the drag; the drag
        // events are then sent at the first photo's place.
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, third.getX() + 5, third.getY() + 5, 0));
        third.findViewById(R.id.photo_image).performLongClick();
        for (int action : new int[]{android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DRAG_LOCATION, android.view.DragEvent.ACTION_DRAG_ENDED}) {
            grid.dispatchDragEvent(android.view.DragEvent.obtain(action, first.getX() + 5, first.getY() + 5, 0, 0, 0, null, null, null, null, null, false));
        }
        settle(300);
        // the second one is removed
        grid.getChildAt(1).findViewById(R.id.photo_image).performClick();
        ((MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        settle(300);
        photos.findViewById(R.id.photo_form_submit_button).performClick();
        // The reordered photos go back to the form, which must save them as [3,1].
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        settle(300);
        a.findViewById(R.id.catalog_product_action_button).performClick();

        assertTrue(waitFor(() -> server.state().get("products", 1).path("pictures").toString().equals("[3,1]"), 8000));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aStatPickedInTheOverviewShowsItsDetailsWithTheMostVisitedProducts() {
        String yesterday = OffsetDateTime.now().minusDays(1).withNano(0).toString();
        // Views go 2, 1, 1, 1, 2, so product 1 has 3 views and product 2 has 2.
        for (int product : new int[]{2, 1, 1, 1, 2}) {
            server.state().insert("productViews", server.state().newObject().put("productId", product).put("sellerId", 2).put("createdAt", yesterday));
        }
        server.state().insert("orders", server.state().newObject().put("buyerId", 1).put("sellerId", 2).put("status", "paid")
                .put("createdAt", yesterday).put("paidAt", yesterday).put("total", 48.5));
        HomeActivity home = sellerDrawer(R.id.navigation_item_stats);
        assertTrue(shows(home, "Sales"));
        // the most visited products are listed over the 30-day period only
        ((android.support.design.widget.TabLayout) firstOf(home.getWindow().getDecorView(), android.support.design.widget.TabLayout.class)).getTabAt(2).select();
        settle(500);
        // Tapping the Sales stat opens its details, which list the most visited items.
        row(home, "Sales").findViewById(R.id.item_stat_layout).performClick();

        assertTrue(shows(home, "Most visited items"));
        java.util.List<String> t = texts(home.getWindow().getDecorView());
        int top = t.indexOf("Collier croissant de lune");
        // The line after each product's title shows its id and visit count, product 1 with 3 views
        // above product 2 with 2.
        assertTrue(top > 0 && t.get(top + 1).equals("Stat product id: 1 - Stat product visits plural: 3"));
        assertEquals("Stat product id: 2 - Stat product visits plural: 2", t.get(t.indexOf("Boucles d'oreilles étoiles") + 1));
        com.github.mikephil.charting.charts.BarChart sales = (com.github.mikephil.charting.charts.BarChart) firstOf(home.getWindow().getDecorView(), com.github.mikephil.charting.charts.BarChart.class);
        // The sales chart has 30 daily entries, and the last one holds 1.
        java.util.List<? extends com.github.mikephil.charting.data.Entry> days = sales.getData().getEntries(0);
        assertEquals(30, days.size());
        assertEquals(1f, days.get(29).getVal(), 0);
    }

    /** Taps the row showing the text in the list dialog the tag names, a child of the form. */
    private static void pick(Fragment form, String tag, String text) {
        // Every row containing the text is clicked, not just the first; the 300 ms settles let the
        // dialog open and close.
        settle(300);
        DialogFragment d = (DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag);
        View list = d.getDialog().findViewById(R.id.dialog_simple_list_list);
        assertTrue(waitFor(() -> texts(list).contains(text), 8000));
        RecyclerView r = (RecyclerView) list;
        for (int i = 0; i < r.getChildCount(); i++) {
            if (texts(r.getChildAt(i)).contains(text)) {
                r.getChildAt(i).findViewById(R.id.item_facet_layout).performClick();
            }
        }
        settle(300);
    }

    /** Taps the rows showing the texts in the lists of the dialog the tag names, then its submit button if it has one. */
    private static void check(Fragment form, String tag, String... rows) {
        settle(300);
        // The dialog's decor view is used, so its lists are searched whatever page they are on.
        View d = ((DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
        for (String text : rows) {
            // Each row is retried for up to 8 s, since a level's rows may only appear after the
            // previous tap.
            assertTrue(waitFor(() -> tap(d, text), 8000));
        }
        // Dialogs without a submit button take the taps alone.
        if (d.findViewById(R.id.dialog_submit_button) != null) {
            d.findViewById(R.id.dialog_submit_button).performClick();
        }
        settle(300);
    }

    /**
     * Depth-first: clicks the first list item whose texts contain the text and returns
     * performClick's result; false when no item matches.
     */
    private static boolean tap(View v, String text) {
        if (v.getParent() instanceof RecyclerView && texts(v).contains(text)) {
            return v.performClick();
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (tap(((android.view.ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Picks the seller's shipping fee profile of that title for the product of the form. */
    private static void profile(Activity a, String title) {
        a.findViewById(R.id.catalog_product_delivery_profile).performClick();
        // The profile list opens as a new activity, and its result is passed back to the form by
        // hand.
        Activity profiles = next(a);
        assertTrue(shows(profiles, title));
        row(profiles, title).findViewById(R.id.item_shipping_profile_layout).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(profiles).getResultIntent());
        // The form must then show the picked profile's title.
        assertTrue(shows(a, title));
    }

    /** The list row showing the text. */
    private static View row(Activity a, String text) {
        // Only the first RecyclerView in the window is searched, and rows match when one of their
        // texts starts with the given text.
        RecyclerView list = (RecyclerView) firstOf(a.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String t : texts(list.getChildAt(i))) {
                if (t.startsWith(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        // Fails the test when no row matches.
        throw new AssertionError("no row " + text);
    }

    /** Taps the item of the popup menu just opened. */
    private static void choose(Activity a, int itemId) {
        // The menu's ListView is taken from the latest popup window; each entry with a matching
        // item id is clicked, with a null view.
        android.widget.ListView menu = (android.widget.ListView) firstOf(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        settle(300);
    }

    /**
     * Preorder depth-first search of the view tree, returning the first view of the given type, or
     * null when none is found.
     */
    private static View firstOf(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = firstOf(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
