package com.etsy.alittle.android.util;

import com.android.volley.toolbox.HurlStack;
import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * An HttpStack for OkHttp whose client always reports its network traffic to Stetho.
 */
public class OkHttpStethoStack extends HurlStack {

    private final OkUrlFactory mOkUrlFactory;

    public OkHttpStethoStack() {
        OkHttpClient client = new OkHttpClient();
        client.networkInterceptors().add(new StethoInterceptor());
        // Same 5-minute timeouts as OkHttpStack.
        client.setReadTimeout(300000, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(300000, TimeUnit.MILLISECONDS);
        client.setConnectTimeout(300000, TimeUnit.MILLISECONDS);
        mOkUrlFactory = new OkUrlFactory(client);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return mOkUrlFactory.open(url);
    }
}
