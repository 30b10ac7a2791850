/*
 * Event reporting entry points: onEvent and track both forward to reportEvent, whose body is
 * empty, so no call does anything with its context, params or event code.
 */
package com.obvetro.mythcall.utils;

import android.content.Context;

import java.util.Map;

public class EventTracker {

    public static void reportEvent(final Context context, final Map<String, ?> params, final String eventCode) {
    }

    public static void onEvent(final Context context, final Map<String, ?> params, final String eventCode) {
        reportEvent(context, params, eventCode);
    }

    public static void track(final Context context, final Map<String, ?> params, final String eventCode) {
        reportEvent(context, params, eventCode);
    }

}
