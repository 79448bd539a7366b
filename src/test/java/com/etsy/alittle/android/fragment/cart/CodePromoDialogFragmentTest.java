/*
 * Robolectric tests of the cart's promo-code dialog. The test opens a one-item cart, moves on to
 * the order page and opens the dialog. It then sends codes through submit, which returns what the
 * loading dialog shows and waits for that dialog to close before the next code. The order and
 * promo fields carry the fragments from the test into submit, so they must be set before the first
 * submit.
 */
package com.etsy.alittle.android.fragment.cart;

import static com.etsy.alittle.android.CartJobsTest.openCart;
import static com.etsy.alittle.android.CartJobsTest.shown;
import static com.etsy.alittle.android.CartJobsTest.toOrderPage;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w400dp-h2000dp")
public class CodePromoDialogFragmentTest extends AppTestBase {

    private CartOrderFragment order;
    private CodePromoDialogFragment promo;

    /** Types the code in the promo dialog, submits it and returns what the loading dialog then shows. */
    private String submit(String code) {
        ((EditText) promo.getDialog().findViewById(R.id.code_promo_content)).setText(code);
        promo.getDialog().findViewById(R.id.dialog_submit_button).performClick();
        settle(100);
        LoadingDialogFragment loading = (LoadingDialogFragment) order.getChildFragmentManager().findFragmentByTag("savePromoDialog");
        // The text is read only once the status is no longer 1, so it is the outcome rather than
        // what the dialog shows while waiting.
        assertTrue(waitFor(() -> loading.getStatus() != 1, 10000));
        String text = shown(loading);
        // The next submit looks the loading dialog up by its tag again, so this one must be gone
        // first or the lookup could return the old dialog.
        assertTrue(waitFor(() -> !loading.isAdded(), 10000));
        return text;
    }

    @Test
    public void anUnknownExpiredOrEmptyCodeShowsItsErrorAndAGiftCardLowersWhatIsLeftToPay() {
        order = toOrderPage(openCart(server, 1));
        order.getView().findViewById(R.id.button_add_code_promo).performClick();
        settle(300);
        promo = (CodePromoDialogFragment) order.getChildFragmentManager().findFragmentByTag(CodePromoDialogFragment.TAG);

        assertTrue(submit("NOPE").contains("Le code « NOPE » n'est pas valide"));
        assertTrue(submit("HIVER5").contains("ce code a expiré"));
        // Two spaces count as an empty code and get the app's own string resource, not a message
        // built around the code.
        assertTrue(submit("  ").contains(order.getString(R.string.cart_code_promo_dialog_empty)));
        // None of the three refused codes changed what is left to pay, which is still €48.50.
        assertTrue(shown(order), shown(order).contains("€48.50"));

        ((EditText) promo.getDialog().findViewById(R.id.code_promo_content)).setText("CADEAU20");
        // A valid code goes through the dialog directly instead of submit, because the dialog is
        // expected to close rather than leave an error to read. CADEAU20 takes €48.50 down to
        // €28.50, 20 less.
        promo.getDialog().findViewById(R.id.dialog_submit_button).performClick();
        assertTrue(waitFor(() -> shown(order).contains("€28.50"), 10000));
        assertTrue(promo.getDialog() == null || !promo.getDialog().isShowing());
    }
}
