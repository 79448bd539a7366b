/*
 * Pairs an auth token with the user; Jackson reads the user from the JSON key account.
 */
package com.etsy.alittle.android.entity.user;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.auth.Token;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Session extends AbstractEntity<Integer> {

    private Token token;

    @JsonProperty("account")
    private User user;
}
