/*
 * Drives the account features end to end under Robolectric. Each test opens screens such as home,
 * account, addresses or cart, types into views and taps buttons. It then polls with waitFor until
 * AccountService or the server state shows the expected change. The helpers here find fragments
 * across nested managers, set EditText text directly, open the sign-in gate from the drawer header
 * and read the loading dialog, which is where errors appear. One test nulls AccountService's
 * in-memory session by reflection to act out a restart.
 */
package com.etsy.alittle.android;

import static com.etsy.alittle.android.CartJobsTest.page;
import static com.etsy.alittle.android.CartJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.airbnb.deeplinkdispatch.DeepLinkActivity;
import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittle.android.activity.AccountActivity;
import com.etsy.alittle.android.activity.AddressEditActivity;
import com.etsy.alittle.android.activity.CartActivity;
import com.etsy.alittle.android.activity.CategoryProductsActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.cart.CartOrderFragment;
import com.etsy.alittle.android.fragment.cart.CartRecapFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.connection.ConnectionDialogFragment;
import com.etsy.alittle.android.fragment.connection.LoginDialogFragment;
import com.etsy.alittle.android.fragment.connection.PasswordRecoveryDialogFragment;
import com.etsy.alittle.android.fragment.connection.RegistrationDialogFragment;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittlemarket.android.R;
import com.facebook.FacebookActivity;
import com.facebook.login.FacebookApp;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.android.volley.VolleyError;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The tests sign in as claire, lune and soie with the passwords typed here, so those accounts must
 * exist in the server state.
 */
public class AccountJobsTest extends AppTestBase {

    /** The first fragment of that type, searched through the child fragment managers too. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        List<T> found = all(activity.getSupportFragmentManager(), type, new ArrayList<>());
        // all fills the fresh list; the first match wins, and null comes back when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Sets the text directly with no key events, and the view must be an EditText or the cast
     * fails.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void type(View root, int row, int id, String text) {
        // Address fields are rows that share the inner id info_secondary, so the row id picks
        // which field gets filled.
        type(root.findViewById(row), id, text);
    }

    /** Text of the loading dialog of that activity once it shows one. */
    private static String loadingText(FragmentActivity activity) {
        // Polls for up to 10 s until a loading dialog exists and its status is no longer 1. find
        // is called a second time because the first call only rules out null.
        waitFor(() -> find(activity, LoadingDialogFragment.class) != null && find(activity, LoadingDialogFragment.class).getStatus() != 1, 10000);
        LoadingDialogFragment loading = find(activity, LoadingDialogFragment.class);
        // Every text in the dialog is joined with "|", so callers match a message with contains.
        return loading == null ? null : String.join("|", texts(loading.getView()));
    }

    /** The home launched from its launcher, the drawer header tapped by a signed-out user: the sign-in gate. */
    private static ConnectionDialogFragment openGate(HomeActivity home) {
        // Header 0 of the navigation view; for a signed-out user the tap opens the gate dialog.
        home.getNavigationView().getHeaderView(0).performClick();
        // settle(300) lets the dialog be added before find looks for it.
        settle(300);
        return find(home, ConnectionDialogFragment.class);
    }

    private static LoginDialogFragment loginDialog(HomeActivity home) {
        // The login dialog is opened from the gate's login button and is looked up in the same
        // activity.
        openGate(home).getView().findViewById(R.id.connection_button_login).performClick();
        settle(300);
        return find(home, LoginDialogFragment.class);
    }

