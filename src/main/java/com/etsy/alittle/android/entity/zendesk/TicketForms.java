/*
 * Jackson-mapped response holding TicketForm entries under "ticket_forms" and an optional "error"
 * string, with Lombok-generated accessors.
 */
package com.etsy.alittle.android.entity.zendesk;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class TicketForms extends AbstractEntity<Integer>{

    @JsonProperty("error")
    private String errorValue;

    @JsonProperty("ticket_forms")
    private List<TicketForm> ticketForms;
}
