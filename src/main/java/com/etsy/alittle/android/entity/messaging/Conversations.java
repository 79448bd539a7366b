/*
 * Mailbox entity that can arrive in two shapes: a page fills conversations, a bare array fills
 * items, so code reading it has to check both lists. LABELS fixes both the label values sent to
 * the server, 0 to 3, and the order of the tabs. Equality ignores the inherited AbstractEntity
 * fields.
 */
package com.etsy.alittle.android.entity.messaging;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittlemarket.android.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A mailbox page under conversations, or a bare array (wrapped under "items" by JacksonRequest).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class Conversations extends AbstractEntity<Integer> {
    /**
     * Mailbox filters in tab order: the label sent to the server, then its title resource.
     */
    public static final Map<Integer, Integer> LABELS;

    static {
        // A LinkedHashMap keeps insertion order, which is the tab order; a plain HashMap would
        // not.
        Map<Integer, Integer> labels = new LinkedHashMap<>();
        labels.put(0, R.string.conversations_label_all);
        labels.put(1, R.string.conversations_label_unread);
        labels.put(2, R.string.conversations_label_purchases);
        labels.put(3, R.string.conversations_label_sales);
        // Wrapped read-only, so any attempt to change the shared static map throws.
        LABELS = Collections.unmodifiableMap(labels);
    }

    private List<Conversation> conversations;
    private List<Conversation> items;
    private Counters counters;

    /**
     * Unread counts; the first entry is the user's unread message count.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Counters extends AbstractEntity<Integer> {
        private List<Integer> status;
    }
}
