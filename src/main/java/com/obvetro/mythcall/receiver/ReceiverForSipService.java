/*
 * Turns the SIP service's status broadcasts into calls on a single listener. onReceive matches the
 * intent action against the ten ACTION constants and calls the matching callback. A listener must
 * be set with setListener before broadcasts arrive; while it is null, and for any other action,
 * the broadcast is dropped.
 */
package com.obvetro.mythcall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverForSipService extends BroadcastReceiver {

	/**
	 * Only one listener is held at a time; setListener replaces the previous one, and passing null
	 * turns delivery off.
	 */
	private SipServiceListener listener;

	public static final String ACTION_SERVICE_START_SUCCESS = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_SERVICE_START_SUCCESS";
	public static final String ACTION_SERVICE_START_FAILED = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_SERVICE_START_FAILED";
	public static final String ACTION_REGISTERED = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_REGISTERED";
	/**
	 * Its string value differs from the field name, so senders must use this constant and not the
	 * name typed out.
	 */
	public static final String ACTION_REGISTER_FAILED = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_REGISTERE_FAILED";
	public static final String ACTION_BOUND_SUCCESS = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_BOUND_SUCCESS";
	public static final String ACTION_BOUND_FAILED = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_BOUND_FAILED";
	public static final String ACTION_UNREGISTERED = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_UNREGISTERED";
	public static final String ACTION_UNREGISTER_FAILED = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_UNREGISTER_FAILED";
	public static final String ACTION_RESSTART_SIPSTACK_SUCCESS = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_RESSTART_SIPSTACK_SUCCESS";
	public static final String ACTION_RESSTART_SIPSTACK_FAIL = "com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_RESSTART_SIPSTACK_FAIL";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent must carry an action, because equals is called on it directly; a null action
		// would throw a NullPointerException.
		String action = intent.getAction();
		// Each branch checks the listener itself, so a listener cleared between broadcasts is
		// never called.
		if (action.equals(ACTION_REGISTERED)) {
			if (listener != null) {
				listener.onRegistered();
			}
		} else if (action.equals(ACTION_UNREGISTERED)) {
			if (listener != null) {
				listener.onUnregistered();
			}
		} else if (action.equals(ACTION_REGISTER_FAILED)) {
			if (listener != null) {
				listener.onRegisterFailed();
			}
		} else if (action.equals(ACTION_UNREGISTER_FAILED)) {
			if (listener != null) {
				listener.onUnregisterFailed();
			}
		} else if (action.equals(ACTION_RESSTART_SIPSTACK_SUCCESS)) {
			if (listener != null) {
				listener.onRestartSipStackSuccess();
			}
		} else if (action.equals(ACTION_RESSTART_SIPSTACK_FAIL)) {
			if (listener != null) {
				listener.onRestartSipStackFailed();
			}
		} else if (action.equals(ACTION_BOUND_SUCCESS)) {
			if (listener != null) {
				listener.onBoundSuccess();
			}
		} else if (action.equals(ACTION_BOUND_FAILED)) {
			if (listener != null) {
				listener.onBoundFailed();
			}
		} else if (action.equals(ACTION_SERVICE_START_SUCCESS)) {
			if (listener != null) {
				listener.onServiceStartSuccess();
			}
		} else if (action.equals(ACTION_SERVICE_START_FAILED)) {
			if (listener != null) {
				listener.onServiceStartFailed();
			}
		}
	}

	public void setListener(SipServiceListener listener) {
		this.listener = listener;
	}

	/**
	 * Each method matches one ACTION constant; for example, ACTION_BOUND_FAILED leads to
	 * onBoundFailed.
	 */
	public interface SipServiceListener {
		public void onServiceStartSuccess();

		public void onServiceStartFailed();

		public void onBoundSuccess();

		public void onBoundFailed();

		public void onRegistered();

		public void onRegisterFailed();

		public void onUnregistered();

		public void onUnregisterFailed();

		public void onRestartSipStackSuccess();

		public void onRestartSipStackFailed();
	}
}
