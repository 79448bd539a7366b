/*
 * Jackson maps the JSON access_token field onto accessToken, and Lombok generates its accessors.
 */
package com.etsy.alittle.android.entity.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Google's answer to the server auth code exchange.
 */
@Data
public class GoogleToken {
    @JsonProperty("access_token")
    private String accessToken;
}
