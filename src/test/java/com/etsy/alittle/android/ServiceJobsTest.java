/*
 * Drives background parts of the app end to end under Robolectric against the fake server from
 * AppTestBase: the support-ticket form, the analytics log table and its upload service, the
 * analytics tracker, the share, install-referrer and shutdown receivers, device-token registration
 * and push notifications. Each test opens a screen through OrderMessagingJobsTest.open or sends a
 * broadcast. It then polls server.state(), the tracker's hits or the shadowed system services with
 * waitFor and settle. Tracker hits build up across tests, so a test only looks at the hits added
 * after its own starting count.
 */
package com.etsy.alittle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.airbnb.deeplinkdispatch.DeepLinkActivity;
import com.etsy.alittle.android.activity.ZendeskActivity;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.zendesk.ZendeskFormFragment;
import com.etsy.alittle.android.lib.logger.AnalyticsLogDatabaseHelper;
import com.etsy.alittle.android.lib.logger.AnalyticsUploadService;
import com.etsy.alittle.android.lib.logger.EtsyLogger;
import com.etsy.alittle.android.receiver.SharingReceiver;
import com.etsy.alittle.android.request.gcm.GcmIntentService;
import com.etsy.alittle.android.request.gcm.GcmRegistration;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.analytics.Tracker;
import io.branch.referral.InstallListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceJobsTest extends AppTestBase {

    /**
     * Gets the editable value of one row: the child at index row of the list view with id list,
     * then that row's info_secondary field. An index past the last child makes getChildAt return
     * null, and the chained findViewById then throws NullPointerException.
     */
    private static EditText input(View root, int list, int row) {
        return (EditText) ((ViewGroup) root.findViewById(list)).getChildAt(row).findViewById(R.id.info_secondary);
    }

    @Test
    public void aContactFormSendsItsTicketOnceTheRequiredFieldsAreFilled() {
        // The form titles come from the server, so the list can take a while to fill; the test
        // waits up to 30 s.
        ZendeskActivity a = (ZendeskActivity) OrderMessagingJobsTest.open("alm:///zendesk");
        assertTrue(waitFor(() -> texts(a.getWindow().getDecorView()).contains("Contacter le service client"), 30000));
        ViewGroup forms = a.findViewById(R.id.list_zendesk_form);
        // The text's index in texts(forms) is used as the child index, which holds only while each
        // row adds exactly one text.
        forms.getChildAt(texts(forms).indexOf("Contacter le service client")).performClick();
        // Takes the first ZendeskFormFragment found in the activity's fragments, which is the form
        // the click just opened.
        ZendeskFormFragment f = all(a.getSupportFragmentManager(), ZendeskFormFragment.class, new ArrayList<>()).get(0);
        View form = f.getView();
        assertTrue(waitFor(() -> texts(form).contains("Motif"), 10000));
        input(form, R.id.list_zendesk_user_info, 0).setText("Claire");
        input(form, R.id.list_zendesk_user_info, 1).setText("claire@example.test");
        input(form, R.id.list_zendesk_form, 0).setText("Ma commande");
        form.findViewById(R.id.send_form_button).performClick();
        // Gives the main looper time to show the validation markers before the screen text is
        // read.
        settle(300);
        assertEquals(1, texts(form).stream().filter("!"::equals).count());
        assertTrue(texts(form).contains("Required"));
        // Left empty: description and reason are flagged, the optional order number is not, and
        // nothing is sent.
        assertEquals(0, server.state().all("tickets").size());
        ((LoadingDialogFragment) f.getChildFragmentManager().findFragmentByTag("zendeskFormFragmentCreateTicketDialog")).dismiss();
        // Row 1 is the description and row 2 the optional order number.
        input(form, R.id.list_zendesk_form, 1).setText("Le colis n'est pas arrivé");
        input(form, R.id.list_zendesk_form, 2).setText("1042");
        ViewGroup tagger = form.findViewById(R.id.list_zendesk_tagger);
        // Opens the first tagger row and selects its first reason; the sent ticket must then carry
        // the custom field value motif_commande.
        tagger.getChildAt(0).performClick();
        ((Spinner) tagger.getChildAt(0).findViewById(R.id.info_spinner)).setSelection(0);
        settle(200);
        form.findViewById(R.id.send_form_button).performClick();
        // The ticket goes out asynchronously, so the test polls the server's tickets collection
        // until exactly one is present.
        assertTrue(waitFor(() -> server.state().all("tickets").size() == 1, 30000));
        ObjectNode t = server.state().all("tickets").get(0);
        assertEquals("Ma commande", t.path("subject").asText());
        // The ticket_form_id is 2 for the form picked by its title.
        assertEquals(2, t.path("ticket_form_id").asInt());
        assertTrue(t.path("custom_fields").toString().contains("\"value\":\"motif_commande\""));
        // After a successful send the activity shows a screen with the "Donner mon avis" entry.
        assertTrue(OrderMessagingJobsTest.shows(a, "Donner mon avis"));
    }

    /**
     * Reads the log column of every row in analytics_log, in cursor order; try-with-resources
     * closes the cursor, and an empty table gives an empty list.
     */
    private static List<String> logs() {
        List<String> out = new ArrayList<>();
        try (Cursor c = AnalyticsLogDatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT log FROM analytics_log", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** Runs the upload service on its own thread, as IntentService does, while the main looper delivers the answers. */
    private static void upload(Intent intent) {
        // The service is created but not started. onHandleIntent is then called by hand on a
        // worker thread, so its blocking network calls can wait while waitFor runs the main
        // looper.
        AnalyticsUploadService service = Robolectric.buildService(AnalyticsUploadService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // If the worker has not finished within 30 s the assertion fails and the thread is left
        // running.
        assertTrue(waitFor(() -> !worker.isAlive(), 30000));
    }

    @Test
    public void viewAndClickLogsAreStoredThenUploadedToTheBeaconAndDeleted() {
        // Empties the table so the later counts only include rows logged by this test.
        AnalyticsLogDatabaseHelper.getInstance().getWritableDatabase().delete("analytics_log", null, null);
        ZendeskActivity a = (ZendeskActivity) OrderMessagingJobsTest.open("alm:///zendesk");
        assertTrue(waitFor(() -> texts(a.getWindow().getDecorView()).contains("Donner mon avis"), 30000));
        ((ViewGroup) a.findViewById(R.id.list_zendesk_form)).getChildAt(0).performClick();
        // Clicking send on the empty first form still stores a click event, even though nothing is
        // submitted.
        a.findViewById(R.id.send_form_button).performClick();
        assertTrue(logs().stream().anyMatch(l -> l.contains("\"event_name\":\"zendesk\",\"event_type\":\"view\"")));
        assertTrue(logs().stream().anyMatch(l -> l.contains("\"event_name\":\"send_form_button_clicked\"")));
        // Snapshot of the stored rows; after the upload each of them must appear as one beacon
        // event.
        int stored = logs().size();
        // Coming to the foreground schedules an upload at once.
        EtsyLogger.onForeground(false);
        // A one-slot array lets the polling lambda store the intent, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedService removes and returns the next recorded intent. The shadow only
        // records the start and does not run the service.
        assertTrue(waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.application).getNextStartedService()) != null, 5000));
        EtsyLogger.onBackground();
        assertEquals(AnalyticsUploadService.class.getName(), started[0].getComponent().getClassName());
        // The recorded start never ran the service, so it is run here with the same intent.
        upload(started[0]);
        assertEquals(1, server.state().beacons().size());
        assertEquals(stored, server.state().beaconEvents().size());
        assertTrue(server.state().beaconEvents().toString().contains("send_form_button_clicked"));
        // Rows are deleted once their beacon has been accepted.
        assertTrue(logs().isEmpty());
    }

    @Test
    public void uploadsSendBatchesOfTheConfiguredSizeUpToTheLoopLimitAndKeepWhatFailed() {
        AnalyticsLogDatabaseHelper db = AnalyticsLogDatabaseHelper.getInstance();
        db.getWritableDatabase().delete("analytics_log", null, null);
        // Stores 35 rows, named e0 to e34 in insertion order.
        for (int i = 0; i < 35; i++) {
            db.insertLog("{\"event_name\":\"e" + i + "\"}");
        }
        Intent intent = new Intent(RuntimeEnvironment.application, AnalyticsUploadService.class);
        // Uncompressed: NativeAnalyticsMinLogsPerSend (10) per beacon, NativeAnalyticsMaxLoopSends (3) beacons per run.
        upload(intent);
        // 35 rows at 10 per beacon with at most 3 beacons per run sends e0–e9, e10–e19 and
        // e20–e29. The third beacon therefore starts at e20, and e30–e34 are left.
        assertEquals(3, server.state().beacons().size());
        assertEquals(10, server.state().beacons().get(2).path("events").size());
        assertEquals("e20", server.state().beacons().get(2).path("events").get(0).path("event_name").asText());
        assertEquals(5, logs().size());
        // With the server stopped the next run's sends fail, so the 5 remaining rows must stay in
        // the table.
        server.stop();
        upload(intent);
        assertEquals(5, logs().size());
    }

    @Test
    public void screensAndEventsReachTheAnalyticsTracker() {
        // The tracker is shared across tests, so only the hits after this count are checked.
        Tracker tracker = AnalyticsService.getTracker(AnalyticsService.TrackerName.APP_TRACKER);
        int before = tracker.getHits().size();
        ZendeskActivity a = (ZendeskActivity) OrderMessagingJobsTest.open("alm:///zendesk");
        assertTrue(waitFor(() -> texts(a.getWindow().getDecorView()).contains("Donner mon avis"), 30000));
        ((ViewGroup) a.findViewById(R.id.list_zendesk_form)).getChildAt(0).performClick();
        // From a form, back returns to the list without an event; from the list it is tracked.
        a.onBackPressed();
        // The first back returns from the form to the list with no hit. The second back is sent
        // from the list and yields the single back.tap hit, with category UX and label
        // from_bottom.
        a.onBackPressed();
        List<Map<String, String>> hits = tracker.getHits().subList(before, tracker.getHits().size());
        // A screen-view hit (&t) named zendesk (&cd) must have been sent while the list was shown.
        assertTrue(hits.stream().anyMatch(h -> "screenview".equals(h.get("&t")) && "zendesk".equals(h.get("&cd"))));
        assertEquals(1, hits.stream().filter(h -> "back.tap".equals(h.get("&ea"))).count());
        assertTrue(hits.stream().anyMatch(h -> "back.tap".equals(h.get("&ea")) && "UX".equals(h.get("&ec")) && "from_bottom".equals(h.get("&el"))));
    }

    @Test
    public void shareInstallAndShutdownBroadcastsDoWhatTheirReceiversSay() {
        Context app = RuntimeEnvironment.application;
        Tracker tracker = AnalyticsService.getTracker(AnalyticsService.TrackerName.APP_TRACKER);
        // An installed package with a fixed label, which the share receiver can look up through
        // the package manager.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Courriel";
        shadowOf(app.getPackageManager()).installPackage(mail);
        int before = tracker.getHits().size();
        // The chooser reports the picked app; an app that is not installed is not counted.
        app.sendBroadcast(new Intent(app, SharingReceiver.class).putExtra("category", "Product")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("org.example.gone", "org.example.gone.Share")));
        app.sendBroadcast(new Intent(app, SharingReceiver.class).putExtra("category", "Product")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("org.example.mail", "org.example.mail.Compose")));
        settle(100);
        List<Map<String, String>> hits = tracker.getHits().subList(before, tracker.getHits().size());
        // Only the installed app's share is counted: action share_to_app, the category from the
        // extra, and the app's label as label.
        assertEquals(1, hits.size());
        assertEquals("share_to_app", hits.get(0).get("&ea"));
        assertEquals("Product", hits.get(0).get("&ec"));
        assertEquals("Courriel", hits.get(0).get("&el"));

        // The referrer string's link_click_id value, 4711, must become the Branch installation id.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail&link_click_id=4711"));
        settle(100);
        assertEquals("4711", InstallListener.getInstallationID());

        // commit() writes synchronously, so the seeded key is stored before the shutdown
        // broadcast. The receiver must then empty the whole preferences file.
        app.getSharedPreferences(GcmIntentService.TAG, Context.MODE_PRIVATE).edit().putBoolean("42", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        settle(100);
        assertTrue(app.getSharedPreferences(GcmIntentService.TAG, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void theDeviceTokenIsRegisteredWithTheServerForTheSignedInUser() {
        // Signs in first so the registration is sent along with a user id.
        signIn("claire@example.test", "claire-pass1");
        Activity a = OrderMessagingJobsTest.open("alm:///zendesk");
        // Clears the stored GCM preferences so registration starts from nothing.
        GcmRegistration.getGCMPreferences().edit().clear().commit();
        new GcmRegistration(a).registerGcmId();
        assertTrue(waitFor(() -> !server.state().all("deviceTokens").isEmpty(), 30000));
        ObjectNode token = server.state().all("deviceTokens").get(0);
        // The token sent must be the registrationId that registration saved in preferences.
        assertEquals(GcmRegistration.getGCMPreferences().getString("registrationId", ""), token.path("token").asText());
        assertEquals(AccountService.getCurrentUser().getId().intValue(), token.path("userId").asInt());
        // Signing out sends the stored token again, now without a user.
        AccountService.logout();
        // Logout updates the same record rather than adding one: its userId goes away and the
        // count stays 1.
        assertTrue(waitFor(() -> !server.state().all("deviceTokens").get(0).has("userId"), 30000));
        assertEquals(1, server.state().all("deviceTokens").size());
    }

    @Test
    public void anAppboyPushShowsANotificationWhoseTapOpensItsLink() throws Exception {
        Context app = RuntimeEnvironment.application;
        home();
        Tracker tracker = AnalyticsService.getTracker(AnalyticsService.TrackerName.APP_TRACKER);
        int before = tracker.getHits().size();
        // The category is set to the app's package so the broadcast is delivered to this app's
        // receiver. The a extra becomes the notification text and uri its link.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("appboy_push", "true").putExtra("t", "Nouveautés").putExtra("a", "Écrivez-nous").putExtra("uri", "alm:///zendesk"));
        settle(100);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Écrivez-nous", shadowOf(shown.get(0)).getContentText().toString());
        // Firing the content PendingIntent makes the shadow record the activity it would start.
        shown.get(0).contentIntent.send();
        settle(100);
        Intent opened = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        assertTrue(next(launch(DeepLinkActivity.class, opened)) instanceof ZendeskActivity);
        List<Map<String, String>> hits = tracker.getHits().subList(before, tracker.getHits().size());
        assertTrue(hits.stream().anyMatch(h -> "push_notification_opened_appboy".equals(h.get("&ea"))));
    }
}
