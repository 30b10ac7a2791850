package com.obvetro.mythcall.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.widget.CallNationalDialog;
import com.obvetro.mythcall.widget.DialMethodPopup;

import com.obvetro.mythcall.utils.FeatureFlags;
import com.obvetro.mythcall.utils.PrefKeys;

/**
 * 电话号码的点击事件
 */
class SearchContactActivity$ContactResultAdapter$ItemClickListener implements View.OnClickListener {
    final SearchContactActivity.ContactResultAdapter adapter;
    final String number;

    @Override
    public void onClick(final View v) {
        // Hides the soft keyboard before any popup, dialog or dial.
        InputMethodManager inputMethodManager = (InputMethodManager)this.adapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = this.adapter.activity.getCurrentFocus();
        if (focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // International numbers, and every number when direct dial is off, go through the
        // dial-method popup.
        if (StringMatcher.isInternationalNumber(number)
                || !FeatureFlags.isDirectDialEnabled()) { // 含有+
            // One popup is created per activity and reused. show receives the clicked number each
            // time.
            if (this.adapter.activity.contactPopup == null) {
                SearchContactActivity activity = this.adapter.activity;
                activity.contactPopup = new DialMethodPopup(activity, number, activity.iconSize);
            }
            this.adapter.activity.contactPopup.show(v, number);
        } else { // 国内号码
            boolean enable = (Boolean) SharedPrefsHelper.get(adapter.activity, PrefKeys.DialConfirm.KEY_CONFIRM_DIAL, Boolean.FALSE);
            // The confirmation dialog appears only when the KEY_CONFIRM_DIAL preference is false
            // (or unset) and confirmation is enabled. Otherwise the number is dialed at once.
            if (!enable && FeatureFlags.isConfirmEnabled()) {
                new CallNationalDialog(adapter.activity,
                        new SearchContactActivity$ContactResultAdapter$ItemClickListener$ConfirmCallback(this))
                        .show();
            } else {
                ActivityDialer.dialNumber(
                        this.adapter.activity, this.number);
            }
        }
    }

    SearchContactActivity$ContactResultAdapter$ItemClickListener(final SearchContactActivity.ContactResultAdapter adapter , final String number) {

        this.adapter = adapter;
        this.number = number;
    }
}
