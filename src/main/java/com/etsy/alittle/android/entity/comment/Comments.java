/*
 * Pairs a list of Comment entries with a Meta block holding a total count, and Lombok equality
 * ignores inherited base-entity fields.
 */
package com.etsy.alittle.android.entity.comment;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.Meta;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=false)
public class Comments extends AbstractEntity<Integer> {
    private Meta meta;
    private List<Comment> comments;
}
