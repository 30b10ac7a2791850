/*
 * Tests moving the balance of an old account into the logged-in one. Two accounts are registered,
 * and only the new number goes into preferences as the current user. The transfer helper fills the
 * old account's number and password, confirms, and waits for the result dialog. A wrong password
 * must yield the account-or-password error. The right one must yield the success text, lead to
 * HomeActivity once confirmed, and leave the server showing 60 minutes on the new number and 0 on
 * the old.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityLoginTest.dialogText;
import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClient;
import com.obvetro.mythcall.utils.MythApiClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class MoveAccountActivityTest {

	/**
	 * Fills the old account's number and password, presses transfer, and confirms the dialog that
	 * follows. It returns once some dialog shows non-empty text, because the server's answer
	 * arrives after the click.
	 */
	private static void transfer(MoveAccountActivity move, String oldTel, String password) throws InterruptedException {
		((EditText) move.findViewById(R.id.et_input_old_account)).setText(oldTel);
		((EditText) move.findViewById(R.id.et_input_old_psw)).setText(password);
		move.findViewById(R.id.btn_zhuanyi).performClick();
		// Pressing transfer only opens a confirmation dialog, and the request goes out when its OK
		// is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> !dialogText().isEmpty());
	}

	@Test
	public void balanceMovesFromOldAccountOnlyWithItsPassword() throws Exception {
		Server server = TestServer.get();
		MythApiClient client = ApiClient.getInstance();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		String oldTel = "13800075001", newTel = "13800075002";
		MythApiClientTest.register(client, server, host, oldTel, "old123");
		MythApiClientTest.register(client, server, host, newTel, "new123");
		AppPreferences.getInstance().setPhoneNumber(newTel);
		AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", "86");

		MoveAccountActivity move = Robolectric.buildActivity(MoveAccountActivity.class).setup().get();
		transfer(move, oldTel, "wrong1");
		assertEquals(move.getString(R.string.account_or_psw_wrong), dialogText());
		// The error dialog is closed before retrying with the right password.
		ShadowDialog.getLatestDialog().dismiss();

		transfer(move, oldTel, "old123");
		assertEquals(move.getString(R.string.account_tranfer_success), dialogText());
		// OK on the success dialog is what starts the home screen and finishes this one.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(move).getNextStartedActivity().getComponent().getClassName());
		assertTrue(move.isFinishing());
		// Balances are read back from the server for both numbers. The new account shows 60
		// minutes and the old one 0.
		assertEquals("60", ApiClient.parseBalanceInfo(client.getBalance(newTel)).getBalanceMinutes());
		assertEquals("0", ApiClient.parseBalanceInfo(client.getBalance(oldTel)).getBalanceMinutes());
	}
}
