/*
 * Sends an analytics beacon: the string body goes to the configured beacon endpoint, is logged in
 * slices and then gzip-compressed, and travels with device headers from InstallInfo. Requests time
 * out after 25 seconds and are never retried.
 */
package com.etsy.alittle.android.request.analytics;

import android.text.format.Formatter;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.lib.config.InstallInfo;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class AnalyticsRequest<T extends AbstractEntity> extends JacksonRequest<T> {
    
private static final String TAG = AnalyticsRequest.class.getSimpleName();

    public AnalyticsRequest(String requestBody, JacksonRequestCallback<T> callback) {
        super(Config.ENDPOINT, requestBody, callback);
        // 25000 ms timeout, 0 retries, backoff multiplier 1.0, so Volley does not resend a failed
        // beacon.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(25000, 0, 1.0F);
        setRetryPolicy(policy);
    }
    
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf8");
        // Declared because getBody returns gzip bytes, not the plain JSON named by Content-Type.
        headers.put("Content-Encoding", "gzip");
        headers.put("User-agent", InstallInfo.getInstance().getUserAgentString());
        headers.put("X-Etsy-Device", InstallInfo.getInstance().getUuid());
        return headers;
    }

    /**
     * Logs the uncompressed body, then compresses it into baos and returns those bytes.
     */
    @Override
    public byte[] getBody() {
        GZIPOutputStream gzipOut = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // Slices are at most 3072 long, e.g. a 7000-byte body logs slices starting at 0, 3072 and
        // 6144. Any exception from this loop is logged and swallowed, so compression still runs.
        int max_length = 3072;
        int string_length = super.getBody().length; 
        String super_super_body = new String(super.getBody());
        try {
            for (int i = 0; i < string_length; i += max_length) {
                Logger.i(TAG, super_super_body.substring(i, Math.min(string_length, i + max_length)));
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        }
        
        try {
            gzipOut = new GZIPOutputStream(baos);
            gzipOut.write(super.getBody());
        } catch (IOException ex) {
            Logger.e(TAG, "getBody gzip error", ex);
        } finally {
            // close() finishes the gzip stream and writes its trailer, so baos is complete only
            // after this; if creating or writing the stream failed, the returned bytes may be
            // empty or partial.
            if( null != gzipOut ) {
                try {
                    gzipOut.close();
                } catch (IOException ex) {
                    Logger.e(TAG, "getBody gzip close error", ex);
                }
            }
        }
        Logger.d(TAG, "getBody: Gzipped body size: %s", Formatter.formatFileSize(AppInstance.getContext(), baos.size()));
        return baos.toByteArray();
    }
}
