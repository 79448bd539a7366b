/*
 * Prepares a WebView by accepting cookies app-wide, enabling JavaScript and zoom, setting a plain
 * WebChromeClient and appending the app name and version to the user agent. A null view is
 * ignored.
 */
package com.etsy.alittle.android.util;

import android.annotation.SuppressLint;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.etsy.alittlemarket.android.R;

public class WebViewUtil {

    @SuppressLint("SetJavaScriptEnabled")
    public static void initWebView(WebView webView) {
        if (webView != null) {
            CookieManager.getInstance().setAcceptCookie(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.setWebChromeClient(new WebChromeClient());
            addAppInfoToUserAgent(webView);
        }
    }

    private static void addAppInfoToUserAgent(WebView webView) {
        final String defaultUserAgent = webView.getSettings().getUserAgentString();
        String appInfo = " " + webView.getContext().getString(R.string.app_name_analytics) + "/4.6.2";
        // The contains check keeps repeated initialisation from appending the app info twice, and
        // a blank default agent is left as it is.
        if (!StringUtil.isNullOrBlank(defaultUserAgent) && !defaultUserAgent.contains(appInfo)) {
            webView.getSettings().setUserAgentString(defaultUserAgent + appInfo);
        }
    }

}
