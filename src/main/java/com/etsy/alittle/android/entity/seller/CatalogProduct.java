/*
 * Holds a catalog product together with the validation messages returned for it, mapped from JSON
 * by Jackson. Fields whose JSON keys are in snake_case are bound to camelCase names through
 * @JsonProperty. Lombok generates the accessors, equals and hashCode.
 */
package com.etsy.alittle.android.entity.seller;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Equality and hash code include the state inherited from AbstractEntity as well as product and
 * validationErrors.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CatalogProduct extends AbstractEntity<Integer> {

    private CategoriesProduct product;

    @JsonProperty("validation_errors")
    private ValidationErrors validationErrors;

    @Data
    public static class ValidationErrors {

        private List<String> pictures;
        private List<String> title;
        private List<String> subtitle;
        private List<String> description;
        @JsonProperty("volume_discount")
        private List<String> volumeDiscount;
        private List<String> categories;
        private List<String> materials;
        private List<String> colors;
        private List<String> unit;
        private List<String> style;
        private List<String> recipient;
        private List<String> event;
        private List<String> sizes;
        private List<String> weight;
        @JsonProperty("available_quantity")
        private List<String> availableQuantity;
        private List<String> price;
        @JsonProperty("discount_price")
        private List<String> discountPrice;
        @JsonProperty("shipping_delay")
        private List<String> shippingDelay;
        @JsonProperty("shipping_fee_profile")
        private List<String> shippingFeeProfile;
        @JsonProperty("online")
        private List<String> online;
        private List<String> global;

        /**
         * Joins the messages with newlines, so [a, b] becomes "a\nb"; a null list yields null and
         * an empty list yields an empty string.
         */
        public static String getDisplayErrors(List<String> errors) {
            return StringUtils.join(errors, "\n");
        }
    }
}
