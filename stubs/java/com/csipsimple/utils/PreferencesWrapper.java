/*
 * Stand-in for the CSipSimple settings writer (com.csipsimple.utils.PreferencesWrapper): keeps the
 * SIP settings in the app's default SharedPreferences.
 */
package com.csipsimple.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesWrapper {

    /** Whether wide-band ("HD") codecs are preferred. */
    public static final String HD_VOICE = "sip_hd_voice";

    public static void setHDVoiceOrNot(boolean hdVoice, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(HD_VOICE, hdVoice).apply();
    }

    public static boolean isHDVoice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HD_VOICE, false);
    }
}
