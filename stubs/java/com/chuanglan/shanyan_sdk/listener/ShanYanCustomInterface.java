/*
 * Stand-in for the ShanYan one-key sign-in SDK (com.chuanglan.shanyan_sdk): click callback of a custom view added to the sign-in page.
 */
package com.chuanglan.shanyan_sdk.listener;

import android.content.Context;
import android.view.View;

public interface ShanYanCustomInterface {
    void onClick(Context context, View view);
}
