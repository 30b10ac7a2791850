/*
 * Stand-in for the MSA OAID SDK (com.bun.miitmdid.core.MdidSdkHelper): this device is "not
 * supported". InitSdk calls OnSupport(false, supplier) at once, on the calling thread, with a
 * supplier whose isSupported() is false and getOAID() is "", and returns DEVICE_NOT_SUPPORTED.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public final class MdidSdkHelper {

    /** InitSdk's answer: the device offers no OAID. */
    public static final int DEVICE_NOT_SUPPORTED = 1;

    private static final IdSupplier UNSUPPORTED = new IdSupplier() {
        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public String getOAID() {
            return "";
        }
    };

    private MdidSdkHelper() {
    }

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        if (listener != null) {
            listener.OnSupport(false, UNSUPPORTED);
        }
        return DEVICE_NOT_SUPPORTED;
    }
}
