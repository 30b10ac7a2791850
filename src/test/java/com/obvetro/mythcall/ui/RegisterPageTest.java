/*
 * Walks the registration flow end to end against the test server. RegisterPage is opened in
 * register mode with country code 86. The test enters the number, ticks the agreement and confirms
 * the formatted number in a dialog. IdentifyNumPage is then started for a result: a wrong code
 * must be refused, and the code the server issued must be accepted. ActivitySetPSW follows and
 * must store the number and password. Results are fed back by hand up the chain, and a final login
 * with the new credentials must succeed.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityLoginTest.dialogText;
import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class RegisterPageTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/**
	 * Each step of this flow starts the next screen for a result. This waits for that start, since
	 * it happens after the click returns, then takes the intent off the queue.
	 */
	private static Intent next(Activity a) throws InterruptedException {
		ShadowActivity shadow = shadowOf(a);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		return shadow.getNextStartedActivityForResult().intent;
	}

	@Test
	public void registerWithSmsCodeThenLogIn() throws Exception {
		String tel = "13800073001";
		// isRegister selects the registration path, and country carries the code used in the
		// formatted number.
		Intent start = new Intent().putExtra("isRegister", true).putExtra("country", "86");
		RegisterPage register = Robolectric.buildActivity(RegisterPage.class, start).setup().get();
		((EditText) register.findViewById(R.id.et_write_phone)).setText(tel);
		register.findViewById(R.id.iv_agree).performClick();
		register.findViewById(R.id.btn_next).performClick();
		String confirmTitle = register.getString(R.string.verify_phone_number);
		// Keeps polling while there is no dialog, the latest one is not showing, or it lacks the
		// verify-phone title, so the check only passes on the confirmation dialog.
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView title = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.tv_title);
			return title != null && confirmTitle.contentEquals(title.getText());
		});
		// The 11-digit number is shown after +86 split 3-4-4, as 138-0007-3001.
		assertEquals("Smssdk make sure mobile detail: +86 138-0007-3001", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

		Intent identifyIntent = next(register);
		assertEquals(IdentifyNumPage.class.getName(), identifyIntent.getComponent().getClassName());
		// The code the server issued for this number, read straight from the test server.
		String code = server.smsCode(tel);
		IdentifyNumPage identify = Robolectric.buildActivity(IdentifyNumPage.class, identifyIntent).setup().get();
		assertTrue(((TextView) identify.findViewById(R.id.tv_unreceive_identify)).getText().toString().matches("Smssdk receive msg: \\d+"));
		EditText codeEdit = (EditText) identify.findViewById(R.id.et_put_identify);
		// This picks a code certain to differ from the real one: 111111 if the real code is
		// 000000, otherwise 000000.
		codeEdit.setText(code.equals("000000") ? "111111" : "000000");
		identify.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> !dialogText().isEmpty());
		assertEquals("wrong verify code", dialogText());
		// The error dialog is closed before the correct code is submitted.
		ShadowDialog.getLatestDialog().dismiss();
		codeEdit.setText(code);
		identify.findViewById(R.id.btn_submit).performClick();

		Intent setPswIntent = next(identify);
		assertEquals(ActivitySetPSW.class.getName(), setPswIntent.getComponent().getClassName());
		ActivitySetPSW setPsw = Robolectric.buildActivity(ActivitySetPSW.class, setPswIntent).setup().get();
		((EditText) setPsw.findViewById(R.id.et_enter_psw)).setText("abc123");
		setPsw.findViewById(R.id.btn_submit).performClick();
		waitFor(setPsw::isFinishing);
		// Saving the password finishes the screen with RESULT_OK and stores both number and
		// password in preferences.
		assertEquals(Activity.RESULT_OK, shadowOf(setPsw).getResultCode());
		assertEquals(tel, AppPreferences.getInstance().getPhoneNumber());
		assertEquals("abc123", AppPreferences.getInstance().getPassword());

		// Separately built activities do not pass results to each other. The test delivers
		// RESULT_OK to each parent in turn, innermost first, and each must finish.
		shadowOf(identify).receiveResult(setPswIntent, Activity.RESULT_OK, null);
		assertTrue(identify.isFinishing());
		shadowOf(register).receiveResult(identifyIntent, Activity.RESULT_OK, null);
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// Logging in with the new credentials finishes the login screen only when the server
		// accepts them.
		ActivityLogin login = ActivityLoginTest.logIn(tel, "abc123");
		assertTrue(login.isFinishing());
	}
}
