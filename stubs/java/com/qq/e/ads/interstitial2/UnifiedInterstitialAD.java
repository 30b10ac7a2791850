/*
 * Stand-in for the GDT ad SDK (com.qq.e): loads no ad.
 * Interstitial ad: loadFullScreenAD answers onNoAD, on the calling thread; it is never valid.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {

    private final UnifiedInterstitialADListener listener;
    private UnifiedInterstitialMediaListener mediaListener;
    private VideoOption videoOption;
    private int maxVideoDuration;
    private int videoPlayPolicy;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
        videoOption = option;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void setVideoPlayPolicy(int policy) {
        videoPlayPolicy = policy;
    }

    public void setMediaListener(UnifiedInterstitialMediaListener listener) {
        mediaListener = listener;
    }

    public void loadFullScreenAD() {
        if (listener != null) {
            listener.onNoAD(AdError.noAd());
        }
    }

    /** No ad loaded: neither image (1) nor video (2). */
    public int getAdPatternType() {
        return 0;
    }

    public boolean isValid() {
        return false;
    }

    /** No ad to show. */
    public void showFullScreenAD(Activity activity) {
    }

    public void close() {
    }
}
