/*
 * Lombok entity mapped by Jackson, where the @JsonProperty names map the API's isX flags onto
 * plain boolean fields, so Lombok's getters are isSeller, isAdmin and the like. Two helpers build
 * display text: getFormattedMadeIn from city and country, and stringLegalStatus from the pro flag
 * alone. Equality ignores the inherited AbstractEntity fields.
 */
package com.etsy.alittle.android.entity.user;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.PaymentMethods;
import com.etsy.alittle.android.entity.common.TimezoneDate;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.util.CountryUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A buyer account or a seller's shop.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class User extends AbstractEntity<Integer> {
    /**
     * Shown name; accountUsername is the login that messages are addressed to.
     */
    private String username;
    private String accountUsername;
    private String email;
    private String firstname;
    private String lastname;
    private Date birthdate;
    private String avatarUrl;
    private String profileUrl;
    private String shopUrl;
    /**
     * Without the annotation Jackson would expect "seller", the property name it derives from
     * Lombok's isSeller getter.
     */
    @JsonProperty("isSeller")
    private boolean seller;
    @JsonProperty("isAdmin")
    private boolean admin;
    @JsonProperty("isPro")
    private boolean pro;
    @JsonProperty("isFavorite")
    private boolean favorite;
    private TimezoneDate inscriptionDate;
    private TimezoneDate shopCreationDate;
    private int purchaseCount;
    private int nbSellersFavs;
    private int nbProductsFavs;
    private int nbProductsInBasket;
    private float basketAmount;
    private float walletBalance;
    private String title;
    private String description;
    private String city;
    /**
     * Country code.
     */
    private String country;
    private int nbSales;
    private int nbProducts;
    private int nbAdmirators;
    private int nbEval;
    private float ratingValue;
    private float satisfactionRate;
    private String cgv;
    private String companyName;
    private String companyRegistrationNumber;
    private PaymentMethods availablePaymentMethods;
    private CustomerBenefits customerBenefits;
    private List<Product> lastProducts;

    @Data
    public static class CustomerBenefits {
        private List<Vouchers> discountVouchers;
        private boolean moneyBack;
        private boolean freeReturn;
        /**
         * Keyed by country name.
         */
        private HashMap<String, CountryShipping> freeShipping;

        @Data
        public static class Vouchers {
            private String code;
            private String reduction;
            private String limit;
            private String date;
        }

        @Data
        public static class CountryShipping {
            private boolean requireMinimumAmount;
            private float minimumAmount;
        }
    }

    /**
     * Where the shop is, e.g. "Lyon, France"; null when neither is known.
     */
    public String getFormattedMadeIn() {
        // A blank country skips the lookup; otherwise CountryUtil turns the code into its display
        // name.
        String countryName = StringUtil.isNullOrBlank(country) ? null : CountryUtil.getDisplayCountry(country);
        if (StringUtil.isNullOrBlank(city)) {
            // Without a city the result is the country name alone, or null when that is missing
            // too.
            return countryName;
        }
        // A city with no country name gives the city alone, e.g. "Lyon".
        return countryName == null ? city : city + ", " + countryName;
    }

    public String stringLegalStatus() {
        // Only the pro flag is read, so every non-pro user, seller or not, gets the individual
        // label.
        return AppInstance.getContext().getString(pro ? R.string.search_filters_shop_status_pro
                : R.string.search_filters_shop_status_individual);
    }
}
