/*
 * Tests the login screen against the test server. logIn opens the screen with phone number and
 * country code extras and types the password. It then ticks the agreement, submits and waits until
 * the screen finishes or a dialog shows text. dialogText reads the message of the latest dialog,
 * or gives an empty string when none is showing. The test registers an account first, then tries a
 * wrong password and afterwards the right one.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClientTest;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	private Server server;

	@Before
	public void setUp() {
		// The server handle is kept for registering the account.
		server = TestServer.get();
	}


	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView tv = d == null ? null : (TextView) d.findViewById(R.id.tv_message);
		// Gives "" when there is no dialog, no message view, or the dialog has been dismissed, so
		// waitFor can test for isEmpty.
		return tv == null || !d.isShowing() ? "" : tv.getText().toString();
	}

	/** Logs in on the login screen; returns it after the server answered. */
	static ActivityLogin logIn(String tel, String password) throws InterruptedException {
		Intent intent = new Intent().putExtra("telnum", tel).putExtra("countryCode", "86");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
		((EditText) login.findViewById(R.id.et_enter_psw)).setText(password);
		login.findViewById(R.id.iv_agree).performClick();
		login.findViewById(R.id.btn_submit).performClick();
		// Success finishes the screen and failure shows a dialog; the screen is returned in
		// whichever state it reached.
		waitFor(() -> login.isFinishing() || !dialogText().isEmpty());
		return login;
	}

	@Test
	public void wrongPasswordShowsServerReasonThenRightOneSavesCredentials() throws Exception {
		String tel = "13800072001";
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Registers the account through the API client with a bare host activity, so it exists
		// before the login screen opens.
		MythApiClientTest.register(ApiClient.getInstance(), server, host, tel, "abc123");
		// Cleared here so the end of the test can see that a successful login sets it.
		AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", false);

		ActivityLogin login = logIn(tel, "wrong1");
		assertFalse(login.isFinishing());
		// The server's reason is placed inside the app's login_fail string.
		assertEquals(login.getString(R.string.login_fail, "account or psw wrong"), dialogText());
		EditText password = (EditText) login.findViewById(R.id.et_enter_psw);
		// HideReturnsTransformationMethod is the method that shows the password as plain text.
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		// Dismissed so that dialogText reads "" during the next login.
		ShadowDialog.getLatestDialog().dismiss();

		// rl_clear2 empties the password field and rl_clear1 the username field.
		login.findViewById(R.id.rl_clear2).performClick();
		assertEquals("", password.getText().toString());
		login.findViewById(R.id.rl_clear1).performClick();
		assertEquals("", ((EditText) login.findViewById(R.id.et_enter_username)).getText().toString());

		// A new login screen, which gets the number again from its intent extra.
		login = logIn(tel, "abc123");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		AppPreferences prefs = AppPreferences.getInstance();
		assertEquals(tel, prefs.getPhoneNumber());
		assertEquals("abc123", prefs.getPassword());
		// The country code from the intent extra is stored as well.
		assertEquals("86", prefs.getStringWithDefault("KEY_STR_COUNTRY_CODE"));
		assertTrue(prefs.getBooleanWithDefault("first_launch_suceeded_once_key"));
	}
}
