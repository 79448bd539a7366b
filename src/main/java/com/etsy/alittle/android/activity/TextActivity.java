package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * Shows the "text" param (e.g. an announcement's content) under the "title" param.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///text"})
public class TextActivity extends TrackingAbstractBaseActivity {
    private String mText;
    private String mTitle;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActivityTitle(mTitle);
        int padding = getResources().getDimensionPixelSize(R.dimen.space_normal);
        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(mText == null ? null : Html.fromHtml(mText));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        ((ViewGroup) findViewById(R.id.content_frame)).addView(scrollView);
    }

    protected String getScreenName() {
        return "text";
    }

    public void handleDeeplink() {
        mText = getIntent().getStringExtra("text");
        mTitle = getIntent().getStringExtra("title");
    }
}
