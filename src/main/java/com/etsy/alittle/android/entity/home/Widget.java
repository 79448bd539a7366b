/*
 * Holds one home-screen widget as read from JSON, with Jackson mapping snake_case keys through
 * @JsonProperty and Lombok generating accessors, equals, hashCode and toString. The nested
 * Template describes how the widget is drawn. Its AdditionalContent carries the widget's typed
 * items, categories and products. Type strings stay raw on the objects, and the two enums turn
 * them into constants, falling back to NONE when no constant matches. Items in
 * AdditionalContent.items are built polymorphically: the JSON "type" value picks the subclass, and
 * getItemId then reads the id of the wrapped product or user.
 */
package com.etsy.alittle.android.entity.home;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.Meta;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * With callSuper set to false, fields inherited from AbstractEntity are left out of equals and
 * hashCode, so two widgets with equal own fields compare equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class Widget extends AbstractEntity<Integer> {
    @EqualsAndHashCode
    @ToString
    public static class Template {
        /**
         * Lists the layout names the template string can carry; each constant keeps its wire
         * spelling so lookups can compare against the raw JSON text.
         */
        public enum Name {
            NONE(""),
            DEFAULT("default"),
            CUSTOM("custom"),
            ITEMS_LIST("items_list"),
            HORIZONTAL_PRODUCTS("horizontal_products");

            private String name;

            Name(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            /**
             * Scans every constant and compares without regard to case, so "Items_List" resolves
             * to ITEMS_LIST; a null or unmatched string yields NONE, never null.
             */
            public static Name getType(String name) {
                if (name != null) {
                    for (Name value : values()) {
                        if (name.equalsIgnoreCase(value.name)) {
                            return value;
                        }
                    }
                }
                return NONE;
            }
        }

        /**
         * Raw layout name from JSON; pass it to Name.getType to get a constant.
         */
        @Getter
        @Setter
        private String name;
        @Getter
        @Setter
        @JsonProperty("button_color")
        private String buttonColor;
        @Getter
        @Setter
        @JsonProperty("button_style")
        private String buttonStyle;
        @Getter
        @Setter
        @JsonProperty("full_width")
        private boolean fullWidth;
        @Getter
        @Setter
        @JsonProperty("details_view_title")
        private String detailsViewTitle;
        @Getter
        @Setter
        @JsonProperty("additional_content")
        private AdditionalContent additionalContent;

        @EqualsAndHashCode
        @ToString
        public static class AdditionalContent {
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class TypedItems extends AbstractEntity<Integer> {
                @Getter
                @Setter
                private Meta meta;
                @Getter
                @Setter
                private List<TypedItem> results;
            }

            /**
             * Jackson reads the "type" property of each element to choose the concrete class:
             * "product" builds a ProductItem and "seller" builds a SellerItem.
             */
            @EqualsAndHashCode(callSuper = false)
            @ToString
            @JsonTypeInfo(
                    use = JsonTypeInfo.Id.NAME,
                    include = JsonTypeInfo.As.PROPERTY,
                    property = "type")
            @JsonSubTypes({
                    @JsonSubTypes.Type(value = ProductItem.class, name = "product"),
                    @JsonSubTypes.Type(value = SellerItem.class, name = "seller")
            })
            public static class TypedItem extends Item {
                @Getter
                @Setter
                private String type;

                // The base class has no wrapped entity, so it reports 0; the two subclasses
                // override this with the id of what they wrap.
                public int getItemId() {
                    return 0;
                }
            }

            @Getter
            @Setter
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class ProductItem extends TypedItem {
                private Product item;

                @Override
                public int getItemId() {
                    // Requires item and its id to be set, since unboxing a null throws
                    // NullPointerException; the id is narrowed to int with intValue.
                    return item.getId().intValue();
                }
            }

            @Getter
            @Setter
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class SellerItem extends TypedItem {
                private User item;

                @Override
                public int getItemId() {
                    // Same rule as ProductItem: the wrapped user and its id must be non-null
                    // before this is called.
                    return item.getId().intValue();
                }
            }

            /**
             * Its own equals uses only title and subtitle, because callSuper is false and Item's
             * four compared fields are therefore skipped.
             */
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class HeaderItem extends Item {
                @Getter
                @Setter
                private String title;
                @Getter
                @Setter
                private String subtitle;
            }

            /**
             * Built in code rather than read from JSON, since it carries a click listener; equals
             * and hashCode include that listener along with the button fields.
             */
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class FooterItem extends Item {
                @Getter
                @Setter
                private boolean changingPadding;
                @Getter
                @Setter
                private String buttonName;
                @Getter
                @Setter
                private String buttonColor;
                @Getter
                @Setter
                private String buttonStyle;
                @Getter
                @Setter
                private TrackingOnClickListener onClickAction;
            }

            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class CategoryItems extends AbstractEntity<Integer> {
                @Getter
                @Setter
                private List<CategoryItem> items;
            }

            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class CategoryItem extends Item {
                @Getter
                @Setter
                private Category category;
                @Getter
                @Setter
                private boolean selected;
            }

            @Setter
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class Category extends AbstractEntity<Integer> {
                @Getter
                private Integer id;
                @Getter
                private String title;
                @Getter
                private String shortTitle;
                @Getter
                private ProductStates.Picture placeholderImage;
                @Getter
                private boolean selected;

                @Override
                public void setId(Integer id) {
                    this.id = id;
                }
            }

            @Setter
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class ProductsItem extends Item {
                @Getter
                private List<Product> products;
            }

            /**
             * Card data includes a TrackingOnClickListener, so, like FooterItem, it is assembled
             * in code for display and not mapped from JSON.
             */
            @Setter
            @EqualsAndHashCode(callSuper = false)
            @ToString
            public static class CardItem extends Item {
                @Getter
                private String pictureUrl;
                @Getter
                private String title;
                @Getter
                private String subtitle;
                @Getter
                private boolean fullWidth;
                @Getter
                private TrackingOnClickListener onClickAction;
            }

            /**
             * Equality for a bare Item depends only on these four list and heading fields. The
             * subclasses declare their own equals with callSuper false, so for them these fields
             * are not compared.
             */
            @Getter
            @Setter
            @EqualsAndHashCode(callSuper = false, of = {"listId", "firstListPosition", "widgetTitle", "widgetSubtitle"})
            @ToString
            public static class Item extends AbstractEntity<Integer> {
                private int listId;
                private int firstListPosition;
                private String widgetTitle;
                private String widgetSubtitle;
            }

            /**
             * Each element goes through TypedItem's type dispatch, so the list can mix ProductItem
             * and SellerItem objects.
             */
            @Getter
            @Setter
            private List<TypedItem> items;
            @Getter
            @Setter
            private List<CategoryItem> categories;
            @Getter
            @Setter
            private List<Product> products;
            @Getter
            @Setter
            private String title;
            @Getter
            @Setter
            private String subtitle;
        }
    }

    @Getter
    @Setter
    private String title;
    @Getter
    @Setter
    private String subtitle;
    @Getter
    @Setter
    @JsonProperty("button_title")
    private String buttonTitle;
    @Getter
    @Setter
    private Template template;
    /**
     * Raw widget kind from JSON; Type.getType turns it into a constant such as DAILY_PICKS.
     */
    @Getter
    @Setter
    @JsonProperty("widget_type")
    private String widgetType;
    @Getter
    @Setter
    @JsonProperty("target_type")
    private String targetType;
    /**
     * Declared as ArrayList rather than List, so Jackson fills it as an ArrayList and the setter
     * accepts only that type.
     */
    @Getter
    @Setter
    @JsonProperty("picture_urls")
    private ArrayList<String> pictureUrls;
    @Getter
    @Setter
    @JsonProperty("url_data")
    private UrlData urlData;

    /**
     * Widget kinds keyed by their JSON spelling, with NONE as the fallback for unknown values.
     */
    public enum Type {
        NONE(""),
        LIKED_CATEGORIES("liked_categories"),
        DAILY_PICKS("daily_picks"),
        RECOMMENDED_PRODUCTS("recommended_products"),
        CARD("card");

        private String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Same lookup as Template.Name.getType: case-insensitive, so "CARD" and "card" both give
         * CARD, and null or an unmatched string gives NONE.
         */
        public static Type getType(String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (name.equalsIgnoreCase(type.name)) {
                        return type;
                    }
                }
            }
            return NONE;
        }
    }
}
