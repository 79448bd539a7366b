package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.fragment.profile.ProfileInfoFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * A seller's details. The fragment loads the user from its id and hands the full user back with
 * setUser; an id of -1 means none was given.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///sellers/{id}/details"})
public class ProfileInfoActivity extends TrackingAbstractBaseActivity {
    private User mUser;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(new ProfileInfoFragment());
    }

    protected String getScreenName() {
        return "profile_info";
    }

    public void handleDeeplink() {
        String id = getIntent().getStringExtra("id");
        mUser = new User();
        mUser.setId(id == null ? -1 : Integer.valueOf(id));
    }

    public User getProfileUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }
}
