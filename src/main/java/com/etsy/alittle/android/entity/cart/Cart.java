/*
 * Models a shop's cart as read from JSON by Jackson. Each money field is filled from a matching
 * "...Raw" property, and the cart lines are kept in an integer-keyed map that is handed out as a
 * list. Nested types describe delivery options and cart lines. Lombok generates the setters,
 * equality and toString, and most getters.
 */
package com.etsy.alittle.android.entity.cart;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.util.CustomHashMap;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@SuppressWarnings("UnusedDeclaration")
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
public class Cart extends AbstractEntity<Integer> {

    // getProducts() returns null when there are no cart items
    private HashMap<Integer, CartProduct> products;

    @Getter
    private List<Error> errors;
    @Getter
    private int cartId;
    @Getter
    private int shopId;
    @Getter
    private User seller;
    @Getter
    private String selectedDeliveryCountryCode;
    @Getter
    private String specialInstructions;
    @Getter
    private List<Expedition> expeditions;
    /**
     * Each amount is a float taken from its raw JSON value, such as "totalRaw", rather than from a
     * formatted string.
     */
    @Getter
    @JsonProperty("totalRaw")
    private float total;
    @Getter
    private List<DiscountVoucher> discountVouchers;
    @Getter
    private List<GiftVoucher> giftVouchers;
    @Getter
    @JsonProperty("productsAmountRaw")
    private float productsAmount;
    @Getter
    @JsonProperty("reductionAmountRaw")
    private float reductionAmount;
    @Getter
    @JsonProperty("shippingAmountRaw")
    private float shippingAmount;

    /**
     * Builds the list from the map's values in the map's iteration order. If the values collection
     * is itself a List, it is cast and returned as is. Otherwise it is copied into a new
     * ArrayList, so changes to that list do not reach the map.
     */
    public List<CartProduct> getProducts() {
        List<CartProduct> result = null;

        if ((products != null) && (!products.isEmpty())) {
            Collection<CartProduct> c = products.values();
            if (c instanceof List)
                result = (List)c;
            else
                result = new ArrayList(c);
        }

        return result;
    }

    @Setter
    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class Expedition extends AbstractEntity<Integer> {
        @Getter
        private String label;
        @Getter
        private float price;
        @Getter
        private boolean selected;
        @Getter
        private String deliveryCountryCode;
    }

    @Setter
    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class CartProduct extends AbstractCartEntity {
        @Getter
        private int cartEntryId;
        @Getter
        private int productId;
        @Getter
        @JsonProperty("priceRaw")
        private float price;
        @Getter
        @JsonProperty("specialPriceRaw")
        private float specialPrice;
        @Getter
        private int availableQuantity;
        @Getter
        private CustomHashMap availableSizes;
        @Getter
        private List<Error> errors;
        @Getter
        private int selectedQuantity;
        @Getter
        private String selectedSize;
        @Getter
        @JsonProperty("originalPriceRaw")
        private float originalPrice;
        @Getter
        @JsonProperty("totalPriceRaw")
        private float totalPrice;
        @Getter
        private Product product;

        /**
         * Turns the raw sizes map into display strings through Product's static helper.
         */
        public List<String> getAvailableDisplaySizes() {return Product.getAvailableSizes(availableSizes);}
    }

    /**
     * An empty shared base that makes cart lines Integer-keyed entities.
     */
    public static abstract class AbstractCartEntity extends AbstractEntity<Integer> {}
}
