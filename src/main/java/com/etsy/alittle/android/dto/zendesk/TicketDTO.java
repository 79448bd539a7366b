/*
 * Zendesk ticket payload mapped by Jackson: the outer DTO wraps one ticket whose subject, comment,
 * requester, collaborators, tags, form id and custom fields bind to snake_case JSON keys through
 * @JsonProperty.
 */
package com.etsy.alittle.android.dto.zendesk;

import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

@Data
public class TicketDTO extends AbstractDTO {

    private Ticket ticket;

    @Data
    public static class Ticket {
        /**
         * Bound to the JSON "error" key, but Lombok generates no setter, so callers can only read
         * it.
         */
        @JsonProperty("error")
        @Setter(AccessLevel.NONE)
        private String errorValue;
        private String subject;
        private Comment comment;
        private Requester requester;
        @JsonProperty("collaborator_ids")
        private List<Integer> collaboratorIds;
        private List<String> tags;
        /**
         * Primitive int, so a missing key leaves 0 rather than null.
         */
        @JsonProperty("ticket_form_id")
        private int ticketFormId;
        @JsonProperty("custom_fields")
        private List<CustomField> customFields;

        @Data
        public static class Comment {
            private String body;
        }

        @Data
        public static class Requester {
            private String email;
            private String name;
            @JsonProperty("locale_id")
            private Integer localeId;
        }

        /**
         * Inherits an Integer id plus error, details and error_message fields from AbstractEntity;
         * name has no setter.
         */
        @Data
        public static class CustomField extends AbstractEntity<Integer> {
            private String value;
            @Setter(AccessLevel.NONE)
            private String name;
        }
    }
}
