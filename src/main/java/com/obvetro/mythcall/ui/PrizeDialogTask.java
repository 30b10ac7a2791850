/*
 * Builds and shows the prize dialog after the wheel stops. ShowPanActivity.applyReward posts it to
 * the UI thread. It picks the OK label and the message from four inputs: the activity's share
 * chances, a system parameter, the prize type and the stored user address. It then either creates
 * a new WarningDialog or refills the one passed in. PrizeOkListener receives the chosen label and
 * picks its action by comparing that same text, and PrizeDismissListener refreshes the activity's
 * remaining-draws text on dismiss.
 */
package com.obvetro.mythcall.ui;

import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.Map;

class PrizeDialogTask implements Runnable {

	final ShowPanActivity activity;
    final String goodName;
	final String costScore;
	final String goodType;
	final WarningDialog dialog;


	@Override
	public void run() {
		String title = activity.getString(R.string.congradulations);
		String okText = activity.getString(R.string.received);
		String message = activity.getString(R.string.congraulations_for_you_to_achieve_birthday_gift,
			goodName);
		// The share offer needs a remaining share chance and a cost score at least
		// SHARE_LOTTERY_MIN_SCORE. For example, with a minimum of 50, a cost score of 80 switches
		// to the share label, while 30 keeps "received".
		if(activity.shareRemainTimes > 0) {
			Map<String, Object> map = FileStore.loadSysParams(activity);
			if(map.containsKey("SHARE_LOTTERY_MIN_SCORE")) {
				int min = Integer.valueOf((String)map.get("SHARE_LOTTERY_MIN_SCORE"));
				if(Integer.valueOf(costScore) >= min) {
					okText = activity.getString(R.string.share_to_get_one_lottery_chance, "1");
					message += activity.getString(R.string.share_immediately_can_get_extra_lottery_time, "1");
				}
			}
		}
		// The address branch runs only when the share label was not chosen, so one dialog never
		// carries both prompts.
		if(!okText.equals(activity.getString(R.string.share_to_get_one_lottery_chance, "1"))) {
			if(goodType.equals("5") || goodType.equals("6")) {
				ReturnBalanceInfo info = FileStore.loadBalanceInfo(activity);
				String userAddr = info.getUserAddr();
				if(TextUtils.isEmpty(userAddr)) {
					okText = activity.getString(R.string.go_to_set);
					message += activity.getString(R.string.complete_your_userAddr);
				} else {
					message += activity.getString(R.string.send_to_your_userAddr, userAddr);
				}
			}
		}
		String canceltext = activity.getString(R.string.cancel);
		// showOK is false while the label is still the plain "received" text. Only updateContent
		// takes it.
		boolean showOK = !(okText.equals(activity.getString(R.string.received)));
		PrizeOkListener okListener = new PrizeOkListener(this, okText);
		WarningDialog dialog = null;

		if(this.dialog == null) {
			dialog = new WarningDialog(activity, title, message, okText, canceltext, true, false, true, 260, activity.themeColor, true, true);
			dialog.setOkWithViewListener(okListener);
			dialog.show();
		} else {
			dialog = this.dialog;
			dialog.updateContent(title, message, okText, canceltext, true, false, true, 260, true, true, showOK, okListener, null);
			dialog.show();
		}

		dialog.setDismissListener(new PrizeDismissListener(this));
	}

	PrizeDialogTask(ShowPanActivity showpanactivity, String prize, String costScore, String goodType, WarningDialog warningdialog) {
		activity = showpanactivity;
        goodName = prize;
		this.costScore = costScore;
		this.goodType = goodType;
		dialog = warningdialog;
	}
}
