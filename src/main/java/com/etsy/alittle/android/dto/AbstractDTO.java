/*
 * Common base for DTOs; Lombok generates equals, hashCode and toString.
 */
package com.etsy.alittle.android.dto;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public abstract class AbstractDTO {

}
