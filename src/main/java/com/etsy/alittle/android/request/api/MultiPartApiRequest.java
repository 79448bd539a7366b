/*
 * Uploads files and text fields as one multipart form to the API endpoint, signed the same way as
 * ApiRequest. The form is assembled once at construction, and total file size is recorded then as
 * the progress total. Each file part streams its file through an inner body class that adds to a
 * counter shared with the request, so the optional listener sees cumulative progress across all
 * files. getBody and getHeaders both build from the same builder.
 */
package com.etsy.alittle.android.request.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.util.FileUtil;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.StringUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class MultiPartApiRequest<T extends AbstractEntity> extends JacksonRequest<T> {
    private static final String TAG = MultiPartApiRequest.class.getSimpleName();

    /**
     * Extra headers merged last in getHeaders; only the longest constructor replaces this empty
     * default, and a null passed there is skipped.
     */
    private HashMap<String, String> mHeaders = new HashMap<String, String>();

    /**
     * Field name to a list of file paths, each path becoming one file part; null in the
     * constructors without a files argument, which then send text parts only.
     */
    private HttpParams mFiles;

    /**
     * Bytes written so far across all file parts; CountingFileRequestBody adds to it and reports
     * it with mTotalFilesLength.
     */
    private long mTotalSentLength;

    /**
     * Sum of all file lengths, computed in initParts before any write and used as the progress
     * total.
     */
    private long mTotalFilesLength;

    private ProgressListener mProgressListener;

    /**
     * Holds every part; getBody and getHeaders both build from it, so the boundary in Content-Type
     * matches the written body.
     */
    private MultipartBuilder mEntity;

    public interface ProgressListener {
        /**
         * Called after each written chunk with the cumulative bytes sent and the total bytes of
         * all files.
         */
        void transferred(long num, long total);
    }

    public MultiPartApiRequest(int method, String routeUrl, HttpParams bodyParams, HttpParams queryParams, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, bodyParams, queryParams, callback);
        // initParts reads mFiles and mProgressListener, so each constructor assigns them before
        // calling it.
        initParts();
    }

    public MultiPartApiRequest(int method, String routeUrl, HttpParams bodyParams, HttpParams queryParams, ProgressListener progressListener, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, bodyParams, queryParams, callback);
        mProgressListener = progressListener;
        initParts();
    }

    public MultiPartApiRequest(int method, String routeUrl, HttpParams bodyParams, HttpParams files, HttpParams queryParams, ProgressListener progressListener, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, bodyParams, queryParams, callback);
        mFiles = files;
        mProgressListener = progressListener;
        initParts();
    }

    public MultiPartApiRequest(int method, String routeUrl, HttpParams bodyParams, HttpParams files, HttpParams queryParams, HashMap<String, String> headers, ProgressListener progressListener, JacksonRequestCallback<T> callback) {
        super(method, Config.ENDPOINT, routeUrl, bodyParams, queryParams, callback);
        mFiles = files;

        mHeaders = headers;

        mProgressListener = progressListener;
        initParts();
    }

    /**
     * Resets both counters, then adds file parts before text parts, each in map iteration order.
     * Each file also sends one raw size event and one size-bucket event.
     */
    private void initParts() {

        mEntity = new MultipartBuilder().type(MultipartBuilder.FORM);
        mTotalSentLength = 0L;
        mTotalFilesLength = 0L;

        if (mFiles != null) {
            for (Map.Entry<String, List<String>> entry : mFiles.entrySet()) {
                for (String val : entry.getValue()) {
                    File file = new File(val);
                    // File.length() returns 0 for a missing file, so such a path adds nothing to
                    // the total.
                    long len = file.length();
                    mEntity.addFormDataPart(entry.getKey(), val, new CountingFileRequestBody(MediaType.parse(FileUtil.getMimeType(val)), file, mProgressListener));
                    mTotalFilesLength += len;

                    AnalyticsService.sendEvent(AnalyticsService.Category.REQUEST, "upload_attachment_size", AnalyticsService.Gesture.NONE, null, len);

                    final String image_size;
                    // Buckets by bytes: 150000 is small, 200000 to 999999 medium, 1000000 to
                    // 4999999 large, and 5000000 and up very large.
                    if (len < 200000) {
                        image_size = "upload_attachment_small_size";
                    } else if (len >= 200000 && len < 1000000) {
                        image_size = "upload_attachment_medium_size";
                    } else if (len >= 1000000 && len < 5000000) {
                        image_size = "upload_attachment_large_size";
                    } else {
                        image_size = "upload_attachment_very_large_size";
                    }
                    AnalyticsService.sendEvent(AnalyticsService.Category.REQUEST, image_size, AnalyticsService.Gesture.NONE, null, len);
                }
            }
        }

        if (mBodyParams != null) {
            for (Map.Entry<String, List<String>> entry : mBodyParams.entrySet()) {
                for (String val : entry.getValue()) {
                    mEntity.addFormDataPart(entry.getKey(), val);
                }
            }
        }
        
        // 300000 ms (five minutes) timeout with no retries, leaving room for large uploads.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(300000, 0, 1.0F);
        setRetryPolicy(policy);
    }

    /**
     * An inner, not static, class, so writeTo updates the enclosing request's shared counter and
     * progress accumulates across every file.
     */
    public class CountingFileRequestBody extends RequestBody {

        private ProgressListener mProgressListener;

        private MediaType mContentType;

        private File mFile;

        public CountingFileRequestBody(MediaType contentType, File contentFile, ProgressListener listener) {
            if (contentFile == null) {
                throw new NullPointerException("content == null");
            }
            mContentType = contentType;
            mFile = contentFile;
            mProgressListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mContentType;
        }

        /**
         * Streams the file 2048 bytes at a time into the sink's buffer and flushes after each
         * read, so progress tracks bytes handed to the sink; the source is closed even if a read
         * fails.
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Source source = null;
            try {
                source = Okio.source(mFile);
                long read;

                while ((read = source.read(sink.buffer(), 2048)) != -1) {
                    sink.flush();
                    mTotalSentLength += read;
                    if (mProgressListener != null) {
                        mProgressListener.transferred(mTotalSentLength, mTotalFilesLength);
                    }
                }
            } finally {
                Util.closeQuietly(source);
            }
        }
    }

    /**
     * When the inherited mPrintingDebug flag is set, returns the placeholder text instead of the
     * form. Otherwise each call builds and writes the whole form again, rereading every file; an
     * IOException yields null.
     */
    @Override
    public byte[] getBody() {

        Buffer buffer = new Buffer();
        byte[] body = null;

        String message = "[binary data]";
        if (mPrintingDebug) {
            body = message.getBytes();
        } else {
            try {
                mEntity.build().writeTo(buffer);
                body = buffer.buffer().readByteArray();
                buffer.close();
            } catch (IOException e) {
                body = null;
            }
        }

        return body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Signs the path the same way as ApiRequest: the first character is dropped and the query
        // string removed.
        String url = mRouteUrl.substring(1).split("\\?")[0];
        String method = StringUtil.methodToString(getMethod());
        Map<String, String> headers = HeadersBuilder.build(url, method);
        if (getMethod() == Request.Method.POST || getMethod() == Request.Method.PUT) {
            // The content type carries the multipart boundary from mEntity, matching the body that
            // getBody writes.
            headers.put("Content-Type", mEntity.build().contentType().toString());
        }

        if (mHeaders != null) {
            // Caller headers go in last, so they override the signing and Content-Type headers.
            headers.putAll(mHeaders);
        }
        return headers;
    }

}
