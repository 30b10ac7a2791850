/*
 * Callback receiving a chosen AddressText together with the Activity it was picked in.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;

public interface OnAddressSelectedListener {
    void onAddressSelected(AddressText provinceText, Activity activity);
}
