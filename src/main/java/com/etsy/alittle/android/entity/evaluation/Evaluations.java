/*
 * Wraps a list of evaluations with a Meta summary, all filled in by Jackson from JSON. Meta holds
 * per-key counts received as a seller. Its own getTotal collapses these counts into a single int.
 */
package com.etsy.alittle.android.entity.evaluation;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class Evaluations extends AbstractEntity<Integer> {

    private Meta meta;
    private List<Evaluation> evaluations;

    @Data
    @ToString
    public static class Meta {
        private float satisfactionRateAsSeller;

        /**
         * Maps the JSON key totalReceivedAsSeller onto this field. Because getTotal is written by
         * hand, Lombok generates no getter that returns the map.
         */
        @JsonProperty("totalReceivedAsSeller")
        private HashMap<Integer,Integer> total;

        /**
         * Sums every count in the map, e.g. {1: 3, 2: 5} gives 8. An empty or null map gives 0.
         */
        public int getTotal() {
            int res = 0;
            if (total == null) {
                return res;
            }

            // Each value is unboxed, so a null count inside the map throws NullPointerException.
            for(int count : total.values()) {
                res += count;
            }

            return res;
        }
    }
}
