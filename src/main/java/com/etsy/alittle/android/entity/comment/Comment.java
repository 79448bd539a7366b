/*
 * A comment entity bound from JSON: its date, message text and author, with Lombok accessors and
 * equality that ignores inherited base-entity fields.
 */
package com.etsy.alittle.android.entity.comment;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.TimezoneDate;
import com.etsy.alittle.android.entity.user.User;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=false)
public class Comment extends AbstractEntity<Integer> {
    private TimezoneDate date;
    private String message;
    /**
     * Bound to the capitalised JSON key "User", not "user".
     */
    @JsonProperty("User")
    private User user;
}
