/*
 * Wraps the list of fields found under the JSON key "ticket_fields", plus any "error" string, in
 * one Jackson-bound holder.
 */
package com.etsy.alittle.android.entity.zendesk;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class TicketFields extends AbstractEntity<Integer> {

    @JsonProperty("error")
    private String errorValue;
    @JsonProperty("ticket_fields")
    private List<TicketField> ticketFields;
}
