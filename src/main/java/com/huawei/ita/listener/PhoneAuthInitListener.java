package com.huawei.ita.listener;

/**
 * Result of ItaPhoneAuthManager.init: a status code and its description.
 */
public interface PhoneAuthInitListener {
    void getInitStatus(int code, String description);
}
