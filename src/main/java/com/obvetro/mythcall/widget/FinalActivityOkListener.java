/*
 * Opens FinalActivity from the given activity when a WarningDialog's OK button is pressed, as
 * DialMethodPopup's inline OK listeners do.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.content.Intent;

import com.obvetro.mythcall.ui.FinalActivity;

class FinalActivityOkListener implements WarningDialog.OnClickOkBtnListener {
    final Activity activity;

    @Override
    public void onClickOkBtn() {
        Intent intent = new Intent(activity, FinalActivity.class);
        activity.startActivity(intent);
    }

    FinalActivityOkListener(Activity activity) {
        this.activity = activity;
    }
}
