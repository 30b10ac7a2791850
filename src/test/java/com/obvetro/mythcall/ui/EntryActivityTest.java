/*
 * Drives the entry screen with Robolectric. Each of three clicks must start its own screen, and
 * the shadow activity records those starts in order. A result delivered to the login request must
 * finish the entry screen with that same result code.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	@Before
	public void setUp() {
		// Called only for its effect; the returned server is not used in this test.
		TestServer.get();
	}

	@Test
	public void opensLoginRegisterAndLanguageAndPassesLoginResultBack() {
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(entry);

		entry.findViewById(R.id.btn_login).performClick();
		// Login is started for a result, so it is read with getNextStartedActivityForResult. Its
		// intent is kept to answer that request at the end.
		ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());

		entry.findViewById(R.id.btn_register).performClick();
		Intent register = shadow.getNextStartedActivity();
		assertEquals(RegisterPage.class.getName(), register.getComponent().getClassName());
		assertTrue(register.getBooleanExtra("isRegister", false));

		entry.findViewById(R.id.tv_language).performClick();
		assertEquals(YuyanActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// Answering with the login intent matches the pending request, and RESULT_OK makes the
		// entry screen finish and pass RESULT_OK on as its own result.
		shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
		assertTrue(entry.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
	}
}
