package com.obvetro.mythcall.ui;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CrashHandler;

/**
 * The application (manifest android:name). Holds the one instance for static access, installs the
 * crash handler, and answers the package, channel and device questions the screens ask.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isSdkAtLeast(int version) {
		return Build.VERSION.SDK_INT >= version;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CrashHandler.getInstance().init(this);
	}

	/**
	 * A manifest meta-data value as text ("" when missing). aapt stores a numeric value as a number,
	 * so the value is converted rather than read with getString.
	 */
	public String getMetaData(String key) {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.get(key) != null) {
				return String.valueOf(metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getMetaDataString(String key) {
		return getMetaData(key);
	}

	/** The market channel of this build, e.g. "google", "Vivo", "小米". */
	public String getChannel() {
		return getMetaData("BaiduMobAd_CHANNEL");
	}

	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return new PackageInfo();
		}
	}

	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	public String getVersion() {
		return getVersionName();
	}

	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	/** The release of this build on its channel: the version code the channel's settings are keyed on. */
	public int getChannelVersion() {
		return getVersionCode();
	}

	/** The build number the mode flags compare with (AppPreferences.IS_APP_MODE_14). */
	public int getAppMode() {
		return getVersionCode();
	}

	public String getAppLabel() {
		return getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
	}

	/** The SIM's own number, "" when it is unknown or the phone permission is missing. */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public String getPhoneNumber() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * androidId true: the Settings.Secure ANDROID_ID; false: the Wi-Fi MAC address. "" when unknown.
	 */
	@SuppressLint("HardwareIds")
	public String getDeviceId(Context context, boolean androidId) {
		String id = null;
		if (androidId) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi != null && wifi.getConnectionInfo() != null) {
				id = wifi.getConnectionInfo().getMacAddress();
			}
		}
		return id == null ? "" : id;
	}

	/** The telephony device id (IMEI/MEID), "" when it cannot be read. */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public String getDeviceId2() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	/** After the server refused the stored account: drops the cached server parameters. */
	public void resetPreferences() {
		AppPreferences.getInstance().clearParams();
	}
}
