/*
 * Shows a web page, addressed by the "url" extra and titled by the "title" extra, in a WebView
 * added to the content frame. onCreate reads the fields that handleDeeplink fills, so
 * handleDeeplink must have run before setActivityTitle and loadUrl, or both get null.
 */
package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.util.WebViewUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * Shows the page of the "url" param under the "title" param; its links open in the same view.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///web"})
public class WebActivity extends TrackingAbstractBaseActivity {
    private String mUrl;
    private String mTitle;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActivityTitle(mTitle);
        WebView webView = new WebView(this);
        WebViewUtil.initWebView(webView);
        // Without a WebViewClient, Android hands link clicks to another app instead of loading
        // them in this WebView.
        webView.setWebViewClient(new WebViewClient());
        ((ViewGroup) findViewById(R.id.content_frame)).addView(webView);
        webView.loadUrl(mUrl);
    }

    // The base class reports this as the tracking name.
    protected String getScreenName() {
        return "web";
    }

    public void handleDeeplink() {
        mUrl = getIntent().getStringExtra("url");
        mTitle = getIntent().getStringExtra("title");
    }
}