    @Test
    public void theGateAsksASignedOutUserToSignInThenTheDrawerOpensTheAccount() {
        HomeActivity home = home();
        ConnectionDialogFragment gate = openGate(home);
        assertNotNull(gate);
        // The signed-out tap starts no activity; only the gate appears.
        assertNull(shadowNext(home));

        signInAtGate(home, "claire@example.test", "claire-pass1");

        assertTrue(waitFor(() -> AccountService.getCurrentUser() != null && "claire@example.test".equals(AccountService.getCurrentUser().getEmail()), 10000));
        // After sign-in the gate closes itself, and the wait makes sure it is gone before the
        // header is tapped again.
        assertTrue(waitFor(() -> !gate.isAdded(), 10000));
        home.getNavigationView().getHeaderView(0).performClick();
        // Once signed in, the same header tap starts the account deep link.
        assertEquals("alm:///account", shadowNext(home).getData().toString());
    }

    private static Intent shadowNext(Activity a) {
        return org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aWrongPasswordShowsTheLoginErrorAndAnEmptyOneIsNotSent() {
        HomeActivity home = home();
        LoginDialogFragment login = loginDialog(home);
        View v = login.getView();
        type(v, R.id.dialog_login_username, "claire@example.test");
        // Only the username is typed, so this click has to stop at validation.
        v.findViewById(R.id.dialog_login_button).performClick();
        settle(300);
        assertNotNull(((EditText) v.findViewById(R.id.dialog_login_password)).getError());
        // A password error and no loading dialog show that nothing was sent.
        assertNull(find(home, LoadingDialogFragment.class));

        type(v, R.id.dialog_login_password, "wrong-pass");
        v.findViewById(R.id.dialog_login_button).performClick();

        // The server's refusal shows up as the login error text inside the loading dialog.
        assertTrue(loadingText(home).contains(home.getString(R.string.all_error_login)));
        assertNull(AccountService.getCurrentUser());
    }

    @Test
    public void theSessionComesBackAtTheNextStartARefreshRenewsItAndSignOutEndsIt() throws Exception {
        signIn("lune@example.test", "lune-pass2");
        // Kept so the test can check later that renewal issued a new refresh token.
        String refresh = AccountService.getCurrentSessionToken().getRefreshToken();
        // The process ends: the session in memory is gone, the preferences stay.
        Field session = AccountService.class.getDeclaredField("mSession");
        session.setAccessible(true);
        Field instance = AccountService.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // INSTANCE is static, so get(null) reads it; clearing mSession leaves only what the
        // preferences hold.
        session.set(instance.get(null), null);

        // init() must rebuild the user from the preferences for the next two assertions to hold.
        AccountService.init();
        assertEquals("lune@example.test", AccountService.getCurrentUser().getEmail());
        assertTrue(AccountService.tokenIsValid());

        // Its token runs out: the next request renews it with the refresh token first.
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the expiry of 0, which lies in the past, is stored
        // before getAccount reads it.
        context.getSharedPreferences(context.getString(R.string.shared_prefs_session_user), Context.MODE_PRIVATE).edit()
                .putLong(context.getString(R.string.shared_prefs_session_user_token_expires_at), 0).commit();
        // The one-element array lets the anonymous callback hand the user to the polling lambda.
        User[] account = new User[1];
        AccountService.getAccount(new Answer() {
            @Override
            public void onResponse(User user) {
                account[0] = user;
            }
        });
        assertTrue(waitFor(() -> account[0] != null, 10000));
        assertEquals("lune@example.test", account[0].getEmail());
        // A different refresh token proves the renewal step ran before the account request.
        assertNotEquals(refresh, AccountService.getCurrentSessionToken().getRefreshToken());
        assertTrue(AccountService.tokenIsValid());

        // Sign out from the account screen's menu.
        AccountActivity screen = (AccountActivity) open("alm:///account");
        // Choosing logout opens a confirmation dialog, whose positive button completes the
        // sign-out.
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.string.all_logout);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(AccountService.getCurrentUser());
        // Clearing memory and running init again shows that sign-out also erased the stored
        // session.
        session.set(instance.get(null), null);
        AccountService.init();
        assertNull(AccountService.getCurrentUser());
    }

    /**
     * Callback for direct AccountService calls: both error paths throw an AssertionError that
     * carries the error, so subclasses only implement onResponse.
     */
    private abstract static class Answer extends DAOCallback<User> {
        @Override
        public Fragment getSourceFragment() {
            return null;
        }

