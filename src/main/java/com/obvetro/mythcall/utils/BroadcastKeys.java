/*
 * Builds broadcast action and extra keys that share one prefix made of the app name, version name
 * and version code, each followed by a dot. The static constants are computed once, when the class
 * loads.
 */
package com.obvetro.mythcall.utils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;

/**
 * 广播 Action 与 Extra 的键，统一以 {@link #getKeyPrefix()} 为前缀
 */
public class BroadcastKeys {

	public static final String ACTION_UPDATE = getKeyPrefix() + "action.update";

	public static final String EXTRA_CONTACT_NUMBER = getKeyPrefix()
			+ "user.contact.number";
	public static final String EXTRA_CONTACT_ID = getKeyPrefix()
			+ "user.contact.id";
	public static final String EXTRA_CONTACT_COLOR = getKeyPrefix()
			+ "user.contact.color";
	public static final String EXTRA_CALLLOG_IDS = getKeyPrefix()
			+ "user.calllog.ids";

	// 前缀格式：应用名.版本名.版本号.
	public static final String getKeyPrefix() {
		// MyApplication must be initialised before this class is first used, because the static
		// fields call this method.
		return MyApplication.getAppContext().getString(R.string.app_name) + "."
				+ MyApplication.getInstance().getVersionName() + "."
				+ MyApplication.getInstance().getVersionCode() + ".";
	}
}
