/*
 * Stand-in for the GDT ad SDK (com.qq.e): loads no ad.
 * Rewarded video: loadAD answers onError (no ad), on the calling thread; nothing is ever shown.
 */
package com.qq.e.ads.rewardvideo;

import android.content.Context;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {

    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        if (listener != null) {
            listener.onError(AdError.noAd());
        }
    }

    /** No ad is loaded, so none expires later than now (elapsedRealtime 0). */
    public long getExpireTimestamp() {
        return 0;
    }

    public boolean hasShown() {
        return false;
    }

    /** No ad to show. */
    public void showAD() {
    }
}
