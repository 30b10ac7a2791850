/*
 * Covers three exits from the settings screen against the test server. Logout clears the stored
 * login and returns to EntryActivity. Unregister needs a non-empty reason before it sends
 * anything, and then removes the account. Help loads a page from the server's help path. Each
 * dialog step goes through click, which idles the main looper so what the click set off is visible
 * to the next assertion.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * Shared test server, used for login and as the base of the help URL.
	 */
	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/**
	 * Views are found through the dialog's window, and idling runs what the click posted before
	 * the caller checks the result.
	 */
	private static void click(Dialog dialog, int id) {
		dialog.getWindow().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logoutClearsLoginAndReturnsToEntry() throws Exception {
		ActivityWoTest.logIn(server, "13800010101", "pw10101");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.btn_exit).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btn_ok);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
		// After logout the phone number is empty and the first-launch flag reads false.
		assertEquals("", AppPreferences.getInstance().getPhoneNumber());
		assertFalse(AppPreferences.getInstance().getBooleanWithDefault("first_launch_suceeded_once_key"));
	}

	@Test
	public void unregisterDeletesTheAccountOnlyWithAReason() throws Exception {
		String tel = "13800010102";
		ActivityWoTest.logIn(server, tel, "pw10102");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.ll_unregister).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.btn_cancel); // the "ok" label sits on the cancel button
		Dialog input = ShadowDialog.getLatestDialog();
		click(input, R.id.tv_ok);                               // an empty reason sends nothing
		// No screen was started, so the empty reason was refused.
		assertNull(shadowOf(settings).getNextStartedActivity());
		((EditText) input.getWindow().findViewById(R.id.et_input)).setText("no longer needed");
		click(input, R.id.tv_ok);
		// The result arrives later, so the test polls with peek, which leaves the intent queued
		// for the get call that follows.
		ActivityPhoneBookTest.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		assertEquals(EntryActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ApiClient.getErrorHelper().getBalance(tel).contains("-10082")); // gone on the server
	}

	@Test
	public void helpOpensTheHelpPageOnTheServer() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.ll_help).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
		String url = shadowOf((WebView) help.findViewById(R.id.wv_help)).getLastLoadedUrl();
		// The URL is passed as the failure message, so a wrong address shows up in the report.
		assertTrue(url, url.startsWith(server.baseUrl() + "/help/"));
	}
}
