package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.zendesk.TicketForm;
import com.etsy.alittle.android.fragment.zendesk.ZendeskFormFragment;
import com.etsy.alittle.android.fragment.zendesk.ZendeskFormListFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * Help requests: the list of forms, then the chosen form. Both fragments stay added and are shown
 * in turn, so the form keeps its views when a form is chosen.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///zendesk"})
public class ZendeskActivity extends TrackingAbstractBaseActivity {
    private ZendeskFormListFragment mFormListFragment;
    private ZendeskFormFragment mFormFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mFormListFragment = new ZendeskFormListFragment();
        mFormFragment = new ZendeskFormFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mFormListFragment)
                .add(R.id.content_frame, mFormFragment).hide(mFormFragment).commitAllowingStateLoss();
    }

    protected String getScreenName() {
        return "zendesk";
    }

    public void handleDeeplink() {
    }

    public void selectForm(TicketForm ticketForm) {
        getSupportFragmentManager().beginTransaction().hide(mFormListFragment).show(mFormFragment).commitAllowingStateLoss();
        mFormFragment.updateTicketForm(ticketForm);
    }

    public void selectFormList() {
        getSupportFragmentManager().beginTransaction().hide(mFormFragment).show(mFormListFragment).commitAllowingStateLoss();
    }

    // From a form, back closes the keyboard and returns to the list.
    public void onBackPressed() {
        if (mFormFragment.isVisible()) {
            mFormFragment.onBackPressed();
            selectFormList();
        } else {
            super.onBackPressed();
        }
    }
}
