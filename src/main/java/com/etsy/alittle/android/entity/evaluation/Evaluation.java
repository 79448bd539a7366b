/*
 * Data holder for one evaluation: Lombok generates its accessors, toString and an equals/hashCode
 * that ignore inherited state.
 */
package com.etsy.alittle.android.entity.evaluation;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.TimezoneDate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class Evaluation extends AbstractEntity<Integer> {

    private boolean active;
    private String type;
    private TimezoneDate date;
    private int authorId;
    private int userId;
    private String message;
    private String status;
    /**
     * Boxed, so unlike the int ids it can be null when no grade is set.
     */
    private Integer grade;
}
