/*
 * Checks that a cart recap row missing a size keeps the pager from moving on until a size is
 * chosen and saved on the server. The qualifier lays the page out on a 400 by 2000 dp screen.
 */
package com.etsy.alittle.android.fragment.cart;

import static com.etsy.alittle.android.CartJobsTest.openCart;
import static com.etsy.alittle.android.CartJobsTest.page;
import static com.etsy.alittle.android.CartJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.alittle.android.CartJobsTest;
import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.activity.CartActivity;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w400dp-h2000dp")
public class CartRecapFragmentTest extends AppTestBase {

    @Test
    public void aMissingSizeBlocksTheNextStepUntilASizeIsChosen() {
        // Opens the cart with product 8, whose recap row, named fildesoie, starts with no size and
        // shows the size error.
        CartActivity cart = openCart(server, 8);
        CartRecapFragment recap = page(cart, CartRecapFragment.class);
        ViewPager pager = (ViewPager) cart.findViewById(R.id.cart_pager);
        assertEquals("Choisissez une taille", ((TextView) CartJobsTest.row(recap, "fildesoie").findViewById(R.id.error_size)).getText().toString());

        // With the size missing, pressing next step leaves the pager on page 0.
        recap.getView().findViewById(R.id.btn_next_step).performClick();
        settle(300);
        assertEquals(0, pager.getCurrentItem());

        Spinner size = (Spinner) CartJobsTest.row(recap, "fildesoie").findViewById(R.id.product_size);
        // A touch-down on the spinner comes before the selection, the way a user would tap it.
        size.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        size.setSelection(1);
        assertTrue(waitFor(() -> !shown(recap).contains("Choisissez une taille"), 10000));
        // Choosing index 1 sends the size 3-6m to the server's cart item for product 8.
        assertEquals("3-6m", server.state().where("cartItems", c -> c.path("productId").asInt() == 8).get(0).path("size").asText());

        recap.getView().findViewById(R.id.btn_next_step).performClick();
        // Once a size is set, next step moves the pager to page 1.
        assertTrue(waitFor(() -> pager.getCurrentItem() == 1, 10000));
    }
}
