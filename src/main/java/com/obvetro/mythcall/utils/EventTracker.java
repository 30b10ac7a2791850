package com.obvetro.mythcall.utils;

import android.content.Context;

import java.util.Map;

public class EventTracker {

    /**
     * Has no body; all arguments are accepted and ignored.
     */
    public static void reportEvent(final Context context, final Map<String, Object> params, final String eventCode) {
    }


}
