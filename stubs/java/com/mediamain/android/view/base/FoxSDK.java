/*
 * Stand-in for the Tuia/mediamain ad SDK (com.mediamain.android.view.base.FoxSDK): init does
 * nothing; no ad is ever served.
 */
package com.mediamain.android.view.base;

import android.app.Application;

public final class FoxSDK {

    private FoxSDK() {
    }

    public static void init(Application application) {
    }
}
