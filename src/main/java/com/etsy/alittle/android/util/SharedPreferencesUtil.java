/*
 * Thin wrapper over one SharedPreferences file opened in private mode. Every write opens its own
 * editor and applies just that one key.
 */
package com.etsy.alittle.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one named, private preferences file. Writes use apply(), so they reach disk
 * in the background.
 */
public class SharedPreferencesUtil {

    private final SharedPreferences mPrefs;

    public SharedPreferencesUtil(Context context, String name) {
        // Instances created with the same name use the same underlying preferences file, so their
        // reads and writes share values.
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        // apply() updates the in-memory map at once, so a getString right after already sees the
        // new value.
        mPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }
}
