/*
 * Lombok data entity with a String id, an item count, title, type and selection flag.
 */
package com.etsy.alittle.android.entity.seller;

import com.etsy.alittle.android.entity.AbstractEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality ignores the inherited id.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class Category extends AbstractEntity<String> {
    private int count;
    private String title;
    private String type;
    private boolean selected;
}
