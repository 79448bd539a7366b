/*
 * Makes Volley's HurlStack open its HTTP connections through OkHttp's URL factory instead of the
 * platform one.
 */
package com.etsy.alittle.android.util;

import com.android.volley.toolbox.HurlStack;
import com.etsy.alittle.android.service.StethoService;
import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * An HttpStack for OkHttp.
 */
public class OkHttpStack extends HurlStack {

    /**
     * Shared by every connection this stack creates; the constructor changes settings on its
     * client.
     */
    protected final OkUrlFactory okUrlFactory;

    public OkHttpStack() {
        this(new OkUrlFactory(new OkHttpClient()));
    }

    /**
     * Create a OkHttpStack with a custom OkUrlFactory
     */
    public OkHttpStack(OkUrlFactory okUrlFactory) {
        if (okUrlFactory == null) {
            throw new NullPointerException("Client must not be null.");
        }
        this.okUrlFactory = okUrlFactory;
        // Network traffic is exposed to the Stetho inspector only while StethoService reports it
        // active.
        if (StethoService.isActivated()) {
            this.okUrlFactory.client().networkInterceptors().add(new StethoInterceptor());
        }
        // These mutate the supplied client itself, so any other user of the same client gets
        // 300000 ms timeouts too.
        this.okUrlFactory.client().setReadTimeout(300000, TimeUnit.MILLISECONDS);
        this.okUrlFactory.client().setWriteTimeout(300000, TimeUnit.MILLISECONDS);
        this.okUrlFactory.client().setConnectTimeout(300000, TimeUnit.MILLISECONDS);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return okUrlFactory.open(url);
    }

}
