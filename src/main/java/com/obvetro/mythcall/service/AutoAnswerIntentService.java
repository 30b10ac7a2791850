package com.obvetro.mythcall.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

/**
 * Started by ActivityWaiting when the phone rings while it waits for the server's call-back: picks
 * the call up. Where the app may answer calls (Android 8+, ANSWER_PHONE_CALLS granted) it asks
 * TelecomManager to accept the ringing call; elsewhere it sends a headset-hook key press, which
 * the phone app takes as "answer".
 */
public class AutoAnswerIntentService extends IntentService {

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Let the ringing call settle before answering it.
		SystemClock.sleep(1000);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
			TelecomManager telecom = (TelecomManager) getSystemService(TELECOM_SERVICE);
			if (telecom != null) {
				telecom.acceptRingingCall();
				return;
			}
		}
		sendHeadsetHook(KeyEvent.ACTION_DOWN);
		sendHeadsetHook(KeyEvent.ACTION_UP);
	}

	private void sendHeadsetHook(int action) {
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
		button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(button, "android.permission.CALL_PRIVILEGED");
	}
}
