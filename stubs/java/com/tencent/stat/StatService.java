/*
 * Stand-in for Tencent MTA analytics (com.tencent.stat.StatService): records nothing.
 */
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

public final class StatService {

    private StatService() {
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
    }
}
