/*
 * Feed data bound by Jackson: a feed holds a list of items, and each item is deserialized into a
 * subclass chosen by its "type" property. Lombok generates accessors, toString, equals and
 * hashCode; with callSuper false, equality ignores AbstractEntity's fields.
 */
package com.etsy.alittle.android.entity.feed;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class Feed extends AbstractEntity<Integer> {
    private List<Item> items;

    @Data
    @EqualsAndHashCode(callSuper = false)
    @ToString
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({@JsonSubTypes.Type(name = "sell_new", value = SellNewItem.class)})
    public static class Item extends AbstractEntity<Integer> {
        private String type;
        private Date createdAt;
        private User source;
    }


    /**
     * Item type : sell_new
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class SellNewItem extends Item {
        private Product object;
    }

}
