/*
 * Describes a shipping fee as Jackson-mapped fields: destination country, shipping mode, base and
 * additional price, weight, date and validation errors. Snake_case JSON keys bind through
 * @JsonProperty, the rest by field name. Each class here carries a class-level @Setter, while
 * getters are declared per field. The nested ShippingModes groups lists of ShippingMode under
 * group labels, and Country uses a String key type instead of Integer.
 */
package com.etsy.alittle.android.entity.shipping;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@Setter
@ToString
public class ShippingFee extends AbstractEntity<Integer> {

    @Getter
    private Country country;

    @Getter
    private Date date;

    @Getter
    @JsonProperty("shipping_mode")
    private ShippingMode shippingMode;

    @Getter
    private float price;

    @JsonProperty("additional_price")
    @Getter
    private float additionalPrice;

    @Getter
    private float weight;

    /**
     * Mapped from the "validation_errors" object as string-to-string pairs; stays null when that
     * key is absent from the JSON.
     */
    @Getter
    @JsonProperty("validation_errors")
    private HashMap<String, String> validationErrors;

    @NoArgsConstructor
    @EqualsAndHashCode
    @Setter
    @ToString
    public static class Country extends AbstractEntity<String> {
        @Getter
        private String id;
        @Getter
        private String label;
    }

    @EqualsAndHashCode
    @Setter
    @ToString
    public static class ShippingModes extends AbstractEntity<Integer> {
        @Getter
        private List<Modes> items;

        @NoArgsConstructor
        @EqualsAndHashCode
        @Setter
        @ToString
        public static class Modes {
            @Getter
            @JsonProperty("group_label")
            private String groupLabel;
            @Getter
            @JsonProperty("shipping_modes")
            private List<ShippingMode> shippingModes;
        }
    }

    @NoArgsConstructor
    @EqualsAndHashCode
    @Setter
    @ToString
    public static class ShippingMode extends AbstractEntity<Integer> {
        @Getter
        private String label;
    }
}
