/*
 * Models a shipping-fee entity read from JSON. It holds four price limits plus a Fees block whose
 * per-country entries arrive as an object keyed by numeric strings rather than as an array. The
 * nested Deserializer folds those numbered keys into a list alongside the optional bounds and
 * title, and the Serializer writes the same keyed shape back out. stringShippingPrice turns the
 * two free-delivery thresholds into a localized label.
 */
package com.etsy.alittle.android.entity.common;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ShippingFees extends AbstractEntity {

    private Fees fees;

    private float maxDeliveryPrice;

    private float minOrderAmountForFreeDelivery;

    private float minExpeditionPrice;

    private float maxExpeditionPrice;

    @JsonDeserialize(using = Fees.Deserializer.class)
    @JsonSerialize(using = Fees.Serializer.class)
    @Data
    public static class Fees {

        public static class Deserializer extends JsonDeserializer<Fees> {

            @Override
            public Fees deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                // Reads the whole object as a tree so each key can be inspected before deciding
                // what type to bind its value to.
                JsonNode node = jsonParser.getCodec().readTree(jsonParser);
                Fees fees = new Fees();
                List<Fee> feeList = new ArrayList<>();
                Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
                Map.Entry<String, JsonNode> field;
                while (iterator.hasNext()) {
                    field = iterator.next();
                    // Any all-digit key such as "0" or "12" is a fee entry, appended in the order
                    // the fields are read; keys other than digits, bounds and title are ignored.
                    if (field.getKey().matches("\\d+")) {
                        // format like: {"0":{"country" ...
                        Fee fee = jsonParser.getCodec().treeToValue(field.getValue(), Fee.class);
                        feeList.add(fee);
                    } else if (field.getKey().equals("bounds")) {
                        Bounds bounds = jsonParser.getCodec().treeToValue(field.getValue(), Bounds.class);
                        fees.setBounds(bounds);
                    } else if (field.getKey().equals("title")) {
                        fees.setTitle(field.getValue().textValue());
                    }
                }
                // The list is set even when no numbered keys were present, so a parsed Fees holds
                // an empty list rather than null.
                fees.setFees(feeList);
                return fees;
            }

        }

        public static class Serializer extends JsonSerializer<Fees> {

            @Override
            public void serialize(Fees value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
                Map<String, Object> map = new HashMap<>();
                int i = 0;
                for (Fee fee : value.getFees()) {
                    // Indexes restart from zero, so three fees are written under keys "0", "1" and
                    // "2" whatever keys they were read from.
                    map.put(String.valueOf(i++), fee);
                }
                // Null bounds and title are left out rather than written as JSON null.
                if (value.getBounds() != null) {
                    map.put("bounds", value.getBounds());
                }
                if (value.getTitle() != null) {
                    map.put("title", value.getTitle());
                }
                jgen.writeObject(map);
            }

        }

        private List<Fee> fees;

        private String title;

        private Bounds bounds;

        @Data
        public static class Fee {

            private String country;

            private String transportModeLabel;

            private String price;

            private String expeditionDelay;

            /**
             * Bound to the JSON key additionnalPrice exactly as spelled there.
             */
            @JsonProperty("additionnalPrice")
            private String additionalPrice;

        }

        @Data
        public static class Bounds {

            private int min;

            private int max;

        }

    }

    public String stringShippingPrice() {
        // Both values at zero means delivery is always free, giving the plain free-shipping text.
        if (minOrderAmountForFreeDelivery == 0 && minExpeditionPrice == 0) {
            return StringUtil.format(AppInstance.getContext().getString(R.string.product_payment_free_shipping));
        } else if (minOrderAmountForFreeDelivery > 0) {
            // A positive threshold, e.g. 30, yields the free-from message with 30 passed through
            // formattedPrice.
            return StringUtil.format(AppInstance.getContext().getString(R.string.product_payment_free_shipping_from_long), StringUtil.formattedPrice(minOrderAmountForFreeDelivery));
        }
        // Reached when the threshold is zero but an expedition price is set, e.g. 0 and 5, or when
        // the threshold is negative, so callers must handle null.
        return null;
    }

}
