package com.huawei.ita.listener;

/**
 * Result of opening the one-key sign-in page (ItaPhoneAuthManager.showAuthPage).
 */
public interface ShowAuthPageListener {
    void getShowAuthStatus(int code, String description);
}
