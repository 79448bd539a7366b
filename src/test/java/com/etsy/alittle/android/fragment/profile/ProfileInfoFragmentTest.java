/*
 * Seller profile details. Seller 3 shows its description and the shop-name condition line, and
 * never the company one. User 1, who is not a seller, gets the error title instead of a profile.
 */
package com.etsy.alittle.android.fragment.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;

import java.util.List;

public class ProfileInfoFragmentTest extends AppTestBase {

    @Test
    public void anIndividualSellerShowsItsShopNameWhereAProShowsItsCompany() {
        Activity profile = open("alm:///sellers/3/details");

        assertTrue(shows(profile, "Textiles, céramiques et doudous pour toute la famille."));
        List<String> seen = texts(profile.getWindow().getDecorView());
        assertTrue(seen.contains(profile.getString(R.string.shop_more_info_seller_condition_shop)));
        assertFalse(seen.contains(profile.getString(R.string.shop_more_info_seller_condition_company)));
    }

    @Test
    public void aUserWhoIsNoSellerShowsTheErrorInsteadOfAProfile() {
        // User 1 has no seller profile, so the details page must show the error title.
        Activity profile = open("alm:///sellers/1/details");

        assertTrue(shows(profile, profile.getString(R.string.error_unknown_title)));
    }
}
