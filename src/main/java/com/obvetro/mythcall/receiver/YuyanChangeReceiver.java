/*
 * Applies a language change. It first calls wrapContextWithLanguage on the given context and
 * clears the ApiClient error helper, then refreshes the settings screen. If the entry screen is
 * alive, only that screen updates its text. Otherwise the home tabs, dialer, find screen, phone
 * book, ActivityWo, PersonalOFragment and individual settings each refresh when their ApiUtil
 * check passes.
 */
package com.obvetro.mythcall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.ActivityPhoneBook;
import com.obvetro.mythcall.ui.ActivityWo;
import com.obvetro.mythcall.ui.EntryActivity;
import com.obvetro.mythcall.ui.FindActivity;
import com.obvetro.mythcall.ui.IndividualSettingActivity;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.PersonalOFragment;
import com.obvetro.mythcall.ui.SettingActivity;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class YuyanChangeReceiver extends BroadcastReceiver {

	/**
	 * Built from the class name: "com.obvetro.mythcall.receiver.YuyanChangeReceiver.YUYANCHANGED".
	 */
	public static final String ACTION_YUYAN_CHANGED = YuyanChangeReceiver.class
			.getName() + ".YUYANCHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Its return value is not used; it runs before any screen refreshes its text.
		UiStyleUtils.wrapContextWithLanguage(context);

		ApiClient.setErrorHelper(null);

		SettingActivity settingActivity = SettingActivity.getInstance();
		if (!ApiUtil.isActivityDestroyed(settingActivity)) {
			settingActivity.refreshTexts();
		}

		// The two branches are exclusive: while the entry screen is alive, the main screens below
		// are not refreshed for this broadcast.
		EntryActivity entryActivity = EntryActivity.getInstance();
		if (!ApiUtil.isActivityDestroyed(entryActivity)) {
			entryActivity.updateLanguageText();
		} else {
			// The home tabs are updated twice in this branch: first with the color read through
			// the application instance, then again below with the color read through the home
			// activity itself.
			if (!ApiUtil.isActivityDestroyed(HomeActivity.getInstance())) {
				HomeActivity.getInstance().updateTabTheme(
						UiStyleUtils.getCurrentBaseColor(MyApplication.getInstance()));
			}

			ActivityDialer dialerActivity = ActivityDialer.getInstance();

			if (!ApiUtil.isFragmentUnusable(dialerActivity)) {
				dialerActivity.applyStrings();
			}

			FindActivity findActivity = FindActivity.getInstance();
			if (!ApiUtil.isFragmentUnusable(findActivity)) {
				findActivity.refreshTitle();
			}

			HomeActivity homeActivity = HomeActivity.getInstance();
			if (!ApiUtil.isActivityDestroyed(homeActivity)) {
				homeActivity.updateTabTheme(UiStyleUtils
						.getCurrentBaseColor(homeActivity));
			}

			ActivityPhoneBook activityPhoneBook = ActivityPhoneBook.getInstance();
			if (!ApiUtil.isFragmentUnusable(activityPhoneBook)) {
				activityPhoneBook.refreshTexts();
			}

			ActivityWo activityWo = ActivityWo.getInstance();
			if (!ApiUtil.isFragmentUnusable(activityWo)) {
				activityWo.refreshTexts();
			}
			
			PersonalOFragment personalFragment = PersonalOFragment.getInstance();
			if(!ApiUtil.isFragmentUnusable(personalFragment)){
				personalFragment.refreshTexts();
			}
			
			IndividualSettingActivity individualSettingActivity = IndividualSettingActivity
					.getInstance();
			if (!ApiUtil.isActivityDestroyed(individualSettingActivity)) {
				individualSettingActivity.refreshLabels();
			}
		}
	}
}
