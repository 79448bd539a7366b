package com.etsy.alittle.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.auth.TokenDAO;
import com.etsy.alittle.android.dao.notification.NotificationDAO;
import com.etsy.alittle.android.dao.user.SessionDAO;
import com.etsy.alittle.android.dao.user.UserDAO;
import com.etsy.alittle.android.entity.auth.Token;
import com.etsy.alittle.android.entity.user.Counters;
import com.etsy.alittle.android.entity.user.Session;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.gcm.GcmRegistration;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Process-wide holder of the logged-in session, mirrored to shared preferences. All entry points
 * are static and return the single instance for chaining.
 */
public class AccountService {
    private static final String TAG = AccountService.class.getSimpleName();

    private static final AccountService INSTANCE = new AccountService();
    /**
     * Null when nobody is logged in; read and written without synchronization.
     */
    private Session mSession;
    private final UserDAO mUserDAO = new UserDAO();
    private final SessionDAO mSessionDAO = new SessionDAO();
    private final TokenDAO mTokenDAO = new TokenDAO();
    private final NotificationDAO mNotificationDAO = new NotificationDAO();

    private AccountService() {
    }

    /**
     * Initializes the account service by checking for sessions saved in shared preferences
     * and loading its content
     */
    public static AccountService init() {
        // Restores a saved session, if any, into the singleton.
        return INSTANCE.initInternal();
    }

    /**
     * Registers a new account
     *
     * @param email    The email to register
     * @param username The username to register
     * @param password The password to register
     */
    public static AccountService register(String email, String username, String password, DAOCallback<Session> callback) {
        INSTANCE.mSessionDAO.register(email, username, password, callback);
        return INSTANCE;
    }

    /**
     * Logs in with a username and a password
     *
     * @param username The username to login
     * @param password The password to login
     */
    public static AccountService login(String username, String password, DAOCallback<User> callback) {
        // Every login path goes through createTokenCallback, which stores the session and then
        // loads the account.
        INSTANCE.mTokenDAO.getTokenByPassword(username, password, createTokenCallback(callback));
        return INSTANCE;
    }

    /**
     * Retrieves the token with a facebook access token and retrieves the
     * account information, it also logs in the user and saves it in the shared preferences
     *
     * @param token    The facebook access token
     * @param callback The callback to execute when it's done
     * @return This instance for chaining
     */
    public static AccountService loginWithFacebook(final String token, DAOCallback<User> callback) {
        INSTANCE.mTokenDAO.getTokenByFacebookToken(token, createTokenCallback(callback));
        return INSTANCE;
    }

    /**
     * Retrieves the token with a google access token and retrieves the
     * account information, it also logs in the user and saves it in the shared preferences
     *
     * @param token    The google access token
     * @param callback The callback to execute when it's done
     * @return This instance for chaining
     */
    public static AccountService loginWithGoogle(final String token, DAOCallback<User> callback) {
        INSTANCE.mTokenDAO.getTokenByGoogleToken(token, createTokenCallback(callback));
        return INSTANCE;
    }

    /**
     * Refreshes the current token
     */
    public static AccountService refreshToken(RequestQueue queue, DAOCallback<Token> callback) {
        // Fails the callback with AuthFailureError instead of sending a refresh when there is no
        // logged-in session.
        if (getCurrentSessionToken() != null) {
            INSTANCE.mTokenDAO.refreshToken(queue, getCurrentSessionToken().getRefreshToken(), callback);
        } else {
            callback.onRequestError(new AuthFailureError());
        }

        return INSTANCE;
    }

    /**
     * Logs out a user
     */
    public static AccountService logout() {
        // Clears the stored token and resets the config before analytics and counters are reset.
        setCurrentSession(null);
        AnalyticsService.setUserId();
        AppInstance.setCounters(new Counters());

        // Sent only when a push registration id was stored; an empty id skips the call.
        String registrationId = GcmRegistration.getGCMPreferences().getString("registrationId", "");
        if (!registrationId.isEmpty()) {
            INSTANCE.mNotificationDAO.setDeviceToken(registrationId);
        }
        return INSTANCE;
    }

    /**
     * Whether the current token is valid
     *
     * @return Whether the current token is valid
     */
    public static boolean tokenIsValid() {
        Token current = getCurrentSessionToken();
        return current != null && current.isValid();
    }

    /**
     * Gets the current account
     */
    public static AccountService getAccount(DAOCallback<User> callback) {
        INSTANCE.mUserDAO.getMyAccount(callback);
        return INSTANCE;
    }

    /**
     * Requests a password recovery for the provided username
     *
     * @param username The username to recover the password for
     * @return This instance for chaining
     */
    public static AccountService recoverPassword(String username, DAOCallback<User> callback) {
        INSTANCE.mUserDAO.recoverPassword(username, callback);
        return INSTANCE;
    }

