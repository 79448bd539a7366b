/*
 * Robolectric tests of the cart flow against a StubServer whose state each test seeds and then
 * inspects. openCart signs claire in, inserts her cart items and opens the cart by its alm link.
 * The cart's ViewPager moves from the recap page (index 0) to the order page (1) and the payment
 * page (2), and ends on a thank-you page. Static helpers find fragments, read their visible texts
 * joined by "|", click views by their text and reach dialogs. Each test checks both what the
 * screen shows and what the stub stored.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.deeplinkdispatch.DeepLinkActivity;
import com.etsy.alittle.android.activity.CartActivity;
import com.etsy.alittle.android.activity.CartAddressesActivity;
import com.etsy.alittle.android.activity.CartPaymentMethodsActivity;
import com.etsy.alittle.android.fragment.cart.BuyerMessageDialogFragment;
import com.etsy.alittle.android.fragment.cart.CartOrderFragment;
import com.etsy.alittle.android.fragment.cart.CartPaymentFragment;
import com.etsy.alittle.android.fragment.cart.CartRecapFragment;
import com.etsy.alittle.android.fragment.cart.CartThankFragment;
import com.etsy.alittle.android.fragment.cart.CodePromoDialogFragment;
import com.etsy.alittle.android.fragment.cart.DestinationDialogFragment;
import com.etsy.alittle.android.fragment.cart.ExpeditionDialogFragment;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import marketstub.StubServer;

/**
 * ListView builds views only for rows that fit, and the helpers find rows by their text, so the
 * 2000dp-tall screen gives long pages room.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class CartJobsTest extends AppTestBase {

    private CartActivity openCart(int... productIds) {
        return openCart(server, productIds);
    }

    /** Signs claire in, puts one of each product in her cart and opens it by its link. */
    public static CartActivity openCart(StubServer server, int... productIds) {
        // Items carry userId 1, the id that items() and container() also use for claire. They go
        // in before the cart opens so the first load includes them.
        signIn("claire@example.test", "claire-pass1");
        for (int id : productIds) {
            server.state().insert("cartItems", server.state().newObject().put("userId", 1).put("productId", id).put("quantity", 1));
        }
        // next moves from the dispatcher to the CartActivity it started; a "€" on the recap means
        // prices have arrived from the server.
        CartActivity cart = (CartActivity) next(launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("alm:///cart"))));
        assertTrue(waitFor(() -> shown(page(cart, CartRecapFragment.class)).contains("€"), 10000));
        return cart;
    }

    /**
     * Returns the first fragment of that type in the activity's manager, or null while that page
     * hasn't been created.
     */
    public static <T extends Fragment> T page(CartActivity cart, Class<T> type) {
        return find(cart.getSupportFragmentManager(), type);
    }

    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // A null entry fails isInstance and is skipped.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    public static String shown(Fragment f) {
        // A shown dialog draws in its own window, so a DialogFragment is read from the dialog's
        // decor view rather than from getView.
        View v = f instanceof android.support.v4.app.DialogFragment && ((android.support.v4.app.DialogFragment) f).getDialog() != null
                ? ((android.support.v4.app.DialogFragment) f).getDialog().getWindow().getDecorView() : f.getView();
        // Joining with "|" keeps neighbouring texts in order, so "France|Colissimo" checks two
        // labels side by side; no view gives "".
        return v == null ? "" : String.join("|", texts(v));
    }

    /** Clicks the nearest clickable ancestor of the first view showing that text. */
    public static void tap(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        // Climbs to the first ancestor with a click listener, or stops at a ListView row, because
        // rows are clicked through the list's item listener.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof ListView) {
            ListView list = (ListView) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
    }

    public static CartOrderFragment toOrderPage(CartActivity cart) {
        // "Claire" shows once the order page has loaded its address.
        page(cart, CartRecapFragment.class).getView().findViewById(R.id.btn_next_step).performClick();
        CartOrderFragment order = page(cart, CartOrderFragment.class);
        assertTrue(shown(order), waitFor(() -> shown(order).contains("Claire"), 10000));
        return order;
    }

    public static View row(Fragment page, String seller) {
        // Two levels above the seller's name is that seller's block, where per-seller buttons such
        // as delete_button are looked up.
        return (View) findText(page.getView(), seller).getParent().getParent();
    }

    public static View dialogView(Fragment parent, Class<? extends android.support.v4.app.DialogFragment> type) {
        // A page's dialogs live in its child fragment manager; the dialog must already be showing,
        // which is why callers settle first.
        return find(parent.getChildFragmentManager(), type).getDialog().getWindow().getDecorView();
    }

    private static String findContaining(View root, String part) {
        for (String t : texts(root)) {
            if (t.contains(part)) {
                return t;
            }
        }
        // With no match the part itself comes back, so tap then fails with a message listing every
        // text.
        return part;
    }

    private static Activity follow(Activity from) {
        Activity a = next(from);
        // A tap that opens a link first starts DeepLinkActivity, so one more step is needed to
        // reach the screen it dispatches to.
        return a instanceof DeepLinkActivity ? next(a) : a;
    }

    private ObjectNode container() {
        // Claire's container has owner "u1"; get(0) throws when the server holds none.
        return server.state().where("cartContainers", c -> "u1".equals(c.path("owner").asText())).get(0);
    }

    private List<ObjectNode> items() {
        return server.state().where("cartItems", c -> c.path("userId").asInt() == 1);
    }

    @Test
    public void theCartListsProductsBySellerWithTheServerTotals_aQuantityChangesAndAProductIsRemoved() {
        CartActivity cart = openCart(1, 4);
        CartRecapFragment recap = page(cart, CartRecapFragment.class);
        String screen = shown(recap);
        // Each row reads seller, product, price; 48.50 + 44.90 = 93.40 is the two sellers' grand
        // total.
        assertTrue(screen, screen.contains("atelierlune|Collier croissant de lune|€45") && screen.contains("fildesoie|Sac cabas en lin|€39"));
        assertTrue(screen, screen.contains("€48.50") && screen.contains("€44.90") && screen.contains("€93.40"));

        Spinner quantity = (Spinner) ((View) findText(recap.getView(), "Collier croissant de lune").getParent().getParent()).findViewById(R.id.product_quantity);
        quantity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Position 2 is the third choice, and the server then stores quantity 3; €179.90 is the
        // new total.
        quantity.setSelection(2);
        assertTrue(waitFor(() -> shown(recap).contains("€179.90"), 10000));
        assertEquals(3, server.state().where("cartItems", c -> c.path("productId").asInt() == 1).get(0).path("quantity").asInt());

        ((View) findText(recap.getView(), "Sac cabas en lin").getParent().getParent()).findViewById(R.id.cart_product_remove).performClick();
        settle(200);
        // The remove button opens a popup menu; settle gives it time to appear before its content
        // is read.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(menu, "Cart action remove product");
        assertTrue(waitFor(() -> !shown(recap).contains("fildesoie"), 10000));
        assertEquals(1, items().size());
    }

    @Test
    public void aGuestsNextAsksForTheSignInAndThenOpensTheOrderPage() {
        // The device's id, which the app sends as the uId header that a guest's cart is kept under.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // The item has no userId, only the device id, so it belongs to a guest.
        server.state().insert("cartItems", server.state().newObject().put("deviceId", "device-7").put("productId", 3).put("quantity", 1));
        CartActivity cart = (CartActivity) open("alm:///cart");
        CartRecapFragment recap = page(cart, CartRecapFragment.class);
        assertTrue(waitFor(() -> shown(recap).contains("Bracelet jonc doré"), 10000));

        recap.getView().findViewById(R.id.btn_next_step).performClick();
        // Next on a guest's cart stops at the sign-in gate; after signing in, the cart goes on to
        // the order page.
        signInAtGate(cart, "claire@example.test", "claire-pass1");
        assertTrue(waitFor(() -> page(cart, CartOrderFragment.class) != null && shown(page(cart, CartOrderFragment.class)).contains("Claire"), 10000));
        assertEquals(1, ((ViewPager) cart.findViewById(R.id.cart_pager)).getCurrentItem());
    }

    @Test
    public void aValidPromoCodeLowersTheTotalAndCanBeRemoved() {
        CartActivity cart = openCart(1);
        CartOrderFragment order = toOrderPage(cart);
        assertTrue(shown(order), shown(order).contains("€48.50"));
        order.getView().findViewById(R.id.button_add_code_promo).performClick();
        // settle lets the dialog attach before it is looked up by TAG in the order page's child
        // manager.
        settle(300);
        CodePromoDialogFragment promo = (CodePromoDialogFragment) order.getChildFragmentManager().findFragmentByTag(CodePromoDialogFragment.TAG);
        ((EditText) promo.getDialog().findViewById(R.id.code_promo_content)).setText("lune10");
        promo.getDialog().findViewById(R.id.dialog_submit_button).performClick();
        assertTrue(waitFor(() -> shown(order).contains("Cart order discount"), 10000));
        // contains also accepts "€44" as the start of a longer amount such as "€44.00".
        assertTrue(shown(order), shown(order).contains("10%|€44"));

        row(order, "atelierlune").findViewById(R.id.delete_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> !shown(order).contains("Cart order discount"), 10000));
        assertTrue(shown(order), shown(order).contains("€48.50"));
        assertEquals(0, container().path("vouchers").size());
    }

    @Test
    public void theShippingModeBuyerMessageAndDestinationAreSentAndTheCartFollows() {
        CartActivity cart = openCart(1, 6);
        CartRecapFragment recap = page(cart, CartRecapFragment.class);
        assertTrue(shown(recap), shown(recap).contains("fildesoie|Bol en céramique émaillée|€19|1|France|Mondial Relay"));
        row(recap, "fildesoie").findViewById(R.id.expedition_button).performClick();
        settle(300);
        tap(dialogView(recap, ExpeditionDialogFragment.class), "Colissimo");
        assertTrue(waitFor(() -> shown(recap).contains("France|Colissimo"), 10000));
        // Key "3" is fildesoie's seller id; its entry in the container now holds shipping mode 1.
        assertEquals(1, container().path("sellers").path("3").path("shippingMode").asInt());

        CartOrderFragment order = toOrderPage(cart);
        row(order, "fildesoie").findViewById(R.id.btn_buyer_message).performClick();
        settle(300);
        View message = dialogView(order, BuyerMessageDialogFragment.class);
        ((EditText) message.findViewById(R.id.message_content)).setText("Emballage cadeau, merci");
        message.findViewById(R.id.dialog_submit_button).performClick();
        assertTrue(waitFor(() -> "Emballage cadeau, merci".equals(((EditText) row(order, "fildesoie").findViewById(R.id.buyer_message)).getText().toString()), 10000));
        assertEquals("Emballage cadeau, merci", container().path("sellers").path("3").path("buyerMessage").asText());

        // Back from the order page returns to the recap, which must still show the chosen
        // Colissimo.
        cart.onBackPressed();
        assertTrue(waitFor(() -> shown(recap).contains("Colissimo"), 10000));
        row(recap, "atelierlune").findViewById(R.id.destination_button).performClick();
        settle(300);
        // The destination is stored once for the whole container, so choosing Belgique on
        // atelierlune's row also brings fildesoie's warning.
        tap(dialogView(recap, DestinationDialogFragment.class), "Belgique");
        assertTrue(waitFor(() -> shown(recap).contains("Belgique|Colissimo|€6"), 10000));
        assertTrue(shown(recap), shown(recap).contains("Fil de Soie ne livre pas en Belgique"));
        assertEquals("BE", container().path("destination").asText());
    }

    @Test
    public void aProductNoLongerForSaleStopsTheCheckoutOfTheOrderPage() {
        CartActivity cart = openCart(1);
        CartOrderFragment order = toOrderPage(cart);
        // Only the stub's record changes; the app learns of it on the refresh.
        server.state().get("products", 1).put("status", "sold");
        // pulled to refresh
        order.refreshData();
        settle(100);
        // settle lets the loading dialog appear before the wait for it to go.
        assertTrue(waitFor(() -> order.getChildFragmentManager().findFragmentByTag("getLoadingDialog") == null, 10000));
        order.getView().findViewById(R.id.btn_next_step).performClick();
        settle(1000);
        // The pager stays on the order page and no checkout dialog opens.
        assertEquals(1, ((ViewPager) cart.findViewById(R.id.cart_pager)).getCurrentItem());
        assertNull(order.getChildFragmentManager().findFragmentByTag("checkoutDialog"));
    }

    @Test
    public void checkoutWithAnotherAddressAndThePaymentMethodPlacesTheOrderAndShowsItsSummary() {
        // Inserted before the cart opens so that the address list includes Lyon.
        ObjectNode lyon = server.state().insert("addresses", server.state().newObject().put("userId", 1).put("firstname", "Claire").put("lastname", "Martin")
                .put("address", "9 quai Saint-Vincent").put("zipCode", "69001").put("city", "Lyon").put("country", "FR"));
        CartActivity cart = openCart(4);
        CartOrderFragment order = toOrderPage(cart);
        order.getView().findViewById(R.id.order_shipping_address).performClick();
        Activity addresses = follow(cart);
        assertTrue(addresses instanceof CartAddressesActivity);
        assertTrue(waitFor(() -> String.join("|", texts(addresses.getWindow().getDecorView())).contains("Lyon"), 10000));
        // findContaining turns "Lyon" into the full text of the row showing it, which tap then
        // clicks.
        tap(addresses.getWindow().getDecorView(), findContaining(addresses.getWindow().getDecorView(), "Lyon"));
        assertTrue(waitFor(addresses::isFinishing, 10000));
        assertEquals(lyon.path("id").asInt(), container().path("shippingAddressId").asInt());

        toFront(cart);
        assertTrue(waitFor(() -> shown(order).contains("9 quai Saint-Vincent"), 10000));
        order.getView().findViewById(R.id.button_payment_method).performClick();
        // peek leaves the request queued for next(cart) while keeping the intent that
        // receiveResult needs; Robolectric does not deliver the result by itself.
        Intent asked = shadowOf(cart).peekNextStartedActivityForResult().intent;
        Activity methods = next(cart);
        assertTrue(methods instanceof CartPaymentMethodsActivity);
        settle(500);
        tap(methods.getWindow().getDecorView(), "Payment check");
        shadowOf(cart).receiveResult(asked, Activity.RESULT_OK, shadowOf(methods).getResultIntent());
        assertTrue(shown(order), shown(order).contains("Payment check"));

        order.getView().findViewById(R.id.btn_next_step).performClick();
        CartThankFragment thank = page(cart, CartThankFragment.class);
        assertTrue(waitFor(() -> shown(thank).contains("fildesoie"), 10000));
        assertTrue(shown(thank), shown(thank).contains("Cart thank message sent to: claire@example.test"));
        // The thank-you title, the order step title and the first colored span of the order info
        // must all use the main color.
        int main = cart.getResources().getColor(R.color.colorMain);
        assertEquals(main, ((TextView) thank.getView().findViewById(R.id.cart_indicator_thank_title)).getCurrentTextColor());
        assertEquals(main, ((TextView) order.getView().findViewById(R.id.cart_indicator_order_title)).getCurrentTextColor());
        Spanned info = (Spanned) ((TextView) thank.getView().findViewById(R.id.order_info)).getText();
        assertEquals(main, info.getSpans(0, info.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // Orders with a containerId were placed from this cart; "Payment check" is stored as
        // CHEQUE, and the Lyon address is copied into the order.
        List<ObjectNode> orders = server.state().where("orders", o -> o.path("buyerId").asInt() == 1 && o.path("sellerId").asInt() == 3 && o.has("containerId"));
        assertEquals(1, orders.size());
        assertEquals("CHEQUE", orders.get(0).path("paymentMethod").asText());
        assertEquals("Lyon", orders.get(0).path("shippingAddress").path("city").asText());
        assertEquals(0, items().size());
    }

    @Test
    public void anUnpaidPaymentReturnsToTheOrderWithItsErrorAndAPaidOneShowsTheThankYouPage() throws Exception {
        CartActivity cart = openCart(1);
        CartOrderFragment order = toOrderPage(cart);
        order.getView().findViewById(R.id.btn_next_step).performClick();
        CartPaymentFragment payment = page(cart, CartPaymentFragment.class);
        // Index 2 is the payment page; the null check covers the pager not being there yet.
        assertTrue(waitFor(() -> cart.findViewById(R.id.cart_pager) != null && ((ViewPager) cart.findViewById(R.id.cart_pager)).getCurrentItem() == 2, 10000));
        pay(payment);
        // An unpaid payment sends the pager back to the order page with the error dialog.
        assertEquals(1, ((ViewPager) cart.findViewById(R.id.cart_pager)).getCurrentItem());
        MaterialDialog error = (MaterialDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog && d.isShowing()).findFirst().get();
        assertEquals(cart.getString(R.string.cart_thank_dialog_payment_error_content), error.getContentView().getText().toString());
        error.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> shown(order).contains("€48.50"), 10000));

        // Makes the stub treat the next payment as paid, so the same steps now reach the thank-you
        // page and a "to_ship" order for seller 2.
        server.state().markNextPaymentPaid();
        order.getView().findViewById(R.id.btn_next_step).performClick();
        assertTrue(waitFor(() -> ((ViewPager) cart.findViewById(R.id.cart_pager)).getCurrentItem() == 2, 10000));
        pay(payment);
        CartThankFragment thank = page(cart, CartThankFragment.class);
        assertTrue(waitFor(() -> shown(thank).contains("atelierlune"), 10000));
        List<ObjectNode> orders = server.state().where("orders", o -> o.path("buyerId").asInt() == 1 && o.path("sellerId").asInt() == 2 && o.has("containerId"));
        assertEquals(1, orders.size());
        assertEquals("to_ship", orders.get(0).path("status").asText());
    }

    /** The web page's part: loads the payment URL the app opened, follows the server's redirects and reports the page it lands on. */
    private static void pay(CartPaymentFragment payment) throws Exception {
        WebView web = (WebView) payment.getView().findViewById(R.id.web_view);
        // Robolectric's WebView loads nothing, so the test requests the URL the app asked it to
        // load.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Sends the request and follows redirects within one protocol, so getURL afterwards gives
        // the final address.
        c.getResponseCode();
        // The landing address goes to the app's WebViewClient as the finished page; settle lets
        // the app react.
        shadowOf(web).getWebViewClient().onPageFinished(web, c.getURL().toString());
        settle(500);
    }
}
