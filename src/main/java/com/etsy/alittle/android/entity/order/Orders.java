/*
 * Wraps a list of orders with metadata. Lombok's @Data supplies the accessors, and the nested Meta
 * carries result, purchase and sales counts plus the available filters.
 */
package com.etsy.alittle.android.entity.order;

import com.etsy.alittle.android.entity.AbstractEntity;

import java.util.List;

import lombok.Data;

@Data
public class Orders extends AbstractEntity<Integer> {
    private List<Order> orders;
    private Meta meta;

    @Data
    public static class Meta {

        private List<Filter> filters;
        private int resultsCount;
        private int purchaseCount;
        private int salesCount;

        @Data
        public static class Filter {
            private String label;
            private String type;
            private int total;
            private boolean selected;

            /**
             * Compares only label, type and total, so two filters that differ just in selected are
             * equal. This side's label and type must be non-null, or this throws
             * NullPointerException.
             */
            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (other == null) return false;
                // A getClass comparison rather than instanceof means an instance of a Filter
                // subclass is never equal to a plain Filter.
                if (!getClass().equals(other.getClass())) return false;

                Filter o = (Filter) other;
                if (!this.label.equals(o.label)) return false;
                if (!this.type.equals(o.type)) return false;
                if (this.total != o.total) return false;

                return true;
            }
        }
    }
}
