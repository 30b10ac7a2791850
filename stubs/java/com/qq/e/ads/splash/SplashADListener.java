/*
 * Stand-in for the GDT ad SDK (com.qq.e): loads no ad.
 * Callbacks of a splash ad.
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADLoaded(long expireTimestamp);

    void onNoAD(AdError adError);

    void onADPresent();

    void onADTick(long millisUntilFinished);

    void onADDismissed();

    void onADClicked();

    void onADExposure();
}
