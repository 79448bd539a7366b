/*
 * Models a list of autocomplete suggestions read from JSON, where each result is a Suggestion
 * subclass chosen by its index property. Product results carry query items, Shop results carry
 * shop items, and Header and Empty only declare item classes. Every item inherits an object id, a
 * string id and per-attribute highlight snippets from AbstractItem. Lombok generates the setters
 * and equality methods.
 */
package com.etsy.alittle.android.entity.algolia;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class Suggestions extends AbstractEntity<Integer> {

    /**
     * Mixed list of Product and Shop entries in response order; callers tell them apart with
     * instanceof or getIndex.
     */
    List<Suggestion> results;

    @Data
    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class Product extends Suggestion {

        private List<Item> hits;

        @Data
        @EqualsAndHashCode(callSuper = false)
        @ToString
        public static class Item extends AbstractItem {

            /**
             * With no generated getter, the title can only be read through getString, which uses
             * it when string is null.
             */
            @Getter(AccessLevel.NONE)
            private String title;
            private String string;
            private int count;

            public int getCount() {
                return this.count;
            }

            // Falls back to the title when no string is set.
            public String getString() {
                if (this.string != null) {
                    return this.string;
                }
                return this.title;
            }
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class Shop extends Suggestion {

        private List<Item> hits;

        @Data
        @EqualsAndHashCode(callSuper = false)
        @ToString
        public static class Item extends AbstractItem {

            private String name;
            private String avatar;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class Header extends Suggestion {

        @Data
        @EqualsAndHashCode(callSuper = false)
        @ToString
        public static class Item extends AbstractItem {

            private String name;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class Empty extends Suggestion {

        @Data
        @EqualsAndHashCode(callSuper = false)
        @ToString
        public static class Item extends AbstractItem {

            private String name;
        }
    }

    /**
     * Jackson reads the "index" property to pick the subclass: "alm_cats_queries_fr" maps to
     * Product and "alm_shops_fr" maps to Shop. Any other value cannot be matched to one of these
     * names, and Header and Empty are not registered here.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    @ToString
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "index")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = Product.class, name = "alm_cats_queries_fr"),
            @JsonSubTypes.Type(value = Shop.class, name = "alm_shops_fr")})
    public static class Suggestion extends AbstractEntity<Integer> {

        // Evaluated once when the class is loaded, so AppInstance must already have a context by
        // then. The $1 is a regex group reference, meant as a replacement string that wraps a
        // matched group in bold tags using the configured font name.
        public final static String REPLACE = String.format("<strong><font face='%s'>$1</font></strong>",
                AppInstance.getContext().getResources().getString(R.string.font_OpenSans_ExtraBold));

        private String index;

        public String getIndex() {
            return this.index;
        }

        @Data
        @EqualsAndHashCode(callSuper = false)
        @ToString
        public static class AbstractItem extends AbstractEntity<Integer> {

            /**
             * Numeric identifier, which is separate from stringId.
             */
            private int objectID;

            /**
             * Mapped from the JSON "id" field, while objectID keeps its own name.
             */
            @JsonProperty("id")
            private String stringId;

            @Data
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class HighlightResult {
                private String value;
            }

            /**
             * Keyed by attribute name, each entry holds the highlighted markup for that attribute;
             * the map is null when the JSON omits "_highlightResult".
             */
            @JsonProperty("_highlightResult")
            private HashMap<String, HighlightResult> highlightResults;

            public int getObjectID() {
                return this.objectID;
            }

            public String getStringId() {
                return this.stringId;
            }

            public HashMap<String, HighlightResult> getHighlightResults() {
                return this.highlightResults;
            }

        }

    }

}
