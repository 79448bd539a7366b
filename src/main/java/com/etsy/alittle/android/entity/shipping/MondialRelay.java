/*
 * Entity with an Integer key type holding one price; Lombok-generated equals and hashCode compare
 * that price, not inherited fields.
 */
package com.etsy.alittle.android.entity.shipping;

import com.etsy.alittle.android.entity.AbstractEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class MondialRelay extends AbstractEntity<Integer> {
    @Setter
    @Getter
    private float price;
}
