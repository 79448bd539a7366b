/*
 * Tests the new-conversation dialog opened from the conversations tab. send fills in the recipient
 * and subject with a fixed body, presses send and returns the first text the loading dialog shows
 * once it is no longer the sending message. A blank subject and an unknown user must each be
 * refused, leaving only the seeded conversation in the server state.
 */
package com.etsy.alittle.android.fragment.messaging;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.OrderMessagingJobsTest;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class AddUserConversationDialogFragmentTest extends AppTestBase {

    private static String send(HomeActivity home, AddUserConversationDialogFragment d, String username, String subject) {
        ((EditText) d.getView().findViewById(R.id.add_conversation_username)).setText(username);
        ((EditText) d.getView().findViewById(R.id.add_conversation_subject)).setText(subject);
        ((EditText) d.getView().findViewById(R.id.add_conversation_content)).setText("Bonjour");
        d.getView().findViewById(R.id.add_conversation_send_message_button).performClick();
        View popup = OrderMessagingJobsTest.find(home, LoadingDialogFragment.class).getView();
        // The result of the wait is not checked, so on a timeout the sending text itself is
        // returned and the assertion in the test fails on it.
        waitFor(() -> !texts(popup).isEmpty() && !texts(popup).get(0).equals(home.getString(R.string.conversation_sending)), 5000);
        String shown = texts(popup).get(0);
        // Lets pending work finish before the next send fills in the same form.
        settle(3500);
        return shown;
    }

    @Test
    public void aBlankSubjectOrAnUnknownUserStartsNoConversation() {
        signIn("claire@example.test", "claire-pass1");
        HomeActivity home = drawer(R.id.navigation_item_conversation);
        settle(300);
        // Calls the tab's menu handler directly with a fake menu item instead of tapping a toolbar
        // action.
        OrderMessagingJobsTest.find(home, ConversationsTabFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_start_conversation));
        AddUserConversationDialogFragment d = OrderMessagingJobsTest.find(home, AddUserConversationDialogFragment.class);

        assertEquals("Missing parameters", send(home, d, "fildesoie", "   "));
        assertEquals("no user personne", send(home, d, "personne", "Bonjour"));
        // Only the seeded conversation is left, so neither refused send created one.
        assertEquals(1, server.state().all("conversations").size());
    }
}
