/*
 * One country or zone entry, with its JSON map key as name and the mapped value as displayName.
 */
package com.etsy.alittle.android.entity.common;

import com.etsy.alittle.android.entity.AbstractEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=false)
public class Country extends AbstractEntity<Integer> {
    private String name;
    private String displayName;    
}
