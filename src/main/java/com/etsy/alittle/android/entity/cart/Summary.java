/*
 * Holds the data for a cart summary: an order container with a user id and that user's orders,
 * plus seller suggestions. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.etsy.alittle.android.entity.cart;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.user.User;

import java.util.List;

import lombok.Data;

@Data
public class Summary extends AbstractEntity<Integer> {

    private OrderContainer orderContainer;
    private SellerSuggestions sellerSuggestions;

    @Data
    public static class OrderContainer extends AbstractEntity<Integer> {
        private int userId;
        private List<Order> orders;
    }

    /**
     * Unlike the other two classes in this file, this one does not extend AbstractEntity, so it
     * has no entity id.
     */
    @Data
    public static class SellerSuggestions {
        private List<User> orderSellers;
        private List<User> suggestedSellers;
    }
}
