/*
 * Reads and writes single typed values in one private shared-preferences file, where each caller
 * passes a string resource id that is resolved to the real key. Getters fall back to an empty
 * string, zero or false when the key is missing. Setters and the removal method write
 * synchronously.
 */
package com.dorvano.android;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    /**
     * A missing key and a stored empty string give the same result, so callers cannot tell them
     * apart.
     */
    public static String getStringProperty(Context context, int key) {
        String keyPreferences = context.getString(key);
        return getPrefs(context).getString(keyPreferences, "");
    }

    public static int getIntProperty(Context context, int key) {
        String keyPreferences = context.getString(key);
        return getPrefs(context).getInt(keyPreferences, 0);
    }

    public static boolean getBooleanProperty(Context context, int key) {
        String keyPreferences = context.getString(key);
        return getPrefs(context).getBoolean(keyPreferences, false);
    }

    public static void setStringProperty(Context context, int key, final String value) {
        SharedPreferences prefs = getPrefs(context);
        String keyPreferences = context.getString(key);

        // commit() writes to disk before it returns, blocking the calling thread, and its success
        // flag is dropped.
        prefs.edit().putString(keyPreferences, value).commit();
    }

    public static void setIntProperty(Context context, int key, final int value) {
        SharedPreferences prefs = getPrefs(context);
        String keyPreferences = context.getString(key);

        prefs.edit().putInt(keyPreferences, value).commit();
    }

    public static void setBooleanProperty(Context context, int key, final boolean value) {
        SharedPreferences prefs = getPrefs(context);
        String keyPreferences = context.getString(key);

        prefs.edit().putBoolean(keyPreferences, value).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);
    }

    /**
     * Removes only the one key given; every other entry in the file is kept.
     */
    public static void clearPreferences(Context context, int key) {
        SharedPreferences prefs = getPrefs(context);
        String keyPreferences = context.getString(key);

        prefs.edit().remove(keyPreferences).commit();
    }
}
