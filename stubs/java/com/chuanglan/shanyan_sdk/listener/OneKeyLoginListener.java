/*
 * Stand-in for the ShanYan one-key sign-in SDK (com.chuanglan.shanyan_sdk): the result of a sign-in on that page.
 */
package com.chuanglan.shanyan_sdk.listener;

public interface OneKeyLoginListener {
    void getOneKeyLoginStatus(int code, String result);
}
