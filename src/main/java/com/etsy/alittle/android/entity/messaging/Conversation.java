/*
 * Lombok data entity for a conversation that holds both a lastMessage and a messages list; equals
 * and hashCode ignore the inherited AbstractEntity fields.
 */
package com.etsy.alittle.android.entity.messaging;

import com.etsy.alittle.android.entity.AbstractEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class Conversation extends AbstractEntity<Integer> {
    private String subject;
    /**
     * 2: about a product, 3: about an order; referenceId is then that product's or order's id.
     */
    private int type;
    /**
     * Has a meaning only for the two types named above.
     */
    private int referenceId;
    private List<Participant> participants;
    private Message lastMessage;
    private int messageCount;
    private List<Message> messages;
}
