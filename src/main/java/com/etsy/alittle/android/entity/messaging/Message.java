/*
 * Lombok message entity that mixes fields read from the server with flags kept only on the device;
 * equality ignores the inherited AbstractEntity fields.
 */
package com.etsy.alittle.android.entity.messaging;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.TimezoneDate;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class Message extends AbstractEntity<Integer> {
    private int conversationId;
    private Participant author;
    private String content;
    private TimezoneDate creationTime;
    /**
     * A separate server field, not derived from files, so the two are not kept in step here.
     */
    private int fileCount;
    private List<File> files;
    /**
     * Local state of a message typed on this device, until the server answers.
     */
    private boolean sending;
    private boolean failedSent;
    private int retryCount;

    @Data
    public static class File {
        private String path;
        private String webPath;
    }
}
