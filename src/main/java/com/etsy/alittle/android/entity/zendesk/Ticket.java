/*
 * Holds a Zendesk support ticket as a Lombok data bean that Jackson fills from JSON. Snake_case
 * keys are bound to camelCase fields through @JsonProperty, and unannotated fields are bound by
 * their own names. The nested custom field and satisfaction rating types extend the same
 * Integer-typed base entity.
 */
package com.etsy.alittle.android.entity.zendesk;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class Ticket extends AbstractEntity<Integer> {
    /**
     * An error message sent under the JSON key error is read into this field.
     */
    @JsonProperty("error")
    private String errorValue;
    private String url;
    @JsonProperty("external_id")
    private String externalId;
    private String type;
    private String subject;
    @JsonProperty("raw_subject")
    private String rawSubject;
    private String description;
    private String priority;
    private String status;
    private String recipient;
    @JsonProperty("requester_id")
    private Integer requesterId;
    @JsonProperty("submitter_id")
    private Integer submitterId;
    @JsonProperty("assignee_id")
    private Integer assigneeId;
    @JsonProperty("organization_id")
    private Integer organizationId;
    @JsonProperty("collaborator_id")
    private Integer collaboratorId;
    @JsonProperty("forum_topic_id")
    private Integer forumTopicId;
    @JsonProperty("problem_id")
    private Integer problemId;
    /**
     * This is a primitive boolean, so a missing has_incidents key leaves it false rather than
     * null.
     */
    @JsonProperty("has_incidents")
    private boolean hasIncidents;
    @JsonProperty("due_at")
    private Date dueAt;
    private List<String> tags;
    @JsonProperty("custom_fields")
    private List<CustomField> customFields;
    @JsonProperty("satisfaction_rating")
    private SatisfactionRating satisfactionRating;
    /**
     * These are read as arrays rather than lists and stay null when the key is absent.
     */
    @JsonProperty("sharing_agreement_ids")
    private Integer[] sharingAgreementIds;
    @JsonProperty("followup_ids")
    private Integer[] followupIds;
    @JsonProperty("ticket_form_id")
    private Integer ticketFormId;
    @JsonProperty("brand_id")
    private Integer brandId;
    @JsonProperty("created_at")
    private Date createdAt;
    @JsonProperty("updated_at")
    private Date updatedAt;

    /**
     * Its fields are unannotated, so the JSON keys must match value and name exactly.
     */
    @Data
    public static class CustomField extends AbstractEntity<Integer> {
        private String value;
        private String name;
    }

    /**
     * The score is kept as a raw string and is not checked or converted here.
     */
    @Data
    public static class SatisfactionRating extends AbstractEntity<Integer> {
        private String score;
        private String comment;
    }
}
