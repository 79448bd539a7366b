/*
 * Holds one postal address and turns it into display text. getFullName and getFullAddress each
 * return null unless every part they use is non-blank. getSpannable joins the name, company,
 * street and the zip/city/country line with "\r\n" and sets the name in a semibold typeface.
 * Lombok's @Data generates the accessors these methods call.
 */
package com.etsy.alittle.android.entity.address;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.ui.view.TypefaceSpan;
import com.etsy.alittle.android.util.CountryUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import lombok.Data;

@Data
public class Address extends AbstractEntity<Integer> {
    private String firstname;
    private String lastname;
    private String address;
    private String zipCode;
    private String city;
    private String country;
    private String companyName;
    private String phone;

    public String getFullName() {
        // A half-filled name gives null, not one word: "Anna" with a blank last name returns null,
        // so getSpannable drops both the name line and its span.
        return StringUtil.isNullOrBlank(getFirstname())
                || StringUtil.isNullOrBlank(getLastname()) ? null : String
                .format("%s %s", getFirstname(), getLastname());
    }


    public String getFullAddress() {
        // Builds "zip city, country", with the country value first passed through
        // CountryUtil.getDisplayCountry; a blank zip, city or country gives null for the whole
        // line.
        return StringUtil.isNullOrBlank(getZipCode())
                || StringUtil.isNullOrBlank(getCity())
                || StringUtil.isNullOrBlank(getCountry()) ? null : String
                .format("%s %s, %s", getZipCode(), getCity(),
                        CountryUtil.getDisplayCountry(getCountry()));
    }

    public SpannableString getSpannable(Context context) {
        String fullName = getFullName();
        // The full name must stay at index 0, because the span below starts at offset 0 of the
        // joined text.
        String[] addressArray = new String[]{fullName,
                getCompanyName(),
                getAddress(),
                getFullAddress()};
        String addressString = "";
        for (int i = 0; i < addressArray.length; i++) {
            if (!StringUtil.isNullOrBlank(addressArray[i])) {
                addressString += addressArray[i]
                        + (i != addressArray.length - 1 ? "\r\n" : "");
            }
        }
        SpannableString addressSpannable = new SpannableString(addressString);
        // fullName is non-null only when it is non-blank, so it is sure to be at the start of
        // addressString.
        if (fullName != null) {
            // The full name is always the first line, so it is styled from index 0
            addressSpannable.setSpan(
                    new TypefaceSpan(context, context.getString(
                            R.string.font_OpenSans_Semibold).substring(6)), 0,
                    fullName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return addressSpannable;
    }
}
