/*
 * Named shipping profile grouping several ShippingFee entries read from "detail_shipping_fees",
 * with an active flag, a product count and validation errors as string pairs.
 */
package com.etsy.alittle.android.entity.shipping;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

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
public class ShippingFeeProfile extends AbstractEntity<Integer> {

    @Getter
    private String title;

    @Getter
    private boolean active;

    @Getter
    @JsonProperty("product_count")
    private int productCount;

    @Getter
    @JsonProperty("detail_shipping_fees")
    private List<ShippingFee> fees;

    @Getter
    @JsonProperty("validation_errors")
    private HashMap<String, String> validationErrors;

    @Getter
    private boolean selected;
}
