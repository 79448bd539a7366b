/*
 * Tests SearchUtil.paramsToUrlData, which builds search data from a link's query parameters and
 * the extras. Known filters such as free_shipping become facet filters, color is left out and the
 * query comes from the extras. A link holding only blank or unknown values gives null.
 */
package com.etsy.alittle.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Bundle;

import com.etsy.alittle.android.entity.home.UrlData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchUtilTest {

    @Test
    public void aLinksKnownFiltersAndItsQueryMakeTheSearchAndOthersAreLeftOut() {
        Bundle extras = new Bundle();
        extras.putString("query", "collier");
        // The link also carries text=lune, but the query expected below is the "collier" from the
        // extras.
        UrlData data = SearchUtil.paramsToUrlData(Uri.parse("alm:///search?free_shipping=FR&color=%23ffd700&text=lune"), extras);

        assertEquals(List.of("freeShipping:FR"), data.getPayloadData().getFacetFilters());
        assertEquals("collier", data.getPayloadData().getQuery());
        assertFalse(data.isSearch());
    }

    @Test
    public void aLinkWithOnlyBlankOrUnknownValuesGivesNoSearch() {
        assertNull(SearchUtil.paramsToUrlData(Uri.parse("alm:///search?free_shipping=&query=%20&color=%23ffd700"), null));
    }
}
