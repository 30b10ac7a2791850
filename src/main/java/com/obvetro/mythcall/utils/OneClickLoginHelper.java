package com.obvetro.mythcall.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

import com.huawei.ita.ItaPhoneAuthManager;
import com.obvetro.mythcall.R;

import org.json.JSONObject;

/**
 * One-key phone sign-in on the register page: the carrier confirms the SIM's number, the server
 * turns the carrier token into that number (Account_verifyByHuaW.do), and the number is filled
 * in for the user. Any step that fails leaves the page as it was.
 */
public class OneClickLoginHelper {

	/** Key of this app at the one-key auth service (placeholder, as the other SDK ids). */
	private static final String APP_KEY = "YOUR_APP_KEY";
	/** Init and pre-fetch succeeded. */
	private static final int CODE_READY = 1022;
	/** Sign-in succeeded; the message is {"token": ...}. */
	private static final int CODE_LOGIN_OK = 1000;

	public void showLoginPage(final Activity activity) {
		final ItaPhoneAuthManager auth = ItaPhoneAuthManager.getInstance();
		auth.init(activity, APP_KEY, false, (initCode, initMsg) -> {
			if (initCode != CODE_READY) {
				AppLogger.info("other", "one-key init: " + initCode + "," + initMsg);
				return;
			}
			auth.getPrePhoneInfo((code, msg) -> {
				if (code != CODE_READY) {
					AppLogger.info("other", "one-key pre-fetch: " + code + "," + msg);
					return;
				}
				auth.showAuthPage(false, (showCode, showMsg) -> AppLogger.info("other", "one-key page: " + showCode + "," + showMsg),
						(loginCode, result) -> {
							if (loginCode == CODE_LOGIN_OK) {
								fillVerifiedNumber(activity, result);
							}
						});
			});
		});
	}

	private void fillVerifiedNumber(final Activity activity, final String result) {
		new Thread() {
			@Override
			public void run() {
				try {
					String token = new JSONObject(result).optString("token");
					final String telNum = ApiClient.getErrorHelper().verifyByHuaweiToken(token);
					ItaPhoneAuthManager.getInstance().finishAuthActivity();
					if (TextUtils.isEmpty(telNum)) {
						return;
					}
					activity.runOnUiThread(() -> {
						EditText phoneEdit = (EditText) activity.findViewById(R.id.et_write_phone);
						if (phoneEdit != null) {
							phoneEdit.setText(telNum);
						}
					});
				} catch (Exception e) {
					AppLogger.error("other", "one-key sign-in not verified", e);
				}
			}
		}.start();
	}
}
