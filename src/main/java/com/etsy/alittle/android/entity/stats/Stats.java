/*
 * Models a shop statistics response: the request parameters plus a set of results keyed by metric
 * name. Results uses a custom deserializer that walks each top-level field of the results object
 * and binds it to a Stat subtype chosen by its "type" property. It then sets the field name as the
 * stat's key and looks up a chart type from the "Stats"/"metrics" config. Callers pick stats by
 * key with getStatsSubList, and each Stat formats its total through getDisplayValue according to
 * that key.
 */
package com.etsy.alittle.android.entity.stats;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class Stats extends AbstractEntity<Integer> {

    private Parameters parameters;
    private Results results;

    @Data
    public static class Parameters {

        @JsonProperty("start_date")
        private Date startDate;

        @JsonProperty("end_date")
        private Date endDate;

        @JsonProperty("shop_id")
        private int shopId;

        private String granularity;

        @JsonProperty("listing_max_results")
        private int listingMaxResults;
    }

    @Data
    @JsonDeserialize(using = Results.Deserializer.class)
    public static class Results {

        private List<Stat> statList;

        /**
         * Formats a number by metric key: revenue and cart amount become prices, conversion rate a
         * percentage, and visits and sales are truncated to integers (12.7 becomes "12"). Any
         * other key falls back to the number's own string form.
         */
        public static String getDisplayValue(String key, Number value) {

            String displayValue;

            switch (key) {
                case "seller.revenue":
                case "seller.avg_cart_amount":
                    displayValue = StringUtil.formattedPrice(value.floatValue());
                    break;
                case "seller.conversion_rate":
                    displayValue = StringUtil.formattedPercentage(value.floatValue(), true);
                    break;
                case "seller.visits":
                case "seller.sales":
                    displayValue = String.valueOf(value.intValue());
                    break;
                default:
                    displayValue = String.valueOf(value);
                    break;
            }

            return displayValue;
        }

        /**
         * Keeps the order of the requested keys, not the order of statList. Keys with no matching
         * stat are skipped, a key passed twice adds the same stat twice, and no keys gives an
         * empty list.
         */
        public ArrayList<Stat> getStatsSubList(String... keys) {
            // create new list with only the requested keys
            ArrayList<Stat> statsSubList = new ArrayList<>();
            for (String key : keys) {

                Stat stat = getStatByKey(key);
                if (stat != null) {
                    statsSubList.add(stat);
                }
            }

            return statsSubList;
        }

        /**
         * Linear search that returns the first stat whose key matches. Returns null when statList
         * is unset or nothing matches; key itself must be non-null because equals is called on it.
         */
        private Stat getStatByKey(String key) {
            if (statList != null) {
                for (Stat stat : statList) {
                    if (key.equals(stat.getKey())) {
                        return stat;
                    }
                }
            }

            return null;
        }

        private static String getChartTypeByKey(Config configMetrics, String key) {
            // Runs inside the outer try of deserialize, so if this lookup throws, the remaining
            // fields of the response are not read.
            return configMetrics.getConfigByKey(key).getStringValue();
        }

        public static class Deserializer extends JsonDeserializer<Results> {

            private static final String TAG = Deserializer.class.getSimpleName();

            @Override
            public Results deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

                Results results = new Results();
                List<Stat> stats = new ArrayList<>();

                // Looked up once per response and shared by every field's chart-type lookup.
                Config configMetrics = ConfigService.getConfigByKeys("Stats", "metrics");

                try {
                    JsonNode root = jp.getCodec().readTree(jp);
                    Iterator<Map.Entry<String, JsonNode>> fieldsIterator = root.fields();
                    while (fieldsIterator.hasNext()) {
                        Map.Entry<String, JsonNode> field = fieldsIterator.next();

                        Stat value = null;
                        // A field that fails to bind, such as one with an unknown type, is logged
                        // and skipped so the other metrics still load.
                        try {
                            value = jp.getCodec().treeToValue(field.getValue(), Stat.class);

                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage());
                        }

                        if (value != null) {
                            // Key and chart type are not part of each stat's JSON body. They come
                            // from the enclosing field name and the config, so they can only be
                            // set after binding.
                            value.setKey(field.getKey());
                            value.setChartType(Results.getChartTypeByKey(configMetrics, field.getKey()));
                            stats.add(value);
                        }
                    }
                } catch (Exception e) {
                    // A failure reading the tree or setting a chart type ends the loop, but the
                    // stats gathered so far are still returned instead of the exception
                    // propagating.
                    Logger.e(TAG, e.getMessage());
                }

                results.setStatList(stats);

                return results;
            }
        }

        /**
         * The "type" property picks the subclass: "listing" binds to ProductStat and
         * "time-based-metric" to NumberStat.
         */
        @Data
        @JsonTypeInfo(
                use = JsonTypeInfo.Id.NAME,
                include = JsonTypeInfo.As.PROPERTY,
                property = "type")
        @JsonSubTypes({
                @JsonSubTypes.Type(value = ProductStat.class, name = "listing"),
                @JsonSubTypes.Type(value = NumberStat.class, name = "time-based-metric"),
        })
        public static class Stat extends AbstractEntity<Integer> {
            private Metadata metadata;
            private String type;
            private String key;
            private String chartType;

            public String getDisplayKey() {
                return StringUtil.getStringByResourceName(this.key);
            }

            // Returns null when there is no metadata or no total, so callers must handle a missing
            // value.
            public String getDisplayTotal() {

                String displayTotal = null;
                Number total = metadata != null ? metadata.getTotal() : null;

                if (total != null) {

                    displayTotal = Results.getDisplayValue(key, total);
                }

                return displayTotal;
            }

            @Data
            public static class Metadata {
                private Number visits;
                private Number min;
                private Number max;
                private Number avg;
                private Number total;

                @JsonProperty("total_conversion_rate")
                private Number totalConversionRate;

                /**
                 * Prefers the conversion rate over the raw total, e.g. total 40 with
                 * total_conversion_rate 2.5 yields 2.5.
                 */
                public Number getTotal() {
                    return totalConversionRate != null ? totalConversionRate : total;
                }
            }

            @Data
            public static class DataItem {
                private Date date;
            }

            @Data
            public static class DataNumber extends DataItem {
                private Number value;
            }

            // Pairs a product with its own metadata for one date in a listing stat.
            @Data
            public static class DataProduct extends DataItem {
                private Metadata metadata;
                private Product item;

            }
        }

        @Data
        @EqualsAndHashCode(callSuper = false)
        public static class NumberStat extends Stat {
            private List<DataNumber> data;
        }

        @Data
        @EqualsAndHashCode(callSuper = false)
        public static class ProductStat extends Stat {
            private List<DataProduct> data;
        }
    }
}
