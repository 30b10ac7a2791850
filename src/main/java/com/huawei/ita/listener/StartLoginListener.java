package com.huawei.ita.listener;

/**
 * Result of a sign-in on the one-key sign-in page; on success (1000) the message is the SDK's result.
 */
public interface StartLoginListener {
    void getStartLoginStatus(int code, String description);
}
