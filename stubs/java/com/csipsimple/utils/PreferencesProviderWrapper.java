/*
 * Stand-in for the CSipSimple settings reader (com.csipsimple.utils.PreferencesProviderWrapper):
 * reads the SIP settings from the app's default SharedPreferences and names the recordings folder.
 */
package com.csipsimple.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class PreferencesProviderWrapper {

    private final SharedPreferences prefs;

    public PreferencesProviderWrapper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The setting as text; "" when it is not set. */
    public String getPreferenceStringValue(String key) {
        Object value = prefs.getAll().get(key);
        return value == null ? "" : value.toString();
    }

    /** The folder call recordings go to (created if missing). */
    public static File getRecordsFolder(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, "records");
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder;
    }
}
