/*
 * Stores each analytics event as a row of JSON text in a one-table SQLite database. All callers
 * share one helper, created lazily on first use.
 */
package com.etsy.alittle.android.lib.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.etsy.alittle.android.app.AppInstance;

/**
 * The analytics_log table: one row per event, its JSON object in the "log" column.
 */
public class AnalyticsLogDatabaseHelper extends SQLiteOpenHelper {

    private static AnalyticsLogDatabaseHelper sInstance;

    private AnalyticsLogDatabaseHelper(Context context) {
        // Version 1 with the default cursor factory; a higher version would run onUpgrade, which
        // changes nothing.
        super(context, "analytics_log.db", null, 1);
    }

    /**
     * One shared helper, so the UI thread and the upload service use the same connection.
     */
    public static synchronized AnalyticsLogDatabaseHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsLogDatabaseHelper(AppInstance.getContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; AUTOINCREMENT keeps ids rising and
        // never reuses one, so id order is insertion order.
        db.execSQL("CREATE TABLE analytics_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema version exists so far.
    }

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    public long insertLog(@NonNull String log) {
        ContentValues values = new ContentValues(1);
        values.put("log", log);
        // The first call opens or creates the database file, so onCreate may run here on the
        // calling thread.
        return getWritableDatabase().insert("analytics_log", null, values);
    }
}
