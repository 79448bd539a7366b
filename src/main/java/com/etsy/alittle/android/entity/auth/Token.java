/*
 * Holds a token response bound from JSON, including error fields. Expiry checks ignore this
 * instance's expiresIn and read a timestamp from the app's private session preferences, so one
 * must be saved there first for isValid to pass.
 */
package com.etsy.alittle.android.entity.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.util.TimerUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Token extends AbstractEntity<Integer> {

    /**
     * Ten-minute margin subtracted from the expiry before comparing it with now.
     */
    private static final long TIME_GAP = TimerUtil.getMillisecondsByMinutes(10);

    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("expires_in")
    private int expiresIn;
    @JsonProperty("token_type")
    private String type;
    private String scope;
    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("cross_api_token")
    private String crossApiToken;
    @JsonProperty("error")
    private String err;
    @JsonProperty("error_description")
    private String errorDescription;

    /**
     * Turns the lifetime in seconds into epoch milliseconds; e.g. expiresIn 3600 gives now +
     * 3,600,000.
     */
    public long calculateExpiresAt() {
        return System.currentTimeMillis() + TimerUtil.getMillisecondsBySeconds(expiresIn);
    }

    public long getExpiresAt() {
        // expiry time of the session token, as stored in the session preferences
        SharedPreferences sharedPref = AppInstance.getContext().getSharedPreferences(
                AppInstance.getContext().getString(R.string.shared_prefs_session_user),
                Context.MODE_PRIVATE);

        // Defaults to 0 when nothing is stored, so isValid returns false.
        return sharedPref.getLong(
                AppInstance.getContext().getString(R.string.shared_prefs_session_user_token_expires_at), 0);
    }

    public boolean isValid() {
        // True only if more than ten minutes remain; an expiry five minutes ahead is already
        // invalid.
        return getExpiresAt() - TIME_GAP > System.currentTimeMillis();
    }
}
