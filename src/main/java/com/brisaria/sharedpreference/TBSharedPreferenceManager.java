/*
 * Wraps one private preference file named "brisaria" in a static instance that init creates;
 * getInstance returns null until init has run, and a later init replaces the instance. Writes use
 * apply, so later reads in the process see the new value at once while the disk write is queued.
 */
package com.brisaria.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file. App calls init before anything reads or writes.
 */
public class TBSharedPreferenceManager {

    private static TBSharedPreferenceManager instance;
    private SharedPreferences preferences;

    private TBSharedPreferenceManager(Context context) {
        preferences = context.getSharedPreferences("brisaria", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context is kept, so the instance holds no activity.
        instance = new TBSharedPreferenceManager(context.getApplicationContext());
    }

    public static TBSharedPreferenceManager getInstance() {
        return instance;
    }

    public void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A null value fails when unboxed for putInt, with a NullPointerException.
     */
    public void write(String key, Integer value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String read(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * getInt throws ClassCastException when the key holds a string.
     */
    public int read(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Drops everything stored: token, profile, pillows, routines and the server's flags.
     */
    public void clearWhenLogout() {
        // clear followed by apply removes every key in this file.
        preferences.edit().clear().apply();
    }
}
