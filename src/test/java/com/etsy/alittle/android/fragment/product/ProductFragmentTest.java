/*
 * Product page tests against the seeded server state. Unknown and offline products get the error
 * screen with no listener on the cart button. A sold-out product without a discount hides the cart
 * button and promo and shows the no-stock notice. A seller adding its own product is refused and
 * nothing is stored, and a comment sent from the page's dialog lands on top with the title count
 * rising to three.
 */
package com.etsy.alittle.android.fragment.product;

import static com.etsy.alittle.android.ProductJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittlemarket.android.R;


import org.junit.Test;

public class ProductFragmentTest extends AppTestBase {

    @Test
    public void anUnknownOrOfflineProductShowsTheErrorInsteadOfThePage() {
        // Both links must end on the error title, with the cart button never given a listener.
        for (String link : new String[] {"alm:///products/99", "alm:///products/9"}) {
            Activity page = open(link);
            assertTrue(shows(page, page.getString(R.string.error_unknown_title)));
            assertFalse(page.findViewById(R.id.add_to_cart_button).hasOnClickListeners());
        }
    }

    @Test
    public void aSoldOutProductWithoutDiscountOffersNoCartAndNoPromo() {
        // Setting quantity 0 in the server state makes product 3 sold out, while its €35 price
        // must still show.
        server.state().get("products", 3).put("quantity", 0);
        Activity page = open("alm:///products/3");
        assertTrue(shows(page, "€35"));

        assertEquals(View.GONE, page.findViewById(R.id.add_to_cart_button).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_quantity).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.product_promo).getVisibility());
    }

    @Test
    public void aSellerCannotPutItsOwnProductInItsCart() {
        signIn("lune@example.test", "lune-pass2");
        AppCompatActivity page = (AppCompatActivity) open("alm:///products/2");
        // Waits for the listener so that the click reaches the loaded page.
        assertTrue(waitFor(() -> page.findViewById(R.id.add_to_cart_button).hasOnClickListeners(), 10000));

        page.findViewById(R.id.add_to_cart_button).performClick();
        LoadingDialogFragment loading = shown(page, LoadingDialogFragment.class);
        assertNotNull(loading);
        // The refusal text is read only after the loading dialog's status reaches 0.
        assertTrue(waitFor(() -> loading.getStatus() == 0, 10000));
        assertTrue(texts(loading.getView()).contains("your own product"));
        // The refused add left no cart item in the server state.
        assertTrue(server.state().all("cartItems").isEmpty());
    }

    @Test
    public void aCommentSentFromTheProductPageGoesOnTopAndTheTitleCountsIt() {
        signIn("claire@example.test", "claire-pass1");
        AppCompatActivity page = (AppCompatActivity) open("alm:///products/1");
        assertTrue(waitFor(() -> page.findViewById(R.id.add_comment_button).hasOnClickListeners(), 10000));
        page.findViewById(R.id.add_comment_button).performClick();
        com.etsy.alittle.android.fragment.comment.AddCommentDialogFragment add = shown(page, com.etsy.alittle.android.fragment.comment.AddCommentDialogFragment.class);
        ((android.widget.EditText) add.getView().findViewById(R.id.add_comment_content)).setText("Livré avant Noël ?");
        add.getView().findViewById(R.id.add_comment_button).performClick();

        android.view.ViewGroup list = page.findViewById(R.id.list_comments);
        // The two seeded comments plus the new one make three rows.
        assertTrue(waitFor(() -> list.getChildCount() == 3, 10000));
        // The new comment is the first child, so it is placed on top.
        assertTrue(texts(list.getChildAt(0)).contains("Livré avant Noël ?"));
        // The section title counts the new comment as well.
        assertTrue(texts(page.getWindow().getDecorView()).contains(page.getString(R.string.product_comments) + " (3)"));
    }
}
