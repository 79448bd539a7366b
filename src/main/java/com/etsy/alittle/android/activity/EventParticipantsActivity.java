/*
 * Lists who takes part in the event named by the link's "id", parsed into mEventId and given to an
 * EventParticipantsFragment.
 */
package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.event.EventParticipantsFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///events/{id}/participants"})
public class EventParticipantsActivity extends TrackingAbstractBaseActivity {
    private int mEventId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(EventParticipantsFragment.newInstance(mEventId));
    }

    protected String getScreenName() {
        return "event_participants";
    }

    public void handleDeeplink() {
        try {
            // An absent "id" or text such as "salon" throws NumberFormatException and goes to
            // handleMalformedDeeplink; mEventId then stays 0.
            mEventId = Integer.valueOf(getIntent().getStringExtra("id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
    }
}
