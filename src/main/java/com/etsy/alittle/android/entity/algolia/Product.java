/*
 * Models a product record that Jackson maps from JSON, with Lombok's @Data generating the
 * accessors. The nested Scores type holds two Score entries, and each Score splits into
 * product-level and shop-level breakdowns. ScoreShop is parsed by a custom deserializer that
 * copies only its five known string fields from an object node. When the shop score arrives as a
 * plain integer, that deserializer yields an empty ScoreShop instead of failing the whole product.
 */
package com.etsy.alittle.android.entity.algolia;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.util.Logger;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class Product extends AbstractEntity<Integer> {
    private int objectID;
    private String picture;
    private float price;
    private String title;
    private String description;
    private float promotionalPrice;
    private int promo;
    private String shopName;
    private ProductStates states;
    /**
     * The JSON key "shop" fills sellerId, so the field name does not appear in the payload.
     */
    @JsonProperty("shop")
    private int sellerId;
    private long nbFavorites;
    private Scores scores;
    private long createdAt;
    protected List<String> freeShipping;
    protected HashMap<String, String> freeShippingMinimumPrice;

    @Data
    public static class Scores {
        private Score first;
        private Score second;

        @Data
        public static class Score {
            private long popularity;
            private String scoreTime;
            private ScoreProduct scoreProduct;
            private ScoreShop scoreShop;

            @Data
            public static class ScoreProduct {
                private String score;
                private String externalViews;
                private String views;
                private String favorites;
            }

            /**
             * This class-level annotation sends every ScoreShop value, including the one nested in
             * Score, through Deserializer instead of default bean mapping.
             */
            @JsonDeserialize(using = ScoreShop.Deserializer.class)
            @Data
            public static class ScoreShop {
                private String score;
                private String conversionRate;
                private String shopProductsFavorites;
                private String aList;
                private String boosting;

                public static class Deserializer extends JsonDeserializer<ScoreShop> {
                    private static final String TAG = Deserializer.class.getSimpleName();

                    @Override
                    public ScoreShop deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
                            throws IOException {
                        // The value is read as a tree so its shape can be checked before any field
                        // is set.
                        JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);
                        ScoreShop scoreShop = new ScoreShop();

                        // A plain numeric value leaves all fields unset
                        if (!rootNode.canConvertToInt()) {
                            // Any exception while walking the fields is logged and swallowed, and
                            // the partly filled instance is still returned.
                            try {
                                // For arrays or text nodes, fields() yields no entries, so those
                                // shapes also produce an empty ScoreShop.
                                Iterator<Map.Entry<String, JsonNode>> propertyIter = rootNode.fields();
                                while (propertyIter.hasNext()) {
                                    Map.Entry<String, JsonNode> property = propertyIter.next();
                                    // Keys other than the five listed are ignored. textValue()
                                    // returns null for non-text nodes, so {"score": 3} leaves
                                    // score null rather than "3".
                                    if (property.getKey().equals("score")) {
                                        scoreShop.setScore(property.getValue().textValue());
                                    } else if (property.getKey().equals("conversionRate")) {
                                        scoreShop.setConversionRate(property.getValue().textValue());
                                    } else if (property.getKey().equals("shopProductsFavorites")) {
                                        scoreShop.setShopProductsFavorites(property.getValue().textValue());
                                    } else if (property.getKey().equals("aList")) {
                                        scoreShop.setAList(property.getValue().textValue());
                                    } else if (property.getKey().equals("boosting")) {
                                        scoreShop.setBoosting(property.getValue().textValue());
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, e);
                            }
                        }

                        // The result is never null here, which means callers see unset fields
                        // instead of a missing shop score.
                        return scoreShop;
                    }
                }

            }


        }
    }
}
