/*
 * Lists the evaluations of the seller named by the link's "id", passing the parsed number to an
 * EvaluationsFragment.
 */
package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.evaluation.EvaluationsFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///sellers/{id}/evaluations"})
public class EvaluationsActivity extends TrackingAbstractBaseActivity {
    private int mUserId;

    // Not opened from the drawer menu, so the fragment selects no drawer item.
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(EvaluationsFragment.newInstance(mUserId, false));
    }

    protected String getScreenName() {
        return "evaluations";
    }

    public void handleDeeplink() {
        try {
            // A missing "id" or one such as "lune" throws NumberFormatException, which routes to
            // handleMalformedDeeplink and leaves mUserId at 0.
            mUserId = Integer.valueOf(getIntent().getStringExtra("id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
    }
}