        @Override
        public void onAPIError(ApiException<User> error) {
            throw new AssertionError(error.getErrorMessage());
        }

        @Override
        public void onRequestError(VolleyError error) {
            throw new AssertionError(error);
        }
    }

    @Test
    public void registeringStoresTheUserAndSignsThemInAndTheirFirstAddressAddedAtCheckoutIsPicked() {
        HomeActivity home = home();
        openGate(home).getView().findViewById(R.id.connection_button_register).performClick();
        settle(300);
        View v = find(home, RegistrationDialogFragment.class).getView();
        type(v, R.id.dialog_register_email, "mona@example.test");
        type(v, R.id.dialog_register_username, "mona");
        type(v, R.id.dialog_register_password, "mona-pass4");
        v.findViewById(R.id.dialog_register_button).performClick();

        // Waiting for mona to be the current user shows that registering also signed her in.
        assertTrue(waitFor(() -> AccountService.getCurrentUser() != null && "mona".equals(AccountService.getCurrentUser().getUsername()), 10000));
        // The stored user is found by email; its id is used later to seed the cart and find the
        // cart container.
        ObjectNode stored = server.state().where("users", u -> "mona@example.test".equals(u.path("email").asText())).get(0);
        assertEquals("mona", stored.path("username").asText());
        // A new account has no names nor birth date yet: its account screen still fills in.
        AccountActivity account = (AccountActivity) open("alm:///account");
        // The wallet view turning GONE is taken as the sign that the screen has finished filling
        // in.
        assertTrue(waitFor(() -> account.findViewById(R.id.account_wallet).getVisibility() == View.GONE, 10000));
        // The drawer header title shows the username.
        assertEquals("mona", ((TextView) account.getNavigationView().getHeaderView(0).findViewById(R.id.title)).getText().toString());

        // With no address yet, mona adds one from the checkout's address list and picks it.
        server.state().insert("cartItems", server.state().newObject().put("userId", stored.path("id").asInt()).put("productId", 4).put("quantity", 1));
        CartActivity cart = (CartActivity) open("alm:///cart");
        // A € in the recap page's text means the cart has loaded.
        assertTrue(waitFor(() -> shown(page(cart, CartRecapFragment.class)).contains("€"), 10000));
        page(cart, CartRecapFragment.class).getView().findViewById(R.id.btn_next_step).performClick();
        CartOrderFragment order = page(cart, CartOrderFragment.class);
        // In the order page's text, the label and its value appear joined by "|".
        assertTrue(waitFor(() -> shown(order).contains("Order shipping address|No address"), 10000));
        order.getView().findViewById(R.id.order_shipping_address).performClick();
        // next is applied twice to get from the cart to the address list the tap starts.
        Activity addresses = next(next(cart));
        int id = addAddress(addresses, "Mona");
        // The list is brought back to the front so it shows the address just added.
        toFront(addresses);
        assertTrue(waitFor(() -> String.join("|", texts(addresses.getWindow().getDecorView())).contains("Mona Martin"), 10000));
        // Tapping the row's checkable layout picks the address, and the list then finishes.
        row(addresses.findViewById(R.id.recycler_view), R.id.item_checkable_layout, null).performClick();
        assertTrue(waitFor(addresses::isFinishing, 10000));
        toFront(cart);
        assertTrue(waitFor(() -> shown(order).contains("3 rue des Lilas") && !shown(order).contains("No address"), 10000));
        // The cart container is found by owner "u" followed by the user id (id 12 gives "u12"),
        // and its shipping address id must equal the added address's id.
        assertEquals(id, server.state().where("cartContainers", c -> ("u" + stored.path("id").asInt()).equals(c.path("owner").asText())).get(0).path("shippingAddressId").asInt());
    }

