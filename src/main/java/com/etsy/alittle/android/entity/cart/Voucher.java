/*
 * Holds a voucher code and its type string, the Result of applying it, and a cart container.
 * Lombok's @Data generates accessors for each field.
 */
package com.etsy.alittle.android.entity.cart;

import com.etsy.alittle.android.entity.AbstractEntity;

import java.util.List;

import lombok.Data;

@Data
public class Voucher extends AbstractEntity<Integer> {
    protected String code;
    protected String voucherType;
    protected Result result;
    protected Carts cartContainer;

    /**
     * Each constant keeps its string form in the public field voucherType, for example
     * GIFT_VOUCHER holds "gift_voucher".
     */
    public enum VoucherType {
        DISCOUNT_VOUCHER("discount_voucher"), GIFT_VOUCHER("gift_voucher");

        public final String voucherType;

        VoucherType(String code) {
            this.voucherType = code;
        }
    }

    @Data
    public static class Result extends AbstractEntity<Integer> {
        protected boolean handled;
        protected boolean success;
        protected List<String> messages;
        protected String voucherType;

        // Joins all messages into one string, one message per line.
        public String getMessages() {
            StringBuilder sb = new StringBuilder();
            for (String msg : messages) {
                // A newline goes in only once there is text already, so ["a","b"] gives "a\nb",
                // with no break at the start or end; an empty list gives "".
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                sb.append(msg);
            }

            return sb.toString();
        }
    }
}
