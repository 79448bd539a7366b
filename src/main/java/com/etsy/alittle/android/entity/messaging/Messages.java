/*
 * Holds only the items list, so code reading a message thread gets it through getItems; equality
 * skips the inherited fields.
 */
package com.etsy.alittle.android.entity.messaging;

import com.etsy.alittle.android.entity.AbstractEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The API answers with a bare array, which JacksonRequest wraps under "items".
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class Messages extends AbstractEntity<Integer> {
    private List<Message> items;
}
