/*
 * Shared base for the app's Robolectric tests. Before each test it resets the state the app keeps
 * in statics and starts a new StubServer, and it provides the helpers that drive screens.
 * Activities are built through launch(), which records their controllers so toFront() can move
 * them through their lifecycle later; next() and open() launch whatever an activity asked to
 * start. Answers reach the app on the main looper, so waitFor() and settle() alternate between
 * running that looper and short real sleeps. Checks on what is shown go through texts(), which
 * reads only visible views.
 */
package com.etsy.alittle.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.airbnb.deeplinkdispatch.DeepLinkActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import android.support.v7.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.squareup.okhttp.ConnectionPool;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.connection.ConnectionDialogFragment;
import com.etsy.alittle.android.fragment.connection.LoginDialogFragment;
import com.etsy.alittle.android.lib.logger.LiveActivityCounter;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.RequestService;
import com.etsy.alittlemarket.android.R;

import marketstub.StubServer;

/**
 * Runs the app under Robolectric against a fresh replacement server for each test: the API on
 * 127.0.0.1:8089 (the config flag assets name it) and the fixed HTTPS hosts on 443.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The server for the current test. It is replaced in every startServer and stopped after the
     * test, and tests read and change its stored state directly.
     */
    protected StubServer server;
    // The controller of each activity launched, to move it through its lifecycle later.
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startServer() {
        // Setting the system property app.log sends the app's Log output to standard out.
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // The app keeps its session in a static; each test starts signed out, as a fresh install.
        if (AccountService.getCurrentSession() != null) {
            AccountService.setCurrentSession(null);
        }
        // So are the count of live activities, Volley's queue, whose deliveries a test may leave
        // undelivered, and OkHttp's pooled connections to the previous test's server: a fresh
        // process has none of them.
        ConnectionPool.getDefault().evictAll();
        // Drops the previous test's controllers so the map does not keep their activities.
        controllers.clear();
        // Calls activityDies until isDead reports true, which brings the counter back to its empty
        // state.
        while (!LiveActivityCounter.isDead()) {
            LiveActivityCounter.activityDies();
        }
        try {
            // RequestQueue offers no call to clear this map, so reflection reaches its private
            // field. Volley parks requests sharing a cache key there while one of them is in
            // flight.
            Field waiting = RequestQueue.class.getDeclaredField("mWaitingRequests");
            waiting.setAccessible(true);
            ((Map<?, ?>) waiting.get(RequestService.getRequestQueue())).clear();
        } catch (ReflectiveOperationException e) {
            // If the field can't be found or read, setup fails at once instead of running with a
            // leftover queue.
            throw new IllegalStateException(e);
        }
        // The HTTPS listener takes its keystore path from the stub.keystore system property.
        server = StubServer.start(8089).startHttps(443, System.getProperty("stub.keystore"), "changeit");
    }

    @After
    public void stopServer() {
        // Stops this test's server so the next test can start its own on the same ports.
        server.stop();
    }

    /** Signs in through the app's own account service, as the login dialog does. */
    public static void signIn(String login, String password) {
        // The callback has no source fragment. Either kind of error fails the test by throwing an
        // AssertionError inside the callback.
        AccountService.login(login, password, new DAOCallback<User>() {
            @Override
            public Fragment getSourceFragment() {
                return null;
            }

            @Override
            public void onResponse(User response) {
            }

            @Override
            public void onAPIError(ApiException<User> error) {
                throw new AssertionError("sign-in of " + login + " refused: " + error.getErrorMessage());
            }

            @Override
            public void onRequestError(VolleyError error) {
                throw new AssertionError("sign-in of " + login + " failed: " + error);
            }
        });
        // Sign-in counts as done only once the current user has an email, that is, once the user's
        // data has loaded, not just the session. Ten seconds without it fails the test.
        if (!waitFor(() -> AccountService.getCurrentUser() != null && AccountService.getCurrentUser().getEmail() != null, 10000)) {
            throw new AssertionError("sign-in of " + login + " did not finish");
        }
    }

    /** Signs in through the login form of the sign-in gate that the activity shows. */
    public static void signInAtGate(FragmentActivity a, String login, String password) {
        // Lets the gate dialog appear first. The first ConnectionDialogFragment found anywhere in
        // the fragment tree is used, and its login button opens the form.
        settle(300);
        all(a.getSupportFragmentManager(), ConnectionDialogFragment.class, new ArrayList<>()).get(0)
                .getView().findViewById(R.id.connection_button_login).performClick();
        settle(300);
        // The login form is a second dialog fragment, found the same way after another wait.
        View form = all(a.getSupportFragmentManager(), LoginDialogFragment.class, new ArrayList<>()).get(0).getView();
        ((EditText) form.findViewById(R.id.dialog_login_username)).setText(login);
        ((EditText) form.findViewById(R.id.dialog_login_password)).setText(password);
        // Only submits the form; the caller waits for the outcome.
        form.findViewById(R.id.dialog_login_button).performClick();
    }

    /** Runs the main looper while the app's network answers arrive, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time. Each pass advances the main looper's clock by 20 ms and
        // runs what falls due, then sleeps 20 ms of real time. A 10000 ms timeout therefore gives
        // at most about 250 passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after idling, so even one that already holds costs a
            // single pass.
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the wait as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets the main looper run for a while so that pending answers land. */
    public static void settle(long ms) {
        // A condition that never holds makes waitFor run for the whole time.
        waitFor(() -> false, ms);
    }

    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // The controller is stored under its activity before setup, and setup then creates and
        // resumes that same instance, so the key stays valid.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        controllers.put(controller.get(), controller);
        return controller.setup().get();
    }

    /** Brings the activity back to the front, as the system does when the screen over it closes. */
    public static void toFront(Activity a) {
        // An activity not started through launch() has no controller here, so this throws
        // NullPointerException.
        controllers.get(a).pause().resume();
    }

    /** The app started from its launcher. */
    public static HomeActivity home() {
        return launch(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The app started from its launcher, with that drawer item picked. */
    public static HomeActivity drawer(int item) {
        HomeActivity home = home();
        // Fires the menu item's action directly, as a tap on that drawer item would.
        home.getNavigationView().getMenu().performIdentifierAction(item, 0);
        return home;
    }

    /** The first text view of the tree showing exactly that text. */
    public static View findText(View v, String text) {
        // Matches the whole text only, and checks a view before its children, so the first match
        // in depth-first order wins. Hidden views are searched too.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The loop condition tests instanceof before the cast, so a leaf view ends the loop at
        // once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Every fragment of that type under the manager, children included, in order. */
    public static <T extends Fragment> List<T> all(FragmentManager fm, Class<T> type, List<T> out) {
        // Fragments that are not added still count when they match, but only added ones have their
        // child managers searched. The given list is filled and also returned.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                out.add(type.cast(f));
            }
            if (f.isAdded()) {
                all(f.getChildFragmentManager(), type, out);
            }
        }
        return out;
    }

    /** The screen a link opens through the app's dispatcher. */
    public static Activity open(String link) {
        // Returns null when the link starts nothing.
        return next(launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }

    /** Whether the window shows that text, waiting for it up to 10 s. */
    public static boolean shows(Activity a, String text) {
        return waitFor(() -> texts(a.getWindow().getDecorView()).contains(text), 10000);
    }

    /** The list laid out on a 1080x1920 screen, so that its rows exist. */
    public static RecyclerView laidOut(RecyclerView r) {
        // Exact 1080x1920 specs make the list create as many rows as fit in that height. Rows
        // below it never appear among its children.
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 1920);
        return r;
    }

    /** The titles of the products a list holds. */
    public static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's items rather than views, so rows that were never laid out still
        // count. Entries that are not products, or that have no title, are skipped.
        for (Object p : ((RecyclerEntityAdapter<?>) list.getAdapter()).getItems()) {
            if (p instanceof Product && ((Product) p).getTitle() != null) {
                out.add(((Product) p).getTitle());
            }
        }
        return out;
    }

    /** The view of that id in the first laid-out row showing the text (any row when text is null). */
    public static View row(RecyclerView r, int id, String text) {
        // Lays the list out first so rows exist. Only rows within the 1920-pixel height can match.
        laidOut(r);
        for (int i = 0; i < r.getChildCount(); i++) {
            View v = r.getChildAt(i).findViewById(id);
            // The row must hold a view with that id. When text is given, one of the row's visible
            // texts must equal it exactly.
            if (v != null && (text == null || texts(r.getChildAt(i)).contains(text))) {
                return v;
            }
        }
        // The message lists every visible text of the list, to show which rows were there.
        throw new AssertionError("no row " + text + " in " + texts(r));
    }

    /** The activity that the last startActivity of this one asked for, started for real. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent is followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // The class comes from the intent's explicit component; an intent without one fails
            // here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every text shown in the view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
