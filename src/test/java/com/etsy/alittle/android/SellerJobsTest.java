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
import com.etsy.alittle.android.fragment.catalog.CatalogResultsFragment;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;

import java.time.OffsetDateTime;

public class SellerJobsTest extends AppTestBase {

    private static Activity open(String link) {
        Activity a = next(launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        settle(300);
        return a;
    }

    private static HomeActivity drawer(int item) {
        signIn("lune@example.test", "lune-pass2");
        HomeActivity home = launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        home.getNavigationView().getMenu().performIdentifierAction(item, 0);
        return home;
    }

    private static boolean shows(Activity a, String text) {
        return waitFor(() -> texts(a.getWindow().getDecorView()).contains(text), 15000);
    }

    /** Types text in the form dialog the click opened (child of the product form) and submits it. */
    private static void type(Fragment form, String tag, int editId, String text) {
        settle(300);
        DialogFragment d = (DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag);
        ((TextView) d.getDialog().findViewById(editId)).setText(text);
        d.getDialog().findViewById(R.id.dialog_submit_button).performClick();
        settle(300);
    }

    private static Fragment form(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theCatalogListsTheSellersProductsAndItsSearchFiltersThemByState() {
        HomeActivity home = drawer(R.id.navigation_item_catalog);
        assertTrue(shows(home, "Bracelet jonc doré"));
        assertTrue(shows(home, "Bague lune"));

        SearchCatalogActivity search = (SearchCatalogActivity) open("alm:///catalog/search");
        Spinner status = search.findViewById(R.id.catalog_status_spinner);
        assertTrue(waitFor(() -> status.getAdapter() != null && status.getAdapter().getCount() == 3, 8000));
        status.setSelection(2);
        settle(200);
        search.findViewById(R.id.catalog_search_button).performClick();
        CatalogResultsFragment results = null;
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof CatalogResultsFragment) {
                results = (CatalogResultsFragment) f;
            }
        }
        View list = results.getView();
        assertTrue(waitFor(() -> texts(list).contains("Bague lune"), 8000));
        assertFalse(texts(list).contains("Bracelet jonc doré"));
    }

    @Test
    public void editingAProductSavesItsNewTitleOnTheServer() {
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/1");
        assertTrue(shows(a, "Collier croissant de lune"));
        a.findViewById(R.id.catalog_product_title).performClick();
        type(form(a), "titleCatalogProductDialog", R.id.dialog_product_form_edit_text, "Collier croissant lune argent martelé");
        a.findViewById(R.id.catalog_product_action_button).performClick();

        assertTrue(waitFor(() -> server.state().get("products", 1).path("title").asText().equals("Collier croissant lune argent martelé"), 8000));
    }

    @Test
    public void aNewProductIsRefusedWithTheServersErrorsOnTheirFields() {
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/new");
        int before = server.state().all("products").size();
        a.findViewById(R.id.catalog_product_title).performClick();
        // fewer than five words of three letters: the title is not taken
        type(form(a), "titleCatalogProductDialog", R.id.dialog_product_form_edit_text, "Bague");
        assertTrue(((TextView) a.findViewById(R.id.product_title)).getText().length() == 0);
        type(form(a), "titleCatalogProductDialog", R.id.dialog_product_form_edit_text, "Bague fine argent massif ciselée");
        a.findViewById(R.id.catalog_product_action_button).performClick();

        TextView priceError = a.findViewById(R.id.product_price_error_text);
        assertTrue(waitFor(() -> priceError.getText().toString().equals("Le prix doit être positif"), 8000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.product_price_error).getVisibility());
        assertEquals("Choisissez une catégorie", ((TextView) a.findViewById(R.id.product_categories_error_text)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.product_title_error).getVisibility());
        assertEquals(before, server.state().all("products").size());
    }

    @Test
    public void statsShowTheFiguresOfTheSellersRecentViewsAndOrders() {
        String yesterday = OffsetDateTime.now().minusDays(1).withNano(0).toString();
        for (int i = 0; i < 4; i++) {
            server.state().insert("productViews", server.state().newObject().put("productId", 1).put("sellerId", 2).put("createdAt", yesterday));
        }
        server.state().insert("orders", server.state().newObject().put("buyerId", 1).put("sellerId", 2).put("status", "paid")
                .put("createdAt", yesterday).put("paidAt", yesterday).put("total", 48.5));
        HomeActivity home = drawer(R.id.navigation_item_stats);
        assertTrue(shows(home, "€48.50"));
        java.util.List<String> t = texts(home.getWindow().getDecorView());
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
    }

