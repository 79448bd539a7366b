/*
 * Ties a member to the conversation with a read flag; unlike the entities around it, neither class
 * extends AbstractEntity.
 */
package com.etsy.alittle.android.entity.messaging;

import lombok.Data;

@Data
public class Participant {
    private Member member;
    private boolean read;

    @Data
    public static class Member {
        private int id;
        private String login;
        private String avatarUrl;
        private boolean seller;
    }
}
