/*
 * Pairs a list of ShippingFeeProfile results with a Meta object; Lombok supplies setters,
 * per-field getters, equality and toString.
 */
package com.etsy.alittle.android.entity.shipping;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.Meta;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@Setter
@ToString
public class ShippingFeeProfiles extends AbstractEntity<Integer> {

    @Getter
    private Meta meta;

    @Getter
    private List<ShippingFeeProfile> results;

}
