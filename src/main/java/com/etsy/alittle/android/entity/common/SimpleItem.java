/*
 * A named entity with an Integer id that sorts by displayName using case-sensitive String
 * ordering; displayName must be non-null on both items.
 */
package com.etsy.alittle.android.entity.common;

import com.etsy.alittle.android.entity.AbstractEntity;

import lombok.Data;

@Data
public class SimpleItem extends AbstractEntity<Integer> implements Comparable<SimpleItem> {

    private String name;

    private String displayName;

    @Override
    public int compareTo(SimpleItem another) {
        return displayName.compareTo(another.getDisplayName());
    }

}
