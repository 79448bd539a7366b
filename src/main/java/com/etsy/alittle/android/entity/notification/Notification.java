/*
 * Holds one notification read from JSON. Jackson fills the fields, reading the three timestamps
 * and the Android link from snake_case keys, and nests the sender, message and conversation
 * objects. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.etsy.alittle.android.entity.notification;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.messaging.Message;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lombok.Data;

@Data
public class Notification extends AbstractEntity<Integer> {

    private boolean success;
    private String type;

    @JsonProperty(value="created_at")
    private Date createdAt;

    @JsonProperty(value="updated_at")
    private Date updatedAt;

    @JsonProperty(value="viewed_at")
    private Date viewedAt;

    private Sender sender;

    @JsonProperty(value="android_url")
    private String androidUrl;

    private Message message;

    private Conversation conversation;

    @Data
    public static class Sender extends AbstractEntity<Integer> {
        private String username;

        private String avatarUrl;

        private boolean isSeller;

        private boolean isActive;

        private String profileUrl;
    }
}
