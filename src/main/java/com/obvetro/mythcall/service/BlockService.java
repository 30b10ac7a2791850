/*
 * Runs in the background to reject incoming calls and drop incoming SMS from numbers in the
 * blacklist kept by CallDatabase. onCreate registers a call-state listener and a high-priority
 * SMS_RECEIVED receiver, both inner classes that read the shared database field. Each looks up the
 * number's blacklist mode: "2" or "3" ends a ringing call, and "1" or "3" aborts the SMS
 * broadcast. onDestroy asks for a new start of the service, then unregisters both listeners.
 */
package com.obvetro.mythcall.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.obvetro.mythcall.db.CallDatabase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BlockService extends Service {

	private TelephonyManager telephonyManager;
	private PhoneCallListener phoneListener;
	private OnSMSReceiver smsReceiver;
	private CallDatabase database;
	private SharedPreferences preferences;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneListener = new PhoneCallListener();
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		smsReceiver = new OnSMSReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Priority 1000 puts this receiver ahead of lower-priority receivers of the ordered SMS
		// broadcast, which is what lets abortBroadcast in OnSMSReceiver hold the message back from
		// them.
		filter.setPriority(1000);
		registerReceiver(smsReceiver, filter);
		// Both callbacks dereference database, so it has to be set before any call or SMS is
		// handled.
		database = new CallDatabase(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Requests a fresh start of this service; the new instance runs onCreate again and
		// registers a new listener and receiver.
		startService(new Intent(this, BlockService.class));
		// LISTEN_NONE detaches the call-state listener so this destroyed instance stops getting
		// callbacks.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		phoneListener = null;
		unregisterReceiver(smsReceiver);
		smsReceiver = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING: {
				// Only the ringing state acts: a blacklisted number with mode "2" or "3" is hung
				// up, while any other mode lets the call ring.
				if (database.isBlacklisted(incomingNumber)) {
					String type = database.getBlacklistMode(incomingNumber);
					if (type.equals("2") | type.equals("3")) {
						endCall2();
					}
				}
			}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			}
		}

		/**
		 * Ends the current call by getting the telephony binder from ServiceManager.getService
		 * through reflection and calling endCall on the ITelephony proxy. Each reflection failure
		 * is only logged, so the call then keeps ringing.
		 */
		private void endCall2() {
			try {
				Class<?> kclass = BlockService.class.getClassLoader().loadClass("android.os.ServiceManager");
				Method getService = kclass.getDeclaredMethod("getService", String.class);
				IBinder ret = (IBinder) getService.invoke(null, new Object[] { Context.TELEPHONY_SERVICE });
				// 调用ITelephony的endCall方法 (by reflection too: the current SDK's ITelephony has none)
				Object telephony = ITelephony.Stub.asInterface(ret);
				telephony.getClass().getMethod("endCall").invoke(telephony);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}

	}

	public class OnSMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pdus holds one byte array per message part, and each part is checked on its own. A
			// single blocked sender aborts the whole broadcast.
			Object[] objs = (Object[]) intent.getExtras().get("pdus");
			for (Object obj : objs) {
				byte[] pdu = (byte[]) obj;
				SmsMessage message = SmsMessage.createFromPdu(pdu);
				String sender = message.getOriginatingAddress();
				if (database.isBlacklisted(sender)) {
					String type = database.getBlacklistMode(sender);
					if (type.equals("1") | type.equals("3")) {
						// abortBroadcast works because SMS_RECEIVED is an ordered broadcast;
						// receivers after this one no longer see the message.
						abortBroadcast();
					}
				}
			}
		}
	}

}
