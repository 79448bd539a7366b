/*
 * Lombok entity for a product whose raw keys (materials, colours, style, event, recipient, sizes)
 * are turned into display text through lookups in the AppInstance metadata or in availableSizes.
 * The display getters return null instead of throwing when the metadata, the field or the key is
 * missing, except getDisplaySizes, which returns an empty string. Promo and free shipping text are
 * built with StringUtil and string resources from the AppInstance context, so those getters need
 * it to be set.
 */
package com.etsy.alittle.android.entity.product;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.comment.Comments;
import com.etsy.alittle.android.entity.common.PaymentMethods;
import com.etsy.alittle.android.entity.common.ShippingFees;
import com.etsy.alittle.android.entity.common.SimpleItem;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.util.CustomHashMap;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality leaves out the pictures: editors compare them apart, through getRealPictures.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class Product extends AbstractEntity<Integer> {
    private String title;
    private String subtitle;
    private String description;
    /**
     * price and discountPrice are separate values; nothing here derives one from the other or from
     * promo.
     */
    private float price;
    @JsonProperty("discount_price")
    private float discountPrice;
    /**
     * Discount in percent.
     */
    private int promo;
    /**
     * Boxed, so a missing value stays null instead of becoming 0.
     */
    @JsonProperty("available_quantity")
    private Integer quantityAvailable;
    private boolean available;
    /**
     * "online" or "offline".
     */
    private String status;
    /**
     * Shipping delay in days.
     */
    @JsonProperty("shipping_delay")
    private Integer delay;
    @JsonProperty("shipping_fee_profile")
    private ShippingFeeProfile shippingFeeProfile;
    private List<String> materials;
    private List<String> colors;
    private String style;
    private String recipient;
    private String event;
    private List<String> sizes;
    /**
     * Size keys to display names.
     */
    private CustomHashMap availableSizes;
    /**
     * When set, it takes precedence over availableSizes in getAvailableSizesList.
     */
    private List<SimpleItem> availableSizesList;
    private ProductStates.Picture firstPicture;
    @EqualsAndHashCode.Exclude
    private List<ProductStates.Picture> pictures;
    private String algoliaPicture;
    @JsonProperty("isFavorite")
    private boolean favorite;
    private boolean moneyBack;
    private int sellerId;
    private String sellerNickname;
    private User seller;
    private String urlProduct;
    private Meta meta;
    private Comments lastComments;
    private PaymentMethods availablePaymentMethods;
    private ShippingFees shippingFees;
    private String deliveryDelayInHours;
    private String deliveryDelayWithPrice;
    /**
     * Countries shipped for free, and the order amount each one needs (none: free from zero).
     */
    private List<String> freeShipping;
    /**
     * Keyed by the same strings as freeShipping; values are decimal text read with
     * Float.parseFloat.
     */
    private HashMap<String, String> freeShippingMinimumPrice;
    /**
     * What the buyer picked before adding to cart.
     */
    private Integer quantitySelected;
    private String sizeSelected;

    @Data
    public static class Meta {
        private boolean sales;
        private boolean preSales;
    }

    /**
     * Display names of the sizes, sorted; null without sizes.
     */
    public static List<String> getAvailableSizes(CustomHashMap availableSizes) {
        // No sizes gives null, not an empty list.
        if (availableSizes == null) {
            return null;
        }
        List<String> sizes = new ArrayList<>(availableSizes.values());
        // Sorted as plain strings, e.g. "L", "M", "S", "XL", not by garment size.
        Collections.sort(sizes);
        return sizes;
    }

    /**
     * Delegates to the static helper, so the same sorting applies to any size map.
     */
    public List<String> getAvailableDisplaySizes() {
        return getAvailableSizes(availableSizes);
    }

    /**
     * The list set by a category change, else one built from availableSizes.
     */
    public List<SimpleItem> getAvailableSizesList() {
        // No list is built when one of the fields settles the answer: availableSizesList when set,
        // null when availableSizes is too.
        if (availableSizesList != null || availableSizes == null) {
            return availableSizesList;
        }
        // A new Sizes object is built on every call, and its result is not stored back into
        // availableSizesList.
        Sizes s = new Sizes();
        s.setSizes(availableSizes);
        return s.getSizesList();
    }

    public String getDisplaySizes() {
        List<String> names = new ArrayList<>();
        List<SimpleItem> items = getAvailableSizesList();
        // Only chosen sizes are kept, in the order of the available list, e.g. sizes [M] against
        // S, M, L gives just M's display name.
        if (sizes != null && items != null) {
            for (SimpleItem item : items) {
                if (sizes.contains(item.getName())) {
                    names.add(item.getDisplayName());
                }
            }
        }
        // No match joins to an empty string rather than null.
        return StringUtils.join(names, ", ");
    }

    /**
     * The pictures that have an image, never null.
     */
    public List<ProductStates.Picture> getRealPictures() {
        List<ProductStates.Picture> res = new ArrayList<>();
        if (pictures != null) {
            for (ProductStates.Picture p : pictures) {
                // Only a null variances value leaves a picture out.
                if (p.getVariances() != null) {
                    res.add(p);
                }
            }
        }
        return res;
    }

    public boolean isOnline() {
        // Any other status, including null, counts as not online.
        return "online".equals(status);
    }

    public String getDisplayPromo() {
        // Zero or a negative promo gives null; 20 gives "-" followed by StringUtil's percentage
        // text for 20.
        return promo > 0 ? "-" + StringUtil.formattedPercentage(promo) : null;
    }

    public String getDisplayMaterials() {
        // The metadata is checked first because it may not be loaded yet; unknown keys are then
        // dropped by displayNames.
        return AppInstance.getMetadata() == null ? null : displayNames(materials, AppInstance.getMetadata().getMaterials());
    }

    public String getDisplayColors() {
        return AppInstance.getMetadata() == null ? null : displayNames(colors, AppInstance.getMetadata().getColors());
    }

    public String getDisplayStyle() {
        // A style key that the metadata map lacks gives null from get.
        return AppInstance.getMetadata() == null || style == null ? null : AppInstance.getMetadata().getStyles().get(style);
    }

    public String getDisplayEvent() {
        return AppInstance.getMetadata() == null || event == null ? null : AppInstance.getMetadata().getEvents().get(event);
    }

    public String getDisplayRecipient() {
        return AppInstance.getMetadata() == null || recipient == null ? null : AppInstance.getMetadata().getRecipients().get(recipient);
    }

    /**
     * Keys looked up in the metadata map and joined with ", "; unknown keys are skipped, and no
     * name gives null.
     */
    private static String displayNames(List<String> keys, Map<String, String> names) {
        List<String> res = new ArrayList<>();
        if (keys != null && names != null) {
            for (String key : keys) {
                // A key mapped to null counts the same as a missing key.
                if (names.get(key) != null) {
                    res.add(names.get(key));
                }
            }
        }
        // Null instead of an empty string, unlike getDisplaySizes.
        return res.isEmpty() ? null : StringUtils.join(res, ", ");
    }

    /**
     * Free shipping to the first listed country: free, or free from its minimum amount; null when
     * the product has none.
     */
    public String getFreeShippingString() {
        if (freeShipping == null || freeShipping.isEmpty()) {
            return null;
        }
        // Only the first country is considered, e.g. freeShipping [FR, BE] with minimum {FR: "50"}
        // gives the "from" text with 50 formatted as a price.
        String min = freeShippingMinimumPrice != null ? freeShippingMinimumPrice.get(freeShipping.get(0)) : null;
        // A missing minimum, or one that parses to 0 such as "0.00", gives the plain free text;
        // non-numeric text makes parseFloat throw NumberFormatException.
        if (min == null || Float.parseFloat(min) == 0) {
            return AppInstance.getContext().getString(R.string.product_payment_free_shipping);
        }
        return StringUtil.format(AppInstance.getContext().getString(R.string.product_payment_free_shipping_from_long),
                StringUtil.formattedPrice(Float.parseFloat(min)));
    }
}
