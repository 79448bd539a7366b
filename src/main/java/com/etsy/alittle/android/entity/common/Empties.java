/*
 * Wraps a list of untyped items, and equality and hash code ignore fields inherited from the base
 * entity.
 */
package com.etsy.alittle.android.entity.common;

import com.etsy.alittle.android.entity.AbstractEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=false)
public class Empties extends AbstractEntity<Integer> {
    private List<Object> items;
}
