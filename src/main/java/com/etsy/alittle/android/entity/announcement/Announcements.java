/*
 * Describes an announcements response, a Meta object plus a list of announcements, for Jackson
 * JSON binding. Lombok's @Data supplies accessors, equals, hashCode and toString for the outer
 * class and both nested classes.
 */
package com.etsy.alittle.android.entity.announcement;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.Meta;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class Announcements extends AbstractEntity<Integer> {

    private Meta meta;
    private List<Announcement> results;

    @Data
    public static class Announcement extends AbstractEntity<Integer> {

        private String title;
        /**
         * Snake_case JSON keys are mapped explicitly; the other fields bind by their own names.
         */
        @JsonProperty("short_description")
        private String shortDescription;
        private Content content;
        private String level;
        private boolean dismissible;
        private boolean blocking;

        @Data
        public static class Content {

            @JsonProperty("remote_content_url")
            private String remoteContentUrl;
            private String text;
            private String type;
        }
    }
}
