/*
 * Maps a country name to its display name using the app-wide country list. The input is returned
 * unchanged when the list is null or no entry's name matches.
 */
package com.etsy.alittle.android.util;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.common.Countries;
import com.etsy.alittle.android.entity.common.Country;

public class CountryUtil {

    private static final String TAG = CountryUtil.class.getSimpleName();

    public static String getDisplayCountry(String country) {
        final Countries countries = AppInstance.getCountries();
        if(countries != null) {
            for (Country current : AppInstance.getCountries().getCountries()) {
                // Matching is exact and case-sensitive, and the first matching entry wins.
                if(current.getName().equals(country)) {
                    country = current.getDisplayName();
                    break;
                }
            }
        }
        return country;
    }
}
