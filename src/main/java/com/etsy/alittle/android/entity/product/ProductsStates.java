/*
 * A response that maps integer keys to each product's ProductStates, alongside a meta block whose
 * only field is a sales flag read from the JSON key "sales".
 */
package com.etsy.alittle.android.entity.product;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@Data
@ToString
public class ProductsStates extends AbstractEntity<Integer> {
    private Meta meta;

    private Map<Integer, ProductStates> states;

    @EqualsAndHashCode
    @Data
    @ToString
    public static class Meta {
        @JsonProperty("sales")
        private boolean sales;
    }
}
