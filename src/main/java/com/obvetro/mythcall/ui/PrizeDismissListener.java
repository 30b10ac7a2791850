/*
 * Refreshes the lottery screen's remaining-draws text whenever the prize dialog is dismissed.
 */
package com.obvetro.mythcall.ui;

import com.obvetro.mythcall.widget.WarningDialog;

class PrizeDismissListener  implements WarningDialog.OnDialogDismissListener {

	final PrizeDialogTask	task;


	@Override
	public void onDialogDismiss() {
		task.activity.updateRemainText();
	}

	PrizeDismissListener(PrizeDialogTask prizedialogtask) {
		task = prizedialogtask;
	}
}
