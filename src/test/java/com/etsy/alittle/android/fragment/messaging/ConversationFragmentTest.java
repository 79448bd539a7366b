/*
 * Signs in as a user who has no part in conversation 1 and opens it. The error title must show, no
 * text may contain "anneau", and message 2 must still be unread, so opening the conversation marks
 * nothing as read.
 */
package com.etsy.alittle.android.fragment.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.OrderMessagingJobsTest;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;

public class ConversationFragmentTest extends AppTestBase {

    @Test
    public void aConversationOfOtherUsersShowsAnErrorAndMarksNothingRead() {
        signIn("soie@example.test", "soie-pass3");
        Activity c = OrderMessagingJobsTest.open("alm:///conversations/1");

        assertTrue(OrderMessagingJobsTest.shows(c, c.getString(R.string.error_unknown_title)));
        assertFalse(texts(c.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("anneau")));
        assertFalse(server.state().get("messages", 2).path("read").asBoolean());
    }
}
