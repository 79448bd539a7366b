/*
 * Holds per-user counts bound from JSON; isEmpty reports whether the cart count still holds its -1
 * default.
 */
package com.etsy.alittle.android.entity.user;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.Getter;

@Data
public class Counters extends AbstractEntity<Integer> {

	private int purchases;

	private int sales;

	@Getter
    @JsonProperty("cart_products")
    private int cartProducts = -1;

	private int messages;

	private int notifications;

	public boolean isEmpty() {
		return cartProducts == -1;
	}

    /**
     * Adds purchases, sales and messages only; notifications and cart counts are excluded.
     */
    public int getNotificationsCounter() {
        return purchases + sales + messages;
    }
}
