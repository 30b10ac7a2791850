/*
 * Stand-in for the ShanYan one-key sign-in SDK (com.chuanglan.shanyan_sdk.OneKeyLoginManager),
 * sign-in: no carrier gateway is reachable, so no phone number is ever pre-fetched. init reports
 * success (CODE_INIT_SUCCESS); getPhoneInfo and openLoginAuth report CODE_NO_PHONE_NUMBER with a
 * message; no sign-in page opens, so the sign-in listener is never called. Callbacks run on the
 * calling thread.
 */
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

public class OneKeyLoginManager {

    public static final int CODE_INIT_SUCCESS = 1022;
    public static final int CODE_NO_PHONE_NUMBER = 1023;
    public static final String MSG_INIT_SUCCESS = "init success";
    public static final String MSG_NO_PHONE_NUMBER = "no pre-fetched phone number available";

    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    private String appId;
    private ShanYanUIConfig portraitConfig;
    private ShanYanUIConfig landscapeConfig;
    private GetPhoneInfoListener phoneInfoListener;
    private OpenLoginAuthListener openLoginAuthListener;
    private OneKeyLoginListener oneKeyLoginListener;
    /** Which device identifiers the SDK may read (stored only). */
    private boolean iEnable = true, imEnable = true, maEnable = true, oaidEnable = true, siEnable = true, sinbEnable = true;

    private OneKeyLoginManager() {
    }

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String appId, InitListener listener) {
        this.appId = appId;
        if (listener != null) {
            listener.getInitStatus(CODE_INIT_SUCCESS, MSG_INIT_SUCCESS);
        }
    }

    public synchronized String getAppId() {
        return appId;
    }

    public void getPhoneInfo(GetPhoneInfoListener listener) {
        synchronized (this) {
            phoneInfoListener = listener;
        }
        if (listener != null) {
            listener.getPhoneInfoStatus(CODE_NO_PHONE_NUMBER, MSG_NO_PHONE_NUMBER);
        }
    }

    public void openLoginAuth(boolean timeoutFlag, OpenLoginAuthListener openListener, OneKeyLoginListener loginListener) {
        synchronized (this) {
            openLoginAuthListener = openListener;
            oneKeyLoginListener = loginListener;
        }
        if (openListener != null) {
            openListener.getOpenLoginAuthStatus(CODE_NO_PHONE_NUMBER, MSG_NO_PHONE_NUMBER);
        }
    }

    /** No sign-in page is ever open. */
    public void finishAuthActivity() {
    }

    /**
     * The configs are only kept here; since no sign-in page ever opens, they style nothing,
     * whereas the SDK applies them to its sign-in page.
     */
    public synchronized void setAuthThemeConfig(ShanYanUIConfig portrait, ShanYanUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    public synchronized void removeAllListener() {
        phoneInfoListener = null;
        openLoginAuthListener = null;
        oneKeyLoginListener = null;
    }

    /** The carrier of the SIM: CMCC, CUCC, CTCC or UNKNOWN, from its MCC+MNC. */
    public String getOperatorType(Context context) {
        String op = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimOperator() != null) {
                op = tm.getSimOperator();
            }
        } catch (SecurityException e) {
            op = "";
        }
        switch (op) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "CMCC";
            case "46001": case "46006": case "46009":
                return "CUCC";
            case "46003": case "46005": case "46011":
                return "CTCC";
            default:
                return "UNKNOWN";
        }
    }

    public synchronized void getIEnable(boolean enable) {
        iEnable = enable;
    }

    public synchronized void getImEnable(boolean enable) {
        imEnable = enable;
    }

    public synchronized void getMaEnable(boolean enable) {
        maEnable = enable;
    }

    public synchronized void getOaidEnable(boolean enable) {
        oaidEnable = enable;
    }

    public synchronized void getSiEnable(boolean enable) {
        siEnable = enable;
    }

    public synchronized void getSinbEnable(boolean enable) {
        sinbEnable = enable;
    }
}
