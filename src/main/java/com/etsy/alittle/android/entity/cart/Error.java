/*
 * Lombok data holder; level is plain text and nothing here checks its values.
 */
package com.etsy.alittle.android.entity.cart;

import lombok.Data;

/**
 * A cart, cart product or checkout problem; level "warning" marks the ones that do not block.
 */
@Data
public class Error {
    private String type;
    private String label;
    private String level;
}
