/*
 * Stand-in for the CSipSimple settings API (com.csipsimple.api.SipConfigManager): stores values in
 * the app's default SharedPreferences, where PreferencesProviderWrapper reads them.
 */
package com.csipsimple.api;

import android.content.Context;
import android.preference.PreferenceManager;

public final class SipConfigManager {

    private SipConfigManager() {
    }

    public static void setPreferenceFloatValue(Context context, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
    }
}
