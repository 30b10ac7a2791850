package com.huawei.ita.listener;

/**
 * Result of pre-fetching the phone number (ItaPhoneAuthManager.getPrePhoneInfo).
 */
public interface GetPrePhoneInfoListener {
    void getPhoneInfoStatus(int code, String description);
}
