/*
 * Lombok container whose only content is the widgets list; equals and hashCode ignore the
 * inherited AbstractEntity fields because callSuper is false.
 */
package com.etsy.alittle.android.entity.home;

import com.etsy.alittle.android.entity.AbstractEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class Widgets extends AbstractEntity<Integer> {
    private List<Widget> widgets;
}
