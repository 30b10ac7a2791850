/*
 * Spreads a theme change. onReceive reads the current base color once and passes it to each open
 * screen through that screen's own apply or update method. Screens are found through their static
 * getInstance, and each one is skipped unless its ApiUtil check passes.
 */
package com.obvetro.mythcall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.ActivityPhoneBook;
import com.obvetro.mythcall.ui.ActivityWo;
import com.obvetro.mythcall.ui.FindActivity;
import com.obvetro.mythcall.ui.IndividualSettingActivity;
import com.obvetro.mythcall.ui.PersonalOFragment;
import com.obvetro.mythcall.ui.SettingActivity;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class SkinChangeReceiver extends BroadcastReceiver {

	public static final String ACTION_SKIN_CHANGED = "com.obvetro.mythcall.SKINCHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Read once and shared, so every screen in this pass receives the same value.
		int color = UiStyleUtils.getCurrentBaseColor(context);

		ActivityDialer dialerActivity = ActivityDialer.getInstance();

		// Fragments go through isFragmentUnusable, while activities such as HomeActivity go
		// through isActivityDestroyed; a new screen must use the check that matches its kind.
		if (!ApiUtil.isFragmentUnusable(dialerActivity)) {
			dialerActivity.applyTheme(color);
		}

		// The home screen only recolors its tabs here.
		HomeActivity homeActivity = HomeActivity.getInstance();
		if (!ApiUtil.isActivityDestroyed(homeActivity)) {
			homeActivity.updateTabTheme(color);
		}

		ActivityPhoneBook activityPhoneBook = ActivityPhoneBook.getInstance();
		if (!ApiUtil.isFragmentUnusable(activityPhoneBook)) {
			activityPhoneBook.applyThemeColor(color);
		}

		ActivityWo activityWo = ActivityWo.getInstance();
		if (!ApiUtil.isFragmentUnusable(activityWo)) {
			activityWo.updateColors(color);
		}
		
		PersonalOFragment personalFragment = PersonalOFragment.getInstance();
		if(!ApiUtil.isFragmentUnusable(personalFragment)){
			personalFragment.applyTheme(color);
		}

		FindActivity findActivity = FindActivity.getInstance();
		if (!ApiUtil.isFragmentUnusable(findActivity)) {
			findActivity.applyBarColor(color);
		}

		SettingActivity settingActivity = SettingActivity.getInstance();
		if (!ApiUtil.isActivityDestroyed(settingActivity)) {
			settingActivity.applyThemeColor(color);
		}

		IndividualSettingActivity individualSettingActivity = IndividualSettingActivity
				.getInstance();
		if (!ApiUtil.isActivityDestroyed(individualSettingActivity)) {
			individualSettingActivity.applyThemeColor(color);
		}
	}

}
