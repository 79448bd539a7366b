/*
 * Groups a named list of events with its slug, url, presentation text, main picture and an
 * optional announcement. Jackson fills all of these from JSON.
 */
package com.etsy.alittle.android.entity.event;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class Events extends AbstractEntity<Integer> {

    private String name;
    private String slug;
    private String url;
    private String presentation;
    /**
     * The JSON key main_image is stored here under the name picture.
     */
    @JsonProperty("main_image")
    private String picture;
    /**
     * A nested title and url pair. It stays null when the JSON omits it.
     */
    private Announcement announcement;
    private List<Event> events;

    @Data
    @ToString
    public static class Announcement {
        private String title;
        private String url;
    }
}