    @Test
    public void aProductTakesAShippingFeeProfilePickedFromTheSellersProfiles() {
        com.fasterxml.jackson.databind.node.ObjectNode profile = server.state().insert("shippingFeeProfiles", server.state().newObject()
                .put("sellerId", 2).put("title", "Colis Europe").put("active", true));
        profile.putArray("fees").addObject().put("id", 10).put("country", "DE").put("mode", 1).put("price", 9.0).put("weight", 500);
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/1");
        assertTrue(shows(a, "Collier croissant de lune"));
        a.findViewById(R.id.catalog_product_delivery_profile).performClick();
        Activity profiles = next(a);
        assertTrue(shows(profiles, "Colis Europe"));
        RecyclerView list = (RecyclerView) firstOf(profiles.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Colis Europe")) {
                list.getChildAt(i).findViewById(R.id.item_shipping_profile_layout).performClick();
            }
        }
        assertTrue(profiles.isFinishing());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(profiles).getResultIntent());
        assertTrue(shows(a, "Colis Europe"));
        a.findViewById(R.id.catalog_product_action_button).performClick();

        assertTrue(waitFor(() -> server.state().get("products", 1).path("shippingFeeProfile").asInt() == profile.get("id").asInt(), 8000));
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsUploadedWithTheProduct() throws Exception {
        java.io.File png = java.io.File.createTempFile("pick", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        signIn("lune@example.test", "lune-pass2");
        FragmentActivity a = (FragmentActivity) open("alm:///catalog/products/9");
        assertTrue(shows(a, "Bague lune"));
        RecyclerView previews = a.findViewById(R.id.pictures_preview_recycler_view);
        previews.getChildAt(0).findViewById(R.id.photo_preview_layout).performClick();
        Activity photos = next(a);
        settle(500);
        shadowOf(photos.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView grid = photos.findViewById(R.id.photo_recycler_view);
        grid.getChildAt(0).findViewById(R.id.photo_placeholder).performClick();
        MaterialDialog add = (MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // without a camera the gallery is the positive action
        add.getActionButton(DialogAction.POSITIVE).performClick();
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle(300);
        photos.findViewById(R.id.photo_form_submit_button).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        settle(300);
        a.findViewById(R.id.catalog_product_action_button).performClick();

        // the upload waits for the dialog's progress wheel, which moves only when it is drawn
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888));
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
        choose(a, R.id.action_duplicate_product);
        Activity copy = next(a);
        if (copy instanceof DeepLinkActivity) {
            copy = next(copy);
        }
        assertTrue(shows(copy, "Collier croissant de lune"));
        copy.findViewById(R.id.catalog_product_action_button).performClick();

        assertTrue(waitFor(() -> server.state().where("products", p -> p.path("title").asText().equals("Collier croissant de lune")).size() == 2, 10000));
    }

    @Test
    public void theSellerEditsAndDeletesItsShippingFeeProfiles() {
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
        assertTrue(waitFor(() -> profile.path("title").asText().equals("Colis Europe express"), 8000));

        row(profiles, "Colis Europe").findViewById(R.id.shipping_profile_more_button).performClick();
        choose(profiles, R.id.action_remove);
        ((MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> server.state().get("shippingFeeProfiles", profile.get("id").asInt()) == null, 8000));
    }

    @Test
    public void aProfileUsedByProductsAndAProductWithoutPhotoAreRefusedWithoutAsking() {
        signIn("lune@example.test", "lune-pass2");
        Activity profiles = open("alm:///shipping_fee_profiles");
        assertTrue(shows(profiles, "Bijoux France et Belgique"));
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
        assertEquals("offline", server.state().get("products", 9).path("status").asText());
        assertTrue(server.state().get("products", 9).path("requestedOnline").isMissingNode());
    }

    /** The list row showing the text. */
    private static View row(Activity a, String text) {
        RecyclerView list = (RecyclerView) firstOf(a.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String t : texts(list.getChildAt(i))) {
                if (t.startsWith(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the item of the popup menu just opened. */
    private static void choose(Activity a, int itemId) {
        android.widget.ListView menu = (android.widget.ListView) firstOf(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        settle(300);
    }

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
