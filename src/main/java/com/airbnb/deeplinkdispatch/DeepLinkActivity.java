package com.airbnb.deeplinkdispatch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.etsy.alittle.android.service.ApplinkService;

import java.util.Map;

/**
 * The app's dispatcher of alm:// links: the site's http(s) links first go through
 * ApplinkService (other sites' links open outside the app), then the route table of
 * DeepLinkLoader picks the activity (first match wins),
 * which starts with the link's parameters as extras. The outcome is sent as the local broadcast
 * that receiver/DeepLinkReceiver reads.
 */
public class DeepLinkActivity extends Activity {

    public static final String ACTION = "com.airbnb.deeplinkdispatch.DEEPLINK_ACTION";
    public static final String EXTRA_URI = "com.airbnb.deeplinkdispatch.EXTRA_URI";
    public static final String EXTRA_SUCCESSFUL = "com.airbnb.deeplinkdispatch.EXTRA_SUCCESSFUL";
    public static final String EXTRA_ERROR_MESSAGE = "com.airbnb.deeplinkdispatch.EXTRA_ERROR_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String scheme = intent.getData() == null ? null : intent.getData().getScheme();
        if (("http".equals(scheme) || "https".equals(scheme)) && !ApplinkService.handleAppLinks(this, intent)
                && scheme.equals(intent.getData().getScheme())) {
            // a link of another site (maps, a file...) opens outside the app
            startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()));
        }
        if (intent.getData() != null && "alm".equals(intent.getData().getScheme())) {
            dispatch(intent);
        }
        finish();
    }

    private void dispatch(Intent intent) {
        String uri = intent.getDataString();
        DeepLinkLoader loader = new DeepLinkLoader();
        loader.load();
        DeepLinkEntry entry = loader.parseUri(uri);
        Intent result = new Intent(ACTION).putExtra(EXTRA_URI, uri);
        if (entry == null) {
            result.putExtra(EXTRA_SUCCESSFUL, false)
                    .putExtra(EXTRA_ERROR_MESSAGE, "No registered entity to handle deep link: " + uri);
        } else {
            Intent target = new Intent(this, entry.getActivityClass()).setData(intent.getData());
            if (intent.getExtras() != null) {
                target.putExtras(intent.getExtras());
            }
            Uri data = intent.getData();
            if (data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    target.putExtra(name, data.getQueryParameter(name));
                }
            }
            for (Map.Entry<String, String> parameter : entry.getParameters(uri).entrySet()) {
                target.putExtra(parameter.getKey(), parameter.getValue());
            }
            target.putExtra(DeepLink.IS_DEEP_LINK, true).putExtra(DeepLink.URI, uri);
            startActivity(target);
            result.putExtra(EXTRA_SUCCESSFUL, true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
