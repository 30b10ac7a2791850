/*
 * Tests BaseActivity.LoginThread. relogin stores credentials and flags in AppPreferences, runs the
 * thread for a UserInfoActivity on the test thread and returns any activity it started. With
 * matching credentials nothing starts and the background flag becomes true. When the stored
 * password no longer matches, or the number is unknown, ActivityLogin starts with a warning and
 * the stored password is emptied.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClient;
import com.obvetro.mythcall.utils.MythApiClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	/** Runs the background re-login of a screen; returns the screen it opened, if any. */
	private static Intent relogin(String tel, String password) {
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setPhoneNumber(tel);
		prefs.setPassword(password);
		prefs.setString("KEY_STR_COUNTRY_CODE", "86");
		prefs.setBooleanObject("first_launch_suceeded_once_key", true);
		// Reset to false on each call, so the assertion afterwards sees a value the thread itself
		// set.
		prefs.setBooleanObject("has_logined_background", false);
		Activity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// run() is called instead of start(), so the thread's work is done before the next line
		// reads the started activity.
		new BaseActivity.LoginThread(screen).run();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void backgroundReloginKeepsOrDropsStoredCredentials() throws Exception {
		Server server = TestServer.get();
		MythApiClient client = ApiClient.getInstance();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		String tel = "13800077001";
		MythApiClientTest.register(client, server, host, tel, "abc123");
		AppPreferences prefs = AppPreferences.getInstance();

		assertNull(relogin(tel, "abc123"));
		assertTrue(prefs.getBoolean("has_logined_background"));

		// After this call the stored abc123 no longer matches, so the thread sends the user to log
		// in with the password-changed warning and clears the first-launch flag.
		client.saveLocal(tel, "xyz789");
		Intent login = relogin(tel, "abc123");
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		assertEquals(host.getString(R.string.your_psw_changed_pls_relogin), login.getStringExtra(ActivityLogin.WARNING_WORDS_KEY));
		assertEquals("", prefs.getPassword());
		assertFalse(prefs.getBooleanWithDefault("first_launch_suceeded_once_key"));

		// A number that was never registered gets a warning starting with "account invalid".
		login = relogin("13800077999", "abc123");
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getStringExtra(ActivityLogin.WARNING_WORDS_KEY).startsWith("account invalid"));
		assertEquals("", prefs.getPassword());
	}
}
