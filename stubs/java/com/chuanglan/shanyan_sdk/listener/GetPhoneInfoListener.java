/*
 * Stand-in for the ShanYan one-key sign-in SDK (com.chuanglan.shanyan_sdk): the result of pre-fetching the phone number.
 */
package com.chuanglan.shanyan_sdk.listener;

public interface GetPhoneInfoListener {
    void getPhoneInfoStatus(int code, String result);
}
