/*
 * Drives the "me" tab of HomeActivity against the test server. An account is registered on the
 * server and its login stored in AppPreferences, then the home opens on the third bottom tab and
 * starts the earn screen, which is used to sign in. The minutes label must read 30, then 35, stay
 * at 35 when a second sign-in the same day is refused, and read 40 once the server moves a day
 * ahead. logIn and openMeTab are package-level so that CropActivityTest can reuse them.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ActivityWoTest {

	/**
	 * Set in setUp; the same object gives the SMS code for a number and moves the day forward.
	 */
	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Registers tel on the server stand-in and stores the login the way ActivityLogin does. */
	static void logIn(Server server, String tel, String password) throws Exception {
		// The three calls run in this order. The second passes the SMS code the server holds for
		// tel after the first call, and the third creates the account with the password.
		MythApiClient client = ApiClient.getErrorHelper();
		client.queryContacts(tel);                  // Account_getVerifyCodeViaSMS
		client.loadLocal(tel, server.smsCode(tel)); // Account_verifySMSCode
		client.startRecharge(Robolectric.buildActivity(Activity.class).get(), tel, password); // Account_createAccount
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setPhoneNumber(tel);
		prefs.setPassword(password);
		prefs.setBooleanObject("first_launch_suceeded_once_key", true);
	}


	/** The home with the "me" tab selected. */
	static HomeActivity openMeTab() {
		// setup() runs the create, start and resume lifecycle, so the bottom bar is laid out
		// before its children are clicked.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewGroup tabs = home.findViewById(R.id.ll_bottom);
		// Child index 2 of the bottom bar is the "me" tab. Idling the main looper lets the tab
		// switch and any posted work finish before the caller reads views.
		tabs.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** Taps the sign-in entry and answers its dialogs: agree to the notice, then the plain sign-in. */
	private static void signIn(Activity earn) {
		// The click can show up to two dialogs, and they are told apart only by their message
		// text.
		earn.findViewById(R.id.ll_showSignState).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each step pairs a message string with the button to press: OK accepts the notice and
		// cancel answers the sign hint, which is the plain sign-in.
		for (int[] step : new int[][] {{R.string.warning_msg_before_watch_video, R.id.btn_ok},
				{R.string.warning_msg_sign_hint, R.id.btn_cancel}}) {
			// The list is copied because a click can show or dismiss dialogs while it is being
			// walked. Dialogs that were dismissed earlier can still be listed, hence the isShowing
			// check.
			for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
				TextView msg = d.getWindow().findViewById(R.id.tv_message);
				if (d.isShowing() && msg != null && msg.getText().toString().equals(earn.getString(step[0]))) {
					d.getWindow().findViewById(step[1]).performClick();
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
		}
	}

	@Test
	public void meTabShowsServerBalanceAndDailySignInAddsMinutesOnce() throws Exception {
		String tel = "13800010002";
		logIn(server, tel, "pw1002");
		HomeActivity home = openMeTab();
		TextView minutes = home.findViewById(R.id.tv_showMinutes);
		// The label fills in only after the server answers, so the test waits before asserting.
		ActivityPhoneBookTest.waitFor(() -> "30".contentEquals(minutes.getText()));
		assertEquals("30", minutes.getText().toString());           // REGISTER_FREE_MIN of the stand-in
		View signEntry = home.findViewById(R.id.layout_invite);
		// The click is repeated inside the condition until an activity start has been recorded.
		ActivityPhoneBookTest.waitFor(() -> {
			signEntry.performClick();
			return shadowOf(home).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(EarnCallFareActivity.class.getName(), next.getComponent().getClassName());
		// The earn screen is built from the recorded intent, and its sign-in updates the minutes
		// label on the home screen.
		Activity earn = Robolectric.buildActivity(EarnCallFareActivity.class, next).setup().get();

		signIn(earn);
		ActivityPhoneBookTest.waitFor(() -> "35".contentEquals(minutes.getText()));
		assertEquals("35", minutes.getText().toString());          // 30 + SIGN_GET_MIN_NORMAL

		// A refused sign-in leaves the label unchanged, so a new toast is the sign that the
		// request ended. The balance is then also checked on the server.
		int toasts = ShadowToast.shownToastCount();
		signIn(earn);                                               // same day: refused
		ActivityPhoneBookTest.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("35", minutes.getText().toString());
		assertEquals("35", ApiClient.parseBalanceInfo(ApiClient.getErrorHelper().getBalance(tel)).getBalanceMinutes());

		// One day later the sign-in is allowed again, so 35 + 5 gives 40.
		server.advanceDays(1);
		signIn(earn);
		ActivityPhoneBookTest.waitFor(() -> "40".contentEquals(minutes.getText()));
		assertEquals("40", minutes.getText().toString());
	}
}
