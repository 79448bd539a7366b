/*
 * Carries one total count, an int that stays 0 when absent from the JSON.
 */
package com.etsy.alittle.android.entity.common;

import lombok.Data;

@Data
public class Meta {
    private int total;
}
