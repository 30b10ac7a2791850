/*
 * Robolectric test of the password-change screen against the test server. It registers an account
 * with a known password and puts that number, password and country code into preferences. It then
 * submits the change form twice. A wrong original password must show the wrong-origin error and
 * leave the screen open. The right one must close the screen and store the new password locally.
 * Afterwards the server must accept the new password and refuse the old one.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityLoginTest.dialogText;
import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.EditText;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClient;
import com.obvetro.mythcall.utils.MythApiClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ModifyPSWActivityTest {

	@Test
	public void changedPasswordLogsInAndOldOneIsRefused() throws Exception {
		String tel = "13800074001";
		Server server = TestServer.get();
		MythApiClient client = ApiClient.getInstance();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The account must exist on the server with "abc123" so the original-password check has
		// something real to compare against.
		MythApiClientTest.register(client, server, host, tel, "abc123");
		// These preferences are written before the screen is built at the next step, so it starts
		// with this number, password and country code already stored.
		AppPreferences.getInstance().setPhoneNumber(tel);
		AppPreferences.getInstance().setPassword("abc123");
		AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", "86");

		ModifyPSWActivity modify = Robolectric.buildActivity(ModifyPSWActivity.class).setup().get();
		EditText origin = (EditText) modify.findViewById(R.id.et_enter_origin_psw);
		EditText fresh = (EditText) modify.findViewById(R.id.et_enter_new_psw);
		origin.setText("nope12");
		fresh.setText("xyz789");
		modify.findViewById(R.id.btn_submit).performClick();
		// A wrong original password ends at the error dialog with the screen still open.
		assertEquals(modify.getString(R.string.modify_psw_failure_for_wrong_origin_psw), dialogText());
		assertFalse(modify.isFinishing());

		origin.setText("abc123");
		fresh.setText("xyz789");
		modify.findViewById(R.id.btn_submit).performClick();
		// The successful change completes after the click returns, so the test polls until the
		// screen finishes instead of checking at once.
		waitFor(modify::isFinishing);
		assertEquals("xyz789", AppPreferences.getInstance().getPassword());
		// startPayment serves here as a credential check against the server: with the new password
		// it must return without throwing.
		client.startPayment(host, tel, "xyz789");
		try {
			client.startPayment(host, tel, "abc123");
			fail("old password still accepted");
		} catch (AppException e) {
			// The refusal surfaces as an AppException whose message carries the server's "account
			// or psw wrong" text.
			assertTrue(e.getMessage().contains("account or psw wrong"));
		}
	}
}