    /**
     * Updates the profile of the user
     *
     * @param birthdate The birthdate string to set
     * @param firstname The firstname string to set
     * @param lastname  The lastname string to set
     */
    public static AccountService updateProfile(String birthdate, String firstname, String lastname, DAOCallback<User> callback) {
        INSTANCE.mUserDAO.updateProfile(birthdate, firstname, lastname, callback);
        return INSTANCE;
    }

    /**
     * Updates the profile photo of the user
     *
     * @param photo The photo path to set
     * @return This instance for chaining
     */
    public static AccountService updateProfilePhoto(String photo, DAOCallback<User> callback) {
        INSTANCE.mUserDAO.updateProfilePhoto(photo, callback);
        return INSTANCE;
    }

    /**
     * Gets the current session
     */
    public static Session getCurrentSession() {
        return INSTANCE.mSession;
    }

    /**
     * Gets the current session token
     */
    public static Token getCurrentSessionToken() {
        // Null unless userIsLogged holds, even when a session object exists.
        return userIsLogged() ? INSTANCE.mSession.getToken() : null;
    }

    /**
     * Sets a new token in the current session. Usually needed
     * after refresh.
     *
     * @param token The token to set
     */
    public static void setCurrentSessionToken(Token token) {
        // With no session the token is neither set nor saved.
        if (getCurrentSession() != null) {
            getCurrentSession().setToken(token);
            saveToken(token);
        }
    }

    /**
     * Sets the current session
     *
     * @param session The session to set
     * @return This instance for chaining
     */
    public static AccountService setCurrentSession(Session session) {
        // The session is stored before the config reloads, so the reload sees the new state.
        AccountService accountService = INSTANCE.setCurrentSessionInternal(session);

        // Reloads the config for the new session
        ConfigService.init(null);

        return accountService;
    }

    /**
     * Gets the current user
     */
    public static User getCurrentUser() {
        return userIsLogged() ? INSTANCE.mSession.getUser() : null;
    }

    /**
     * Whether a user is or is not the current user
     *
     * @param userId The user id to check whether it is the current user's id
     * @return Whether a user is or is not the current user
     */
    public static boolean isCurrentUser(Integer userId) {
        // False when nobody is logged in, also when userId is null.
        Integer currentUserId = getCurrentUserId();
        return currentUserId != null && currentUserId.equals(userId);
    }

    /**
     * Sets the current user
     *
     * @param user The user to set
     */
    public static AccountService setCurrentUser(User user) {
        // Throws NullPointerException when there is no session.
        INSTANCE.mSession.setUser(user);
        return INSTANCE;
    }

    /**
     * Gets the current user id
     */
    public static Integer getCurrentUserId() {
        User user = getCurrentUser();
        return user != null ? user.getId() : null;
    }

    /**
     * Whether a user is logged in
     */
    public static boolean userIsLogged() {
        Session session = getCurrentSession();
        // Logged in needs a session, a token, a user and a user id; a session freshly made from a
        // token alone does not count until the account is set.
        return session != null && session.getToken() != null && session.getUser() != null && session.getUser().getId() != null;
    }

    /**
     * Whether a user is fully logged in
     */
    public static boolean userIsFullyLogged() {
        // Fully logged in also needs a profile URL.
        return userIsLogged() && getCurrentSession().getUser().getProfileUrl() != null;
    }

    /**
     * Whether the user is a seller
     */
    public static boolean userIsSeller() {
        return userIsLogged() && getCurrentSession().getUser().isSeller();
    }

    /**
     * Generates the token callback that will trigger the getAccount.
     *
     * @param callback The callback it will trigger back
     */
    private static DAOCallback<Token> createTokenCallback(final DAOCallback<User> callback) {
        // Wraps the user callback so that a token response first starts a session and then loads
        // the account.
        return new DAOCallback<Token>() {
            @Override
            public void onResponse(Token response) {
                // The session holds only the token here; the user comes from the later account
                // request.
                Session session = new Session();
                session.setToken(response);
                setCurrentSession(session);
                AnalyticsService.setUserId();

                // Saves the token to preferences; setCurrentSession itself never writes the token.
                setCurrentSessionToken(response);

                getAccount(callback);
            }

            @Override
            public void onAPIError(ApiException<Token> error) {
                // The token error is re-wrapped for the user callback, with 0 and null passed for
                // the remaining fields.
                ApiException<User> exception = ApiException.newException(error.getStatusCode(), 0, error.getDetails(), error.getErrorMessage(), null);
                callback.onAPIError(exception);
            }

            @Override
            public void onRequestError(VolleyError error) {
                callback.onRequestError(error);
            }

            @Override
            public Fragment getSourceFragment() {
                return callback.getSourceFragment();
            }
        };
    }