    @Test
    public void aTakenEmailIsRefusedWithTheServersError() {
        HomeActivity home = home();
        openGate(home).getView().findViewById(R.id.connection_button_register).performClick();
        settle(300);
        View v = find(home, RegistrationDialogFragment.class).getView();
        type(v, R.id.dialog_register_email, "claire@example.test");
        type(v, R.id.dialog_register_username, "claire2");
        type(v, R.id.dialog_register_password, "claire-pass9");
        v.findViewById(R.id.dialog_register_button).performClick();

        assertTrue(loadingText(home).contains(home.getString(R.string.api_error_EMAIL_ALREADY_EXIST)));
        // After the refusal nobody is signed in.
        assertNull(AccountService.getCurrentUser());
    }

    @Test
    public void passwordRecoveryIsRecordedForTheAccount() {
        HomeActivity home = home();
        loginDialog(home).getView().findViewById(R.id.dialog_login_password_recovery).performClick();
        settle(300);
        View v = find(home, PasswordRecoveryDialogFragment.class).getView();
        type(v, R.id.dialog_password_recovery_email, "soie@example.test");
        v.findViewById(R.id.dialog_password_recovery_button).performClick();

        // The recovery request is recorded on the user as a passwordResetRequestedAt field, found
        // by email through userByLogin.
        assertTrue(waitFor(() -> server.state().userByLogin("soie@example.test").has("passwordResetRequestedAt"), 10000));
    }

    @Test
    public void theAccountScreenSavesTheEditedNames() {
        signIn("claire@example.test", "claire-pass1");
        AccountActivity account = (AccountActivity) open("alm:///account");
        View first = account.findViewById(R.id.account_first_name).findViewById(R.id.info_secondary);
        // Waits until the field holds the loaded first name, so the edit comes after it.
        assertTrue(waitFor(() -> ((EditText) first).getText().length() > 0, 10000));
        ((EditText) first).setText("Clara");
        account.findViewById(R.id.account_save_button).performClick();

        // The server's stored firstname must become Clara.
        assertTrue(waitFor(() -> "Clara".equals(server.state().userByLogin("claire@example.test").path("firstname").asText()), 10000));
    }

