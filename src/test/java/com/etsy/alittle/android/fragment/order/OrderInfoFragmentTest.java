/*
 * Order detail tests. One adds a schedule of three payments to order 2 and checks, as the
 * signed-in buyer, that the page shows the schedule's total and the financing alert. The other
 * opens an order of another user and expects the error title in place of the order's product.
 */
package com.etsy.alittle.android.fragment.order;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.OrderMessagingJobsTest;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.util.List;

public class OrderInfoFragmentTest extends AppTestBase {

    @Test
    public void aBuyerPayingInThreeSeesTheScheduleAndItsTotal() {
        ArrayNode schedule = server.state().get("orders", 2).putArray("scheduledPayments");
        // The amounts add up to 20 + 20 + 21 = 61, which is the €61 the page must show.
        for (double amount : new double[]{20, 20, 21}) {
            // Each due date is a nested object holding the date text, a timezone type and a
            // timezone name.
            ObjectNode date = server.state().newObject().put("date", "2016-04-14 00:00:00.000000").put("timezone_type", 3).put("timezone", "Europe/Paris");
            schedule.addObject().put("amount", amount).put("state", 0).set("date", date);
        }
        signIn("claire@example.test", "claire-pass1");
        Activity order = OrderMessagingJobsTest.open("alm:///orders/2");

        assertTrue(OrderMessagingJobsTest.shows(order, "Order total price"));
        List<String> seen = texts(order.getWindow().getDecorView());
        assertTrue(seen.contains("€61"));
        assertTrue(seen.stream().anyMatch(t -> t.startsWith("Order info financing details alert")));
        // €60.90 must not appear, so the amount shown is exactly the sum of the schedule.
        assertFalse(seen.contains("€60.90"));
    }

    @Test
    public void anOrderOfOtherUsersShowsAnErrorInsteadOfTheOrder() {
        signIn("soie@example.test", "soie-pass3");
        Activity order = OrderMessagingJobsTest.open("alm:///orders/1");

        assertTrue(OrderMessagingJobsTest.shows(order, order.getString(R.string.error_unknown_title)));
        // The product name from order 1 must not show on the error screen.
        assertFalse(texts(order.getWindow().getDecorView()).contains("Collier croissant de lune"));
    }
}
