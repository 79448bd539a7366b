package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.comment.CommentsFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///products/{id}/comments"})
public class CommentsActivity extends TrackingAbstractBaseActivity {
    private int mProductId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(CommentsFragment.newInstance(mProductId));
    }

    protected String getScreenName() {
        return "comments";
    }

    public void handleDeeplink() {
        mProductId = Integer.valueOf(getIntent().getStringExtra("id"));
    }
}
