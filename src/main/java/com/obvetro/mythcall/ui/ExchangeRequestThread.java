/*
 * Performs the exchange request off the main thread. It sends the confirmed number and code
 * through MythApiClient.signRequest and posts the returned object, as MSG_EXCHANGE_RESULT, to the
 * activity's resultHandler for main-thread handling.
 */
package com.obvetro.mythcall.ui;

import android.os.Message;

import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.MythApiClient;

class ExchangeRequestThread extends Thread {
	private ExchangeConfirmListener confirmListener;
	
	ExchangeRequestThread(ExchangeConfirmListener l, String name) {
		super(name);
		this.confirmListener = l;
	}

	@Override
	public void run() {
		Message msg = confirmListener.activity.resultHandler.obtainMessage();
		msg.what = ExchangeCodeActivity.MSG_EXCHANGE_RESULT;
		MythApiClient helper = ApiClient.getErrorHelper();
		msg.obj = helper.signRequest(confirmListener.phone, confirmListener.code);
		confirmListener.activity.resultHandler.sendMessage(msg);
	}
}
