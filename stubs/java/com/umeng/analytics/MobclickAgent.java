/*
 * Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent): records nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onKillProcess(Context context) {
    }
}
