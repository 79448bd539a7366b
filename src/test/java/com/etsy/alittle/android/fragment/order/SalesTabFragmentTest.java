/*
 * Adds eleven sales for seller 2, copies of order 2 each created one day later than the one
 * before, and opens the sales section as that seller. Only statuses that hold sales get a tab,
 * with their count in the title. The first tab's list shows the newest sales first and reaches the
 * oldest only after scrolling.
 */
package com.etsy.alittle.android.fragment.order;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SalesTabFragmentTest extends AppTestBase {

    @Test
    public void onlyStatusesHoldingSalesGetATabAndTheNextPageLoadsOnScroll() {
        for (int i = 0; i < 11; i++) {
            ObjectNode o = server.state().get("orders", 2).deepCopy();
            // Removing the id lets insert give each copy a new one.
            o.remove("id");
            o.put("sellerId", 2).put("createdAt", "2016-04-" + (10 + i) + "T10:00:00+02:00");
            server.state().insert("orders", o);
        }
        signIn("lune@example.test", "lune-pass2");
        HomeActivity home = drawer(R.id.navigation_item_sales);
        View root = home.getWindow().getDecorView();

        assertTrue(waitFor(() -> texts(root).contains("À expédier (11)"), 10000));
        assertTrue(texts(root).contains("Terminée (1)"));
        // No tab title ends in (0), so a status with no sales gets no tab.
        assertFalse(texts(root).stream().anyMatch(t -> t.endsWith("(0)")));

        List<SalesOrdersFragment> tabs = all(home.getSupportFragmentManager(), SalesOrdersFragment.class, new ArrayList<>());
        RecyclerView list = tabs.get(0).getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> texts(list).contains("Apr 19, 2016"), 5000));
        // The oldest copy is missing from the first page, which shows that the list is paged.
        assertFalse(texts(list).contains("Apr 10, 2016"));
        // Each poll scrolls far past the end until the next page brings in the oldest sale.
        assertTrue(waitFor(() -> { list.scrollBy(0, 100000); return texts(list).contains("Apr 10, 2016"); }, 5000));
    }
}
