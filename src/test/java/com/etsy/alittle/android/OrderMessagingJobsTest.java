/*
 * Covers orders and messaging for a signed-in buyer or seller against the test server. It checks
 * the purchases tabs, an order page and its actions (shipping with a tracking number, evaluating),
 * conversations with their messages and attachments, new conversations about a user, an order or a
 * product, and a push notification whose tap marks it read. Tests act through the UI, then wait
 * for the asynchronous requests and assert on server state records. Helpers wait for a text or a
 * fragment to appear and wrap clicks and typing by view id.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.etsy.alittle.android.activity.ConversationActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.messaging.AddOrderConversationDialogFragment;
import com.etsy.alittle.android.fragment.messaging.AddProductConversationDialogFragment;
import com.etsy.alittle.android.fragment.messaging.AddUserConversationDialogFragment;
import com.etsy.alittle.android.fragment.messaging.ConversationsTabFragment;
import com.etsy.alittle.android.fragment.order.OrderActionFormDialogFragment;
import com.etsy.alittle.android.fragment.order.OrderEvaluationFormDialogFragment;
import com.etsy.alittle.android.fragment.order.PurchasesOrdersFragment;
import com.etsy.alittle.android.request.gcm.GcmIntentService;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OrderMessagingJobsTest extends AppTestBase {

    /**
     * Matches a substring of any shown text, unlike an exact list check, and waits up to 10 s.
     */
    public static boolean shows(View root, String text) {
        return waitFor(() -> texts(root).stream().anyMatch(t -> t.contains(text)), 10000);
    }

    public static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    /** The fragment (or dialog) of that type once it is shown. */
    public static <T extends Fragment> T find(Activity a, Class<T> type) {
        List<T> found = new ArrayList<>();
        waitFor(() -> !all(((FragmentActivity) a).getSupportFragmentManager(), type, found).isEmpty() && found.get(0).getView() != null, 5000);
        assertFalse("no " + type.getSimpleName(), found.isEmpty());
        return found.get(0);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /**
     * Only sets the text; no key events or focus changes are sent.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void thePurchasesOfTheDrawerListTheBuyersOrdersUnderTheirStatusTabs() {
        signIn("claire@example.test", "claire-pass1");
        HomeActivity home = drawer(R.id.navigation_item_order);
        settle(300);

        // The buyer has two tabs: the first lists the order to ship from fildesoie ("À expédier"),
        // and the second lists atelierlune's order.
        List<PurchasesOrdersFragment> tabs = all(home.getSupportFragmentManager(), PurchasesOrdersFragment.class, new ArrayList<>());
        assertEquals(2, tabs.size());
        assertTrue(shows(tabs.get(0).getView(), "fildesoie"));
        assertTrue(texts(tabs.get(0).getView()).contains("À expédier"));
        assertFalse(texts(tabs.get(0).getView()).contains("atelierlune"));
        assertTrue(shows(tabs.get(1).getView(), "atelierlune"));
    }

    @Test
    public void anOrderLinkShowsItsProductsAddressesPaymentAndTracking() {
        signIn("claire@example.test", "claire-pass1");
        Activity order = open("alm://order/1");

        // The tracking number is the last thing awaited; the other texts are then read without
        // waiting.
        assertTrue(shows(order, "1A00234567890"));
        List<String> seen = texts(order.getWindow().getDecorView());
        assertTrue(seen.contains("Collier croissant de lune"));
        assertTrue(seen.contains("atelierlune"));
        assertTrue(seen.stream().anyMatch(t -> t.contains("4 rue Crébillon")));
        assertTrue(seen.stream().anyMatch(t -> t.equalsIgnoreCase(order.getString(R.string.payment_credit_card))));
        assertTrue(seen.contains("€48.50"));
    }

    @Test
    public void theSellerMarksAnOrderShippedWithItsTrackingNumberAndTheOrderFollows() {
        // Signed in as the seller of order 2, who is offered the shipping action.
        signIn("soie@example.test", "soie-pass3");
        Activity order = open("alm:///orders/2");
        assertTrue(shows(order, "Confirmer l'expédition"));

        order.findViewById(R.id.order_action_button).performClick();
        OrderActionFormDialogFragment form = find(order, OrderActionFormDialogFragment.class);
        // A tracking number of blanks only is refused as missing parameters, and the status stays
        // to_ship.
        type(form.getView(), R.id.order_action_field_value, "  ");
        click(form.getView(), R.id.dialog_order_action_button);
        assertTrue(shows(find(form.getActivity(), LoadingDialogFragment.class).getView(), "Missing parameters"));
        // Leaves time for the error display before the status is checked as unchanged.
        settle(3500);
        assertEquals("to_ship", server.state().get("orders", 2).path("status").asText());

        // The trailing space is trimmed, so the server stores "6A123".
        type(form.getView(), R.id.order_action_field_value, "6A123 ");
        click(form.getView(), R.id.dialog_order_action_button);
        assertTrue(waitFor(() -> "shipped".equals(server.state().get("orders", 2).path("status").asText()), 5000));
        assertEquals("6A123", server.state().get("orders", 2).path("trackingNumber").asText());
        assertTrue(shows(order, "6A123"));
        // The page refreshes with the new status label.
        assertTrue(texts(order.getWindow().getDecorView()).contains("Expédiée"));
    }

    @Test
    public void theBuyerEvaluatesAShippedOrderWhichThenEnds() {
        // Order 2 is set to shipped on the server first, so the buyer is offered the evaluation
        // action.
        server.state().get("orders", 2).put("status", "shipped");
        signIn("claire@example.test", "claire-pass1");
        Activity order = open("alm:///orders/2");
        assertTrue(shows(order, "Évaluer le vendeur"));

        // The action is found among the touchables of the actions list by its exact label.
        for (View v : order.getWindow().getDecorView().findViewById(R.id.list_order_actions).getTouchables()) {
            if (v instanceof TextView && "Évaluer le vendeur".equals(((TextView) v).getText().toString())) {
                v.performClick();
            }
        }
        OrderEvaluationFormDialogFragment form = find(order, OrderEvaluationFormDialogFragment.class);
        ((RatingBar) form.getView().findViewById(R.id.order_evaluation_rating_bar)).setRating(4);
        type(form.getView(), R.id.order_evaluation_comment, "Belle écharpe");
        click(form.getView(), R.id.order_evaluation_button);

        assertTrue(waitFor(() -> "finished".equals(server.state().get("orders", 2).path("status").asText()), 5000));
        // Filters evaluations by orderId; get(0) throws if none was created.
        ObjectNode evaluation = server.state().where("evaluations", e -> e.path("orderId").asInt() == 2).get(0);
        assertEquals(4, evaluation.path("grade").asInt());
        // User 3 is the signed-in buyer who wrote the evaluation.
        assertEquals(3, evaluation.path("userId").asInt());
        assertEquals("Belle écharpe", evaluation.path("message").asText());
    }

    @Test
    public void theConversationsOfTheDrawerShowTheUnreadOneWhichOpeningMarksRead() {
        signIn("claire@example.test", "claire-pass1");
        HomeActivity home = drawer(R.id.navigation_item_conversation);
        assertTrue(shows(home, "Collier croissant de lune"));
        // The home's own list may show first: wait for the conversations' first row.
        assertTrue(waitFor(() -> {
            RecyclerView.ViewHolder first = ((RecyclerView) home.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0);
            return first != null && first.itemView.findViewById(R.id.conversation_author) != null;
        }, 10000));
        RecyclerView list = home.findViewById(R.id.recycler_view);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // A StyleSpan at the start of the author name marks the row as unread.
        assertTrue(((Spanned) ((TextView) row.findViewById(R.id.conversation_author)).getText()).getSpans(0, 3, StyleSpan.class).length > 0);

        row.performClick();
        // The dispatcher comes first, then the conversation screen.
        Activity conversation = next(next(home));
        assertTrue(conversation instanceof ConversationActivity);
        assertTrue(shows(conversation, "anneau"));
        // Opening the conversation marks message 2 read on the server.
        assertTrue(server.state().get("messages", 2).path("read").asBoolean());
    }

    @Test
    public void aConversationShowsItsMessagesAndSendsATextAndAnAttachment() throws Exception {
        signIn("claire@example.test", "claire-pass1");
        Activity c = open("alm:///conversations/1");
        View root = c.getWindow().getDecorView();
        assertTrue(shows(c, "anneau"));
        assertTrue(texts(root).contains("Bonjour, la chaîne est-elle réglable ?"));
        type(root, R.id.message_text, "Merci, je le prends.");
        click(root, R.id.message_send);
        // Requiring exactly one matching message also catches a duplicate send.
        assertTrue(waitFor(() -> server.state().where("messages", m -> m.path("content").asText().equals("Merci, je le prends.")).size() == 1, 5000));

        click(root, R.id.message_attachment);
        // The attachment button starts a picker for a result; its intent is needed to send the
        // result back.
        Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "poignet.jpg");
        // Three known bytes let the upload be compared exactly.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        type(root, R.id.message_text, "Mon poignet");
        // The picked file is sent together with this message.
        click(root, R.id.message_send);
        assertTrue(waitFor(() -> server.state().all("attachments").size() == 1, 5000));
        ObjectNode file = server.state().all("attachments").get(0);
        assertEquals("poignet.jpg", file.path("name").asText());
        // binaryValue turns the stored data back into bytes for the comparison.
        assertArrayEquals(new byte[]{1, 2, 3}, file.path("data").binaryValue());
    }

    @Test
    public void aNewConversationWithAUserIsStartedFromTheConversationsMenu() {
        signIn("claire@example.test", "claire-pass1");
        HomeActivity home = drawer(R.id.navigation_item_conversation);
        settle(300);
        // The menu action is invoked directly with a fake menu item.
        find(home, ConversationsTabFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_start_conversation));
        AddUserConversationDialogFragment d = find(home, AddUserConversationDialogFragment.class);
        type(d.getView(), R.id.add_conversation_username, "fildesoie");
        type(d.getView(), R.id.add_conversation_subject, "Commande spéciale");
        type(d.getView(), R.id.add_conversation_content, "Faites-vous des écharpes rouges ?");
        click(d.getView(), R.id.add_conversation_send_message_button);

        assertTrue(waitFor(() -> server.state().where("conversations", x -> x.path("subject").asText().equals("Commande spéciale")).size() == 1, 5000));
        ObjectNode c = server.state().where("conversations", x -> x.path("subject").asText().equals("Commande spéciale")).get(0);
        // Type 1 is a conversation with a user; below, type 3 refers to an order and type 2 to a
        // product.
        assertEquals(1, c.path("type").asInt());
        // The participants are fildesoie (1) and the buyer (3), in ascending order.
        assertEquals("[1,3]", c.path("participants").toString());
    }

    @Test
    public void newConversationsAboutAnOrderAndAProduct() {
        signIn("claire@example.test", "claire-pass1");
        Activity order = open("alm:///orders/2");
        assertTrue(shows(order, "fildesoie"));
        click(order.getWindow().getDecorView(), R.id.contact_user);
        AddOrderConversationDialogFragment d = find(order, AddOrderConversationDialogFragment.class);
        type(d.getView(), R.id.add_conversation_content, "Quand partira-t-elle ?");
        click(d.getView(), R.id.add_conversation_send_message_button);
        assertTrue(waitFor(() -> server.state().where("conversations", x -> x.path("type").asInt() == 3 && x.path("referenceId").asInt() == 2).size() == 1, 5000));
        // Once the order has a conversation, its page offers a link to see it.
        assertTrue(shows(order, order.getString(R.string.order_action_see_conversation)));

        Activity product = open("alm:///products/5");
        assertTrue(shows(product, "Écharpe en laine mérinos"));
        click(product.getWindow().getDecorView(), R.id.about_shop_contact);
        AddProductConversationDialogFragment p = find(product, AddProductConversationDialogFragment.class);
        type(p.getView(), R.id.add_conversation_content, "Existe-t-elle en gris ?");
        click(p.getView(), R.id.add_conversation_send_message_button);
        assertTrue(waitFor(() -> server.state().where("conversations", x -> x.path("type").asInt() == 2 && x.path("referenceId").asInt() == 5).size() == 1, 5000));
    }

    @Test
    public void aTappedPushNotificationIsMarkedRead() throws Exception {
        signIn("claire@example.test", "claire-pass1");
        // The id extra 1 matches the notification record that must later be marked read.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "1").putExtra("message", "atelierlune vous a répondu")
                .putExtra("url", "alm:///conversations/1").putExtra("conversationId", "1");
        // Running the intent service posts a notification built from these extras.
        Robolectric.buildIntentService(GcmIntentService.class, push).handleIntent();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Sending its content intent simulates the user's tap.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        assertTrue(waitFor(() -> server.state().get("notifications", 1).path("read").asBoolean(), 5000));
    }
}
