/*
 * Handles the prize dialog's OK button by matching the label PrizeDialogTask chose against the
 * same string resources. The share label opens the share popup for the prize, "received" does
 * nothing, and the set-address label caches a blurred screenshot and opens SetAddressActivity.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

class PrizeOkListener implements WarningDialog.OnClickOkBtnListener2 {

	final PrizeDialogTask task;
	final String buttonLabel;

	@Override
	public void onClickOkBtn(View view) {
		// Labels are compared as text, so the three resource strings must stay distinct for each
		// action to be reachable.
		if(buttonLabel.equals(task.activity.getString(R.string.share_to_get_one_lottery_chance, "1"))) {
			task.activity.shareLottery(task.activity, task.goodName, view);
		}else if (buttonLabel.equals(task.activity.getString(R.string.received))) {
		} else if (buttonLabel.equals(task.activity.getString(R.string.go_to_set))) {
			Bitmap bitmap = UiStyleUtils.getBlurredBottomBar(task.activity);
			BitmapCache.getInstance().put(ShowPanActivity.SCREEN_SHOOT_KEY, bitmap);
			Intent intent = new Intent(task.activity, SetAddressActivity.class);
			intent.putExtra("userAddr", "");
			task.activity.startActivity(intent);
		}
	}


	PrizeOkListener(PrizeDialogTask prizedialogtask, String s) {
		task = prizedialogtask;
		buttonLabel = s;
	}
}
