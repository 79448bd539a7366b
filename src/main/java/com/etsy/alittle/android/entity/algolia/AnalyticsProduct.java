/*
 * Holds a product record with its ranking scores, read from JSON. @JsonProperty binds the
 * snake_case keys to camelCase fields, and Lombok @Data supplies the accessors.
 */
package com.etsy.alittle.android.entity.algolia;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import lombok.Data;

@Data
public class AnalyticsProduct {

    private int id;
    private int position;
    private int shop;
    private float price;
    @JsonProperty("promotional_price")
    private float promotionalPrice;
    private long age;
    @JsonProperty("nb_favorites")
    private long nbFavorites;
    private ArrayList<Score> scores;
    /**
     * The JSON key "creation_date" fills createdAt, so searching for the field name won't find the
     * key.
     */
    @JsonProperty("creation_date")
    private long createdAt;

    @Data
    public static class Score {
        @JsonProperty("score_popularity")
        private long scorePopularity;
        @JsonProperty("score_time")
        private long scoreTime;
        @JsonProperty("score_product")
        private long scoreProduct;
        @JsonProperty("score_shop")
        private long scoreShop;
    }
}
