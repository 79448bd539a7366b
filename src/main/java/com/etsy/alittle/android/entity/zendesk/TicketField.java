/*
 * Holds one ticket field as read from JSON by Jackson. @JsonProperty maps the snake_case keys onto
 * camelCase fields, and Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.etsy.alittle.android.entity.zendesk;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class TicketField extends AbstractEntity<Integer> {

    @JsonProperty("error")
    private String errorValue;
    private String url;
    private String type;
    private String title;
    @JsonProperty("raw_title")
    private String rawTitle;
    private String description;
    @JsonProperty("raw_description")
    private String rawDescription;
    /**
     * Primitive int and boolean fields stay 0 or false when their key is absent from the JSON, so
     * a missing flag reads the same as an explicit false.
     */
    private int position;
    private boolean active;
    private boolean required;
    @JsonProperty("collapsed_for_agents")
    private boolean collapsedForAgents;
    @JsonProperty("regexp_for_validation")
    private String regexpForValidation;
    @JsonProperty("raw_title_in_portal")
    private String rawTitleInPortal;
    @JsonProperty("visible_in_portal")
    private boolean visibleInPortal;
    @JsonProperty("editable_in_portal")
    private boolean editableInPortal;
    @JsonProperty("required_in_portal")
    private boolean requiredInPortal;
    private String tag;
    @JsonProperty("created_at")
    private Date createdAt;
    @JsonProperty("updated_at")
    private Date updatedAt;
    @JsonProperty("system_field_options")
    private List<Ticket.CustomField> systemFieldOptions;
    @JsonProperty("custom_field_options")
    private List<Ticket.CustomField> customFieldOptions;
    private boolean removable;
}
