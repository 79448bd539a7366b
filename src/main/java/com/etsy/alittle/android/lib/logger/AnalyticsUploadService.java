/*
 * Uploads queued analytics log rows from the local analytics_log table in batches, and deletes
 * each batch once the server accepts it. Each start intent runs runUpload on the IntentService
 * worker thread, which loops over these steps: count the rows, read up to a configured batch size,
 * join their log strings into one bracketed list, send it through the analytics DAO, and on a
 * non-null response delete the sent rows by id in chunks of 100. The loop stops when the network
 * is down, a send or delete fails, the table is empty, or a configured number of sends is reached.
 */
package com.etsy.alittle.android.lib.logger;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.analytics.AlittleAnalyticsDAO;
import com.etsy.alittle.android.entity.common.Empties;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.lib.util.NetworkUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;

import java.util.Arrays;

public class AnalyticsUploadService extends IntentService {

    private static final String TAG = AnalyticsUploadService.class.getSimpleName();

    private AlittleAnalyticsDAO mAnalyticsDAO;
    private AnalyticsLogDatabaseHelper mDbHelper;

    /**
     * IntentService uses the name passed here for its worker thread.
     */
    public AnalyticsUploadService() {
        super(AnalyticsUploadService.class.toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields must be set here, because onHandleIntent and every helper below use them
        // without null checks.
        mDbHelper = AnalyticsLogDatabaseHelper.getInstance();
        mAnalyticsDAO = new AlittleAnalyticsDAO();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The intent's contents are never read, so every start triggers the same full upload run.
        runUpload();
    }

    protected void runUpload() {
        int sendTriesCount = 0;
        // Caps the passes per run whether or not logs remain; a value of zero or less means
        // nothing is uploaded.
        int maxSends = ConfigService.getConfigByKeys("NativeAnalyticsMaxLoopSends").getIntValue();
        long logsLeft = getRemainingLogsCount();

        while (logsLeft > 0 && sendTriesCount < maxSends) {
            Logger.i(TAG, "runUpload #%d: maxToSend %d, logsLeft %d", sendTriesCount, getMaxLogsToSend(), logsLeft);
            if (!NetworkUtil.isNetworkAvailable(AppInstance.getContext())) {
                Logger.d(TAG, "runUpload leaving - NETWORK DOWN");
                break;
            }
            int logsUploaded = uploadLogs();
            if (logsUploaded < 0) {
                Logger.d(TAG, "runUpload leaving - last upload failed");
                break;
            }
            // Subtracting the uploaded count avoids a COUNT query on every pass. The table is
            // recounted only when the running total reaches zero, so logs written during the run
            // are picked up. Example with 120 logs and a batch of 50: 120, then 70, then 20, then
            // 0, then a recount.
            logsLeft -= logsUploaded;
            if (logsLeft == 0) {
                logsLeft = getRemainingLogsCount();
            }

            sendTriesCount += 1;
        }
        if (sendTriesCount > 0) {
            Logger.d(TAG, "runUpload finished");
        }

    }

    /**
     * COUNT(1) yields one row with one column, which longForQuery reads as the number of stored
     * logs.
     */
    protected long getRemainingLogsCount() {
        long numRows;
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final String query = "SELECT COUNT(1) FROM analytics_log;";
        numRows = DatabaseUtils.longForQuery(db, query, null);
        return numRows;
    }

    /**
     * Returns the number of rows read and sent. It returns 0 if the cursor is null or empty, and
     * -1 when the callback reports a failure or the delete falls short. numRows is a one-element
     * array so the anonymous callback can write to it; the returned value reflects the callback
     * only if the callback has run before this method returns.
     */
    protected int uploadLogs() {
        final int[] numRows = {0};
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final Cursor c;
        // With no selection or ordering, up to getMaxLogsToSend rows come back in SQLite's own
        // order; the limit is passed as text, as query expects.
        c = db.query("analytics_log",
                new String[]{
                        "_id",
                        "log",
                },
                null, null, null, null, null,
                String.valueOf(getMaxLogsToSend()));

        if (c != null) {
            numRows[0] = c.getCount();
            final Integer[] logIds = new Integer[numRows[0]];
            final String[] logJson = new String[numRows[0]];
            int iLog = 0;
            while (iLog < numRows[0]) {
                // If a position cannot be reached, that slot stays null and is sent as the text
                // null.
                if (c.moveToPosition(iLog)) {
                    logIds[iLog] = c.getInt(c.getColumnIndex("_id"));
                    logJson[iLog] = c.getString(c.getColumnIndex("log"));
                }
                iLog += 1;
            }
            // The cursor is closed before the network call, because the ids and log text have
            // already been copied into the arrays.
            c.close();

            Logger.d(TAG, "uploadLogs numRows: " + numRows[0]);

            if (numRows[0] > 0) {
                // Arrays.toString wraps the entries in brackets and separates them with a comma
                // and a space, so {a} and {b} become [{a}, {b}].
                final String data = Arrays.toString(logJson);
                Logger.d(TAG, "uploadAnalyticsLogs sending upload - START");
                Logger.d(TAG, "sending: " + data);

                uploadEvents(data, new DAOCallback<Empties>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return null;
                    }

                    @Override
                    public void onResponse(Empties response) {
                        Logger.d(TAG, "uploadAnalyticsLogs sending upload - FINISHED");
                        // Only a non-null response counts as success, and rows are deleted only
                        // then, so a failed send leaves them for a later run.
                        if (response != null) {
                            Logger.d(TAG, "uploadAnalyticsLogs SUCCESS REQUEST");
                            if (!deleteLogs(logIds, db)) {
                                numRows[0] = -1;
                            }
                        } else {
                            handleBadResult("bad result");
                        }
                    }

                    @Override
                    public void onAPIError(ApiException<Empties> error) {
                        handleBadResult("bad result");
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        handleBadResult("bad result");
                    }

                    private void handleBadResult(String message) {
                        Logger.e(TAG, message);
                        numRows[0] = -1;
                    }
                });
            }
        } else {
            Logger.d(TAG, "CURSOR IS NULL in UPLOADLOGS");
        }
        return numRows[0];
    }

    private Empties uploadEvents (@NonNull String data, DAOCallback<Empties> callback) {
        return mAnalyticsDAO.uploadEvents(data, callback);
    }

    /**
     * Reads the config on every call, so the size logged in runUpload and the query limit come
     * from separate reads. When compression is enabled the max-per-send setting is used; otherwise
     * the min-per-send setting is used.
     */
    private int getMaxLogsToSend() {
        int maxLogsToSend;
        if (!ConfigService.isFeatureEnabled("AnalyticsCompressionEnabledAndroid")) {
            maxLogsToSend = ConfigService.getConfigByKeys("NativeAnalyticsMinLogsPerSend").getIntValue();
        } else {
            maxLogsToSend = ConfigService.getConfigByKeys("NativeAnalyticsMaxLogsPerSend").getIntValue();
        }

        Logger.d(TAG, "uploadAnalyticsLogs uploadLogCount %d", maxLogsToSend);
        return maxLogsToSend;
    }

    /**
     * Builds a comma-separated list of num question marks for an IN clause: 3 gives ?,?,? and 0
     * gives an empty string.
     */
    @NonNull
    private String addPlaceHolders(int num) {
        String placeholders;
        if (num == 0) {
            placeholders = "";
        } else {
            final StringBuilder sb = new StringBuilder(2 * num);
            int i = 0;
            while (i < num - 1) {
                sb.append("?,");
                i += 1;
            }
            sb.append("?");
            placeholders = sb.toString();
        }
        return placeholders;
    }

    /**
     * Turns ids from start to start+num-1 into strings for use as selection arguments. Returns
     * null when num is zero or the range falls outside the array.
     */
    private String[] buildIdValues(@NonNull Integer[] ids, int start, int num) {
        String[] values;
        if (num != 0 && start >= 0 && start + num <= ids.length) {
            values = new String[num];

            int i = 0;
            while (i < num) {
                values[i] = String.valueOf(ids[start + i]);
                i += 1;
            }
        } else {
            values = null;
        }
        return values;
    }

    private boolean deleteLogs(@NonNull Integer[] logIds, @NonNull SQLiteDatabase db) {
        int start = 0;
        int rowsDeleted = 0;

        try {
            while (start < logIds.length) {
                // Deletes ids in chunks of at most 100 to limit the bound arguments per statement;
                // 250 ids run as 100, 100, then 50.
                final int numToDelete = Math.min(100, logIds.length - start);
                rowsDeleted += db.delete("analytics_log",
                        "_id IN (" + addPlaceHolders(numToDelete) + ")",
                        buildIdValues(logIds, start, numToDelete));

                start += numToDelete;
            }
        } catch (SQLiteDiskIOException e) {
            // Disk errors are swallowed; logs left undeleted are reported below and sent again later.
        }
        Logger.d(TAG, "deleted %d of %d logs", rowsDeleted, logIds.length);
        // Any shortfall, whether from a disk error or rows already gone, is logged and makes the
        // method return false, which runUpload treats as a failed upload.
        if (rowsDeleted < logIds.length) {
            final Exception exception = new Exception(StringUtil.format("%d uploaded logs did not delete ", (logIds.length - rowsDeleted)));
            Logger.d(TAG, exception);
        }
        return rowsDeleted >= logIds.length;
    }

}
