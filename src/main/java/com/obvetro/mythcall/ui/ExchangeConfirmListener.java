/*
 * Runs when the user confirms an exchange. It shows the activity's loading dialog and starts a
 * named background thread that reads this listener's activity, phone and code fields.
 */
package com.obvetro.mythcall.ui;

import com.obvetro.mythcall.widget.WarningDialog;

class ExchangeConfirmListener implements WarningDialog.OnClickOkBtnListener {
	final ExchangeCodeActivity activity;
	final String phone;
	final String code;
	
	ExchangeConfirmListener(ExchangeCodeActivity activity, String phone, String code) {
		this.activity = activity;
		this.phone = phone;
		this.code = code;
	}

	@Override
	public void onClickOkBtn() {
		activity.loadingDialog4.show();
		ExchangeRequestThread requestThread = 
				new ExchangeRequestThread(this, "ExchangeCode");
		requestThread.start();
	}

}