    /**
     * Initializes the account service
     */
    private AccountService initInternal() {
        // Only the stored token key decides whether a session is restored.
        SharedPreferences sharedPreferences = AppInstance.getContext().getSharedPreferences(AppInstance.getContext().getString(R.string.shared_prefs_session_user), Context.MODE_PRIVATE);

        if (sharedPreferences.contains(AppInstance.getContext().getString(R.string.shared_prefs_session_user_token))) {
            User u = new User();
            // A missing id reads as -1, not null, so the restored user counts as logged in once
            // the token parses.
            u.setId(sharedPreferences.getInt(AppInstance.getContext().getString(R.string.shared_prefs_session_user_id), -1));
            u.setUsername(sharedPreferences.getString(AppInstance.getContext().getString(R.string.shared_prefs_session_user_username), ""));
            u.setAvatarUrl(sharedPreferences.getString(AppInstance.getContext().getString(R.string.shared_prefs_session_user_avatar_url), ""));
            u.setEmail(sharedPreferences.getString(AppInstance.getContext().getString(R.string.shared_prefs_session_user_email), ""));
            u.setSeller(sharedPreferences.getBoolean(AppInstance.getContext().getString(R.string.shared_prefs_session_user_is_seller), false));

            Session session = new Session();
            session.setUser(u);

            try {
                // A token that fails to parse logs the user out, which clears the stored token so
                // the next start does not fail the same way.
                Token t = JacksonRequest.getObjectMapper().readValue(sharedPreferences.getString(AppInstance.getContext().getString(R.string.shared_prefs_session_user_token), ""), Token.class);
                session.setToken(t);
            } catch (Exception e) {
                CrashlyticsService.logException(e);
                logout();
                return this;
            }

            // Writes the restored user fields back to preferences and sets the session.
            setCurrentSessionInternal(session);
        }

        return this;
    }

    /**
     * Sets the current session internally saving the session user in the shared preferences.
     *
     * @param session The session to be saved.
     * @return This instance for chaining
     */
    private AccountService setCurrentSessionInternal(Session session) {
        SharedPreferences sharedPreferences = AppInstance.getContext().getSharedPreferences(AppInstance.getContext().getString(R.string.shared_prefs_session_user), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Removing logged in data when no session is sent (clean up on logout)
        if (session == null) {
            editor.remove(AppInstance.getContext().getString(R.string.shared_prefs_session_user_token));
            editor.remove(AppInstance.getContext().getString(R.string.shared_prefs_session_user_token_expires_at));
            CrashlyticsService.setUser(null);
            ApptimizeService.setUser(null);
        } else if (session.getUser() != null && session.getUser().getId() != null) {
            editor.putInt(AppInstance.getContext().getString(R.string.shared_prefs_session_user_id), session.getUser().getId());
            editor.putString(AppInstance.getContext().getString(R.string.shared_prefs_session_user_username), session.getUser().getUsername());
            editor.putString(AppInstance.getContext().getString(R.string.shared_prefs_session_user_email), session.getUser().getEmail());
            editor.putString(AppInstance.getContext().getString(R.string.shared_prefs_session_user_avatar_url), session.getUser().getAvatarUrl());
            editor.putBoolean(AppInstance.getContext().getString(R.string.shared_prefs_session_user_is_seller), session.getUser().isSeller());
            CrashlyticsService.setUser(session.getUser());
            AppboyService.setUser(session.getUser());
            ApptimizeService.setUser(session.getUser());
        }

        // Token is not saved here, saveToken stores it
        editor.apply();

        // Set after apply, so the in-memory session changes even when the user fields were
        // skipped.
        mSession = session;
        CrashlyticsService.setUserLogin();

        return this;
    }

    /**
     * Saves a token in the shared preferences after transforming its value to
     * a JSON string
     *
     * @param token The token to save
     */
    public static void saveToken(Token token) {
        SharedPreferences sharedPreferences = AppInstance.getContext().getSharedPreferences(AppInstance.getContext().getString(R.string.shared_prefs_session_user), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        try {
            // Expiry is stored next to the token as the value from calculateExpiresAt.
            editor.putString(AppInstance.getContext().getString(R.string.shared_prefs_session_user_token), JacksonRequest.getObjectMapper().writeValueAsString(token));
            editor.putLong(AppInstance.getContext().getString(R.string.shared_prefs_session_user_token_expires_at), token.calculateExpiresAt());
        } catch (JsonProcessingException e) {
            Logger.e(TAG, e);
        }

        editor.apply();
    }

    /**
     * Whether it's in admin or debug mode
     *
     * @return Whether it's in admin or debug mode
     */
    public static boolean isDebugOrAdmin() {
        // True only for admins while the ScreenshotMode feature is off.
        return isAdmin() && !ConfigService.isFeatureEnabled("ScreenshotMode");
    }

    /**
     * Whether the current user is an admin
     *
     * @return Whether the current user is an admin
     */
    public static boolean isAdmin() {
        return getCurrentSession() != null && getCurrentUser() != null && getCurrentUser().isAdmin();
    }
}
