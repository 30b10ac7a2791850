/*
 * Stand-in for the GDT ad SDK (com.qq.e): loads no ad.
 * Splash ad: fetchAndShowIn answers onNoAD, on the calling thread, and leaves the container empty.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    private final SplashADListener listener;

    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        if (listener != null) {
            listener.onNoAD(AdError.noAd());
        }
    }
}
