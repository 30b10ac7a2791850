package com.obvetro.mythcall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.widget.WarningDialog;

/**
 * Registered by HomeActivity for CONNECTIVITY_CHANGE: tells the user once each time the phone
 * loses its network connection (calls and the app's server need it).
 */
public class NetWorkStateChangeReceiver extends BroadcastReceiver {
	private boolean connected = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean nowConnected = AppPreferences.getInstance().isNetworkConnected();
		if (connected && !nowConnected) {
			WarningDialog.showToastWithAnim(context, context.getString(R.string.warning_msg_no_net), R.style.ToastAnim, 1);
		}
		connected = nowConnected;
	}
}