    @Test
    public void theAccountNamesAreCutAtTheirConfiguredLength() {
        signIn("claire@example.test", "claire-pass1");
        Activity account = open("alm:///account");
        EditText first = account.findViewById(R.id.account_first_name).findViewById(R.id.info_secondary);
        assertTrue(waitFor(() -> first.getText().length() > 0, 10000));

        // Sixty '\0' chars replaced by 'a' make 60 letters; the field keeps 50, so 10 are dropped.
        first.setText(new String(new char[60]).replace('\0', 'a'));

        assertEquals(50, first.getText().length());
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheAvatar() throws Exception {
        signIn("claire@example.test", "claire-pass1");
        AccountActivity account = (AccountActivity) open("alm:///account");
        EditText first = account.findViewById(R.id.account_first_name).findViewById(R.id.info_secondary);
        assertTrue(waitFor(() -> first.getText().length() > 0, 10000));
        // Both storage permissions are granted before the avatar is tapped.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account.findViewById(R.id.account_avatar).performClick();
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The gallery button is NEGATIVE when the device reports a camera and POSITIVE otherwise.
        choice.getActionButton(RuntimeEnvironment.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                ? DialogAction.NEGATIVE : DialogAction.POSITIVE).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(account).getNextStartedActivityForResult();
        File picture = File.createTempFile("avatar", ".png");
        // A 40x30 RGB PNG written to a temp file is returned as the picked image's Uri.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        org.robolectric.Shadows.shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The avatar id before saving; the upload must change it.
        int before = server.state().userByLogin("claire@example.test").path("avatar").asInt();
        account.findViewById(R.id.account_save_button).performClick();

        // The upload starts once the dialog's progress wheel, as it is drawn, reaches its end.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertTrue(waitFor(() -> {
            LoadingDialogFragment loading = find(account, LoadingDialogFragment.class);
            if (loading != null && loading.getDialog() != null) {
                loading.getDialog().getWindow().getDecorView().draw(canvas);
            }
            // The wait here is 15 s, longer than the others, since the upload starts only after
            // the wheel finishes.
            return server.state().userByLogin("claire@example.test").path("avatar").asInt() != before;
        }, 15000));
    }

    @Test
    public void likingACategoryIsStoredAndItsProductsOpen() {
        signIn("soie@example.test", "soie-pass3");
        Activity categories = open("alm:///favorite-categories");
        RecyclerView list = categories.findViewById(R.id.recycler_view);
        // More than four categories must be bound before the rows are used.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4, 10000));
        // The list is measured and laid out by hand at 1000x4000, so view holders exist to query.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View bijoux = list.findViewHolderForAdapterPosition(0).itemView;
        // Before the like, the like layout of position 0 is INVISIBLE.
        assertEquals(View.INVISIBLE, bijoux.findViewById(R.id.category_like_layout).getVisibility());

        bijoux.performClick();

        // The server's likedCategories array, as a string, must become [1].
        assertTrue(waitFor(() -> "[1]".equals(server.state().userByLogin("soie@example.test").path("likedCategories").toString()), 10000));
        settle(500);
        // The list is laid out again after settling, so the rebound rows show the suggestions
        // link.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        findText(list, categories.getString(R.string.account_see_suggestions)).performClick();
        Activity products = next(next(categories));
        assertTrue(products instanceof CategoryProductsActivity);
        // The products screen must list this product name.
        assertTrue(waitFor(() -> texts(products.getWindow().getDecorView()).contains("Boucles d'oreilles étoiles"), 10000));
    }

    /** Adds 3 rue des Lilas, Lyon, for that first name through the Add action of the list; its id. */
    private int addAddress(Activity list, String firstName) {
        Menu menu = ((AbstractBaseActivity) list).getToolbar().getMenu();
        // The Add item may appear in the toolbar only after the activity starts, so the test waits
        // for it.
        assertTrue(waitFor(() -> menu.findItem(R.id.action_add) != null, 5000));
        menu.performIdentifierAction(R.id.action_add, 0);
        // next twice reaches the editor that the Add action starts.
        Activity add = next(next(list));
        View v = add.getWindow().getDecorView();
        type(v, R.id.address_user_first_name, R.id.info_secondary, firstName);
        type(v, R.id.address_user_last_name, R.id.info_secondary, "Martin");
        type(v, R.id.address_address_name, R.id.info_secondary, "3 rue des Lilas");
        type(v, R.id.address_zip_code, R.id.info_secondary, "69001");
        type(v, R.id.address_city, R.id.info_secondary, "Lyon");
        v.findViewById(R.id.address_save_button).performClick();
        assertTrue(waitFor(add::isFinishing, 10000));
        // The id is read back from the server by street; if several addresses share that street,
        // the first one is used.
        return server.state().where("addresses", a -> "3 rue des Lilas".equals(a.path("address").asText())).get(0).get("id").asInt();
    }

    @Test
    public void anAddressAddedIsListedEditedAndDeleted() {
        signIn("claire@example.test", "claire-pass1");
        Activity list = open("alm:///addresses");
        int id = addAddress(list, "Claire");

        toFront(list);
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> texts(recycler).stream().anyMatch(t -> t.contains("3 rue des Lilas")), 10000));
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        // The loop keeps the last child whose texts contain the street.
        int count = recycler.getChildCount();
        View item = null;
        for (int i = 0; i < count; i++) {
            if (texts(recycler.getChildAt(i)).stream().anyMatch(t -> t.contains("3 rue des Lilas"))) {
                item = recycler.getChildAt(i);
            }
        }
        item.performClick();
        // The edit intent is kept and launched twice through DeepLinkActivity, once to edit and
        // once to delete.
        Intent toEdit = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        AddressEditActivity edit = next(launch(DeepLinkActivity.class, toEdit));
        settle(300);
        type(edit.getWindow().getDecorView(), R.id.address_city, R.id.info_secondary, "Lyon 1er");
        edit.findViewById(R.id.address_save_button).performClick();
        // The server's address with that id must now hold the new city.
        assertTrue(waitFor(() -> "Lyon 1er".equals(server.state().get("addresses", id).path("city").asText()), 10000));

        edit = next(launch(DeepLinkActivity.class, toEdit));
        settle(300);
        // Choosing delete opens a confirmation dialog whose positive button removes the address.
        org.robolectric.Shadows.shadowOf(edit).clickMenuItem(R.string.all_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A deleted address reads back as null from the server state.
        assertTrue(waitFor(() -> server.state().get("addresses", id) == null, 10000));
    }

    @Test
    public void anAddressWithAnEmptyRequiredFieldIsNotSent() {
        signIn("claire@example.test", "claire-pass1");
        FragmentActivity add = (FragmentActivity) open("alm:///addresses/new");
        View v = add.getWindow().getDecorView();
        type(v, R.id.address_user_first_name, R.id.info_secondary, "Claire");
        type(v, R.id.address_user_last_name, R.id.info_secondary, "Martin");
        type(v, R.id.address_zip_code, R.id.info_secondary, "69001");
        type(v, R.id.address_city, R.id.info_secondary, "Lyon");
        // The street field is left empty; the count taken before saving checks that nothing is
        // added.
        int before = server.state().all("addresses").size();
        v.findViewById(R.id.address_save_button).performClick();

        // The server's missing-parameters error appears in the loading dialog.
        assertTrue(loadingText(add).contains(add.getString(R.string.api_error_MISSING_PARAMETERS)));
        assertEquals(before, server.state().all("addresses").size());
    }

    @Test
    public void aGoogleAccountGivenToTheSignInScreenIsExchangedForASession() {
        HomeActivity home = home();
        openGate(home).getView().findViewById(R.id.connection_button_google).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult();
        // The sign-in screen is started for a result with request code 1000.
        assertEquals(1000, asked.requestCode);

        // The result carries a serverAuthCode extra, which the app exchanges for claire's session.
        org.robolectric.Shadows.shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("serverAuthCode", "google-code-claire"));

        assertTrue(waitFor(() -> AccountService.getCurrentUser() != null && "claire@example.test".equals(AccountService.getCurrentUser().getEmail()), 10000));
    }

    @Test
    public void aFacebookAccountGivenToTheSignInScreenIsExchangedForASession() {
        // A device without Play services' advertising-id service, which the SDK asks for.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        HomeActivity home = home();
        View facebook = openGate(home).getView().findViewById(R.id.connection_button_facebook);
        facebook.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), asked.intent.getComponent().getClassName());
        // FacebookApp.answer builds the activity result for a token, and this first token matches
        // no account.
        org.robolectric.Shadows.shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, FacebookApp.answer(asked.intent, "facebook-token-unknown"));

        assertTrue(loadingText(home).contains(home.getString(R.string.all_error_login)));
        assertNull(AccountService.getCurrentUser());

        // The error dialog must be gone before the button is tapped again.
        assertTrue(waitFor(() -> find(home, LoadingDialogFragment.class) == null, 10000));
        facebook.performClick();
        asked = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult();
        // The second token is answered for soie, whose account does exist.
        org.robolectric.Shadows.shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, FacebookApp.answer(asked.intent, "facebook-token-soie"));

        assertTrue(waitFor(() -> AccountService.getCurrentUser() != null && "soie@example.test".equals(AccountService.getCurrentUser().getEmail()), 10000));
        TextView title = home.getNavigationView().getHeaderView(0).findViewById(R.id.title);
        // The header title changes to soie's username once the session is set.
        assertTrue(waitFor(() -> "fildesoie".equals(title.getText().toString()), 10000));
    }
}
