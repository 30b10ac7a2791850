package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.GdtAdManager;
import com.obvetro.mythcall.utils.StringMatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Start screen (MAIN/LAUNCHER): shows the splash ad when the AD_SPLASH_CONFIG draw picks GDT, then
 * opens WelcomeActivity until the intro was finished once (entered_welcome_key), else HomeActivity.
 * Its static loaders keep the server data in the caches the screens read: reload* fetch only while
 * the matching should_reload_* flag is set and run on the caller's thread; load* fetch at once on
 * their own thread.
 */
public class ActivityLauncher extends Activity {

	private static final int MSG_OPEN_NEXT = 1;

	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Intent intent = new Intent(ActivityLauncher.this,
					AppPreferences.getInstance().getBoolean(AppPreferences.ENTERED_WELCOME_KEY)
							? HomeActivity.class : WelcomeActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout adContainer = new RelativeLayout(this);
		root.addView(adContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout adLogo = new LinearLayout(this);
		adLogo.setGravity(Gravity.CENTER);
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.ic_launcher);
		adLogo.addView(logo);
		root.addView(adLogo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(root);
		// Each start lets the dialer check the automatic contact backup once.
		AppPreferences.getInstance().setBooleanObject(AppPreferences.KEY_BOL_CHECK_AUTOBACKUP, true);

		// The GDT/toutiao splash rotation of StringMatcher (GDT only on domestic channels); the
		// splash answers MSG_OPEN_NEXT when there is no ad or when it is closed.
		String config = (String) FileStore.loadSysParams(this).get(FileStore.AD_SPLASH_CONFIG);
		if (!TextUtils.isEmpty(config) && StringMatcher.GDT_PLATFORM.equals(
				StringMatcher.selectAdPlatform(config, StringMatcher.GDT_TOUTIAO_PLATFORMS))) {
			GdtAdManager.showSplash(this, true, adLogo, handler, MSG_OPEN_NEXT, adContainer);
		} else {
			handler.sendEmptyMessage(MSG_OPEN_NEXT);
		}
	}

	private static String phone() {
		return AppPreferences.getInstance().getPhoneNumber();
	}

	private static boolean flagged(String key) {
		return AppPreferences.getInstance().getBoolean(key);
	}

	/** Account_queryAccount into the balance cache; clears should_reload_balance on success. */
	public static void reloadBalance(Context context) {
		if (flagged(AppPreferences.SHOULD_RELOAD_BALANCE)) {
			fetchBalance(context);
		}
	}

	private static void fetchBalance(Context context) {
		ReturnBalanceInfo info = ApiClient.parseBalanceInfo(ApiClient.getErrorHelper().getBalance(phone()));
		if ("0".equals(info.getResultCode()) && FileStore.saveBalanceInfo(context, info)) {
			AppPreferences.getInstance().setBooleanObject(AppPreferences.SHOULD_RELOAD_BALANCE, false);
		}
	}

	/** System_getVIPLevels into vipLevelsList.xml; clears should_reload_vip on success. */
	public static void reloadVipLevels(Context context) {
		if (flagged(AppPreferences.SHOULD_RELOAD_VIP)) {
			fetchVipLevels(context);
		}
	}

	private static void fetchVipLevels(Context context) {
		String response = ApiClient.getErrorHelper().getVipLevels(phone());
		if (!TextUtils.isEmpty(response) && ApiClient.parseVipLevels(response.trim(), context)) {
			AppPreferences.getInstance().setBooleanObject(AppPreferences.SHOULD_RELOAD_VIP, false);
		}
	}

	/**
	 * System_getSystemParams into sysParams.xml (parseSystemParams also calls
	 * updateAnnouncementConfig); clears should_reload_system on success.
	 */
	public static void reloadSystemParams(Context context) {
		if (flagged(AppPreferences.SHOULD_RELOAD_SYSTEM)) {
			String response = ApiClient.getErrorHelper().getSystemParams(phone());
			if (!TextUtils.isEmpty(response)
					&& ApiClient.parseSysParams(response.trim(), context).size() > 0) {
				AppPreferences.getInstance().setBooleanObject(AppPreferences.SHOULD_RELOAD_SYSTEM, false);
			}
		}
	}

	/** Activity_getAvailableActivity into the cache; clears should_reload_availableactivities on success. */
	public static void reloadAvailableActivities(Context context) {
		if (flagged(AppPreferences.SHOULD_RELOAD_AVAILABLEACTIVITIES)) {
			fetchAvailableActivities(context);
		}
	}

	private static void fetchAvailableActivities(Context context) {
		AvailableActivities activities = ApiClient.parseAvailableActivities(
				ApiClient.getErrorHelper().getAvailableActivities(phone()));
		if (!activities.getStrValue().equals(new AvailableActivities().getStrValue())
				&& FileStore.saveAvailableActivities(activities, context)) {
			AppPreferences.getInstance().setBooleanObject(AppPreferences.SHOULD_RELOAD_AVAILABLEACTIVITIES, false);
		}
	}

	/** Fetches the balance now, on a thread of its own. */
	public static void loadBalanceInfo(final Context context) {
		new Thread("ActivityLauncher--loadBalanceInfo") {
			@Override
			public void run() {
				fetchBalance(context);
			}
		}.start();
	}

	/** Fetches the user's VIP levels and available activities now, on a thread of its own. */
	public static void loadUserData(final Context context) {
		new Thread("ActivityLauncher--loadUserData") {
			@Override
			public void run() {
				fetchVipLevels(context);
				fetchAvailableActivities(context);
			}
		}.start();
	}

	/**
	 * Copies the cached system parameters into AppPreferences, where the announcement, ad and
	 * channel settings are read. FORCE_SHOW_NUMBER is read as a boolean, so it is stored as one.
	 */
	public static void loadResources(Context context) {
		Map<String, Object> sysParams = FileStore.loadSysParams(context);
		if (sysParams.isEmpty()) {
			return;
		}
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setBooleanObject(FileStore.FORCE_SHOW_NUMBER, "1".equals(sysParams.remove(FileStore.FORCE_SHOW_NUMBER)));
		Map<String, String> strings = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : sysParams.entrySet()) {
			if (entry.getValue() instanceof String) {
				strings.put(entry.getKey(), (String) entry.getValue());
			}
		}
		prefs.setParams(strings);
	}

	/**
	 * After new system parameters were cached: a new announcement title is shown again
	 * (USER_ANNOUNCEMENT_HASSHOWN false), then the parameters go to the preferences.
	 */
	public static void updateAnnouncementConfig(Context context) {
		Object title = FileStore.loadSysParams(context).get(FileStore.USER_ANNOUNCEMENT_TITLE);
		AppPreferences prefs = AppPreferences.getInstance();
		if (title != null && !title.equals(prefs.getStringValue(AppPreferences.USER_ANNOUNCEMENT_TITLE))) {
			prefs.setBooleanObject(AppPreferences.USER_ANNOUNCEMENT_HASSHOWN, false);
		}
		loadResources(context);
	}
}
