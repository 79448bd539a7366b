package com.etsy.alittle.android.util;

import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.AnswersService;

/**
 * Thin static facade that routes screen and product tracking to AnalyticsService and search
 * tracking to AnswersService, so callers never pick the backend themselves.
 */
public class AnalyticsUtil {

    /**
     * Tracking the current screen name
     * @param activity
     * @param screen
     */
    public static void sendScreen(AbstractBaseActivity activity, final String screen) {
        AnalyticsService.sendScreen(activity, screen);
    }

    /**
     * Tracking when item view is displayed
     * @param product
     */
    public static void sendProductViewEvent(final Product product) {
        AnalyticsService.sendProductViewEvent(product);
    }

    /**
     * Tracking when searching for items by keywords
     * @param search
     * @param resultNumber
     */
    public static void sendSearch(final SearchDTO search, final int resultNumber) {
        // Search goes to AnswersService, not AnalyticsService, unlike the other two events here.
        AnswersService.logSearch(search, resultNumber);
    }

}
