package com.etsy.alittle.android.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Base entity with an id and error fields.
 *
 */
@Data
public abstract class AbstractEntity<T> {

    protected T id;

    /**
     * This numeric code is separate from errorMessage, which maps to JSON "error_message".
     */
    protected Integer error;
    protected String details;
    @JsonProperty("error_message")
    protected String errorMessage;
}
