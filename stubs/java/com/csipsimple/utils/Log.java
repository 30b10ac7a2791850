/*
 * Stand-in for the CSipSimple logger (com.csipsimple.utils.Log): forwards to android.util.Log.
 */
package com.csipsimple.utils;

public final class Log {

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg == null ? "null" : msg);
    }
}
