/*
 * Describes a ticket form as read from JSON, listing the fields it uses by id in ticketFieldIds.
 */
package com.etsy.alittle.android.entity.zendesk;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class TicketForm extends AbstractEntity<Integer> {

    @JsonProperty("error")
    private String errorValue;
    private String url;
    private String name;
    @JsonProperty("raw_name")
    private String rawName;
    @JsonProperty("display_name")
    private String displayName;
    @JsonProperty("raw_display_name")
    private String rawDisplayName;
    @JsonProperty("end_user_visible")
    private boolean endUserVisible;
    private int position;
    @JsonProperty("ticket_field_ids")
    private List<Integer> ticketFieldIds;
    private boolean active;
    /**
     * The key "default" is a Java keyword, so it binds to defaultValue instead.
     */
    @JsonProperty("default")
    private boolean defaultValue;
    private List<TicketField> ticketFields;
}
