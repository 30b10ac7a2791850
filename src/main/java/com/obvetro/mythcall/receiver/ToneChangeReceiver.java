/*
 * Reloads the dial-pad tone settings on the player held in Numpad's static inputRecorder field,
 * and does nothing when no player exists yet.
 */
package com.obvetro.mythcall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvetro.mythcall.utils.DialPadTonePlayer;
import com.obvetro.mythcall.widget.Numpad;

public class ToneChangeReceiver extends BroadcastReceiver {

	public static final String ACTION_TONE_CHANGED = "com.obvetro.mythcall.TONECHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Copied to a local so that the null check and the call use the same reference.
		DialPadTonePlayer inputRecorder = Numpad.inputRecorder;
		if (inputRecorder != null) {
			inputRecorder.reloadSettings();
		}
	}
}
