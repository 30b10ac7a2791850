/*
 * Stand-in for the GDT ad SDK (com.qq.e): loads no ad.
 * An error code and message handed to the ad listeners.
 */
package com.qq.e.comm.util;

public class AdError {

    /** The code every load gets: there is no ad to serve. */
    public static final int NO_AD = 501;
    public static final String NO_AD_MSG = "No ad: ads are not served by this build";

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /** The "no ad" answer. */
    public static AdError noAd() {
        return new AdError(NO_AD, NO_AD_MSG);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "AdError[" + errorCode + ": " + errorMsg + "]";
    }
}
