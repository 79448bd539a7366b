/*
 * Per-product state that Jackson can bind: a first picture, a picture list and a favorite flag.
 * Pictures carry named image variants, and their id sign separates saved pictures from new ones.
 */
package com.etsy.alittle.android.entity.product;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@Data
@ToString
public class ProductStates extends AbstractEntity<Integer> {
    private Picture firstPicture;
    private List<Picture> pictures;
    /**
     * Binds the JSON key "isFavorite" to this field.
     */
    @JsonProperty("isFavorite")
    private boolean favorite;

    @EqualsAndHashCode(callSuper = false)
    @Data
    @ToString
    public static class Picture extends AbstractEntity<Integer> {
        /**
         * Maps a variant name to that image's URL and its width and height.
         */
        private Map<String, Info> variances;
        private String mainColor;
        private double ratio;
        private boolean local = false;

        @Data
        public static class Info {
            private String url;
            private int w;
            private int h;
        }

        /**
         * Only positive ids count as old, so null, zero and temporary ids do not.
         */
        public boolean isOld() {
            return id != null && id > 0;
        }

        // Temporary ids are offset deep into the negative range so isOld() treats them as new
        public void setTempId(int id) {
            // For example, setTempId(5) stores -2147483642, which is below zero, so isOld()
            // returns false.
            this.id = -2147483647 + id;
        }

        public int positionInList;

        public int getPositionInList() {
            return positionInList;
        }
    }
}
