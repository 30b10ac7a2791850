package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.service.AutoAnswerIntentService;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CallLogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ActivityWaitingTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Registers tel on the server stand-in and stores the login (for tests outside this package). */
	public static void logIn(Server server, String tel) throws Exception {
		ActivityWoTest.logIn(server, tel, "pw" + tel.substring(7));
		AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", "86"); // as registration stores it
	}


	/** The next started activity of the given class, skipping others started on the way. */
	public static Intent nextStarted(Class<? extends Activity> cls) {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	/** The next started service of the given class, skipping others started on the way. */
	public static Intent nextService(Class<?> cls) {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	private static void phoneState(Activity a, String state) {
		a.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void callBackReachesServerWaitsAndAnswers() throws Exception {
		logIn(server, "13800070101");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppPreferences.getInstance().setBooleanObject("KEY_BOL_REMIND_CALLBACK", false);

		ActivityDialer.startCallback("139 1234 0101", home);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ActivityWaiting waiting = Robolectric.buildActivity(ActivityWaiting.class, nextStarted(ActivityWaiting.class))
				.setup().get();
		TextView state = waiting.findViewById(R.id.tv_state);
		ActivityPhoneBookTest.waitFor(() -> !server.callBacks.isEmpty() && state.getText().toString().equals(waiting.getString(R.string.call_success)));
		// "8": the callee is shown the caller's number (pref_choose_tc_key "1", the default)
		assertEquals("13800070101>813912340101", server.callBacks.get(server.callBacks.size() - 1));
		assertEquals(waiting.getString(R.string.call_success), state.getText().toString());
		// the call-back is written to the call log
		assertEquals("13912340101", CallLogHelper.queryCallLogs(waiting).get(0).get("number"));

		// the server rings the phone: the screen auto-answers, and closes once the call is up
		phoneState(waiting, TelephonyManager.EXTRA_STATE_RINGING);
		nextService(AutoAnswerIntentService.class);
		phoneState(waiting, TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(waiting.isFinishing());

		// a caller the server does not know gets the server's reason
		AppPreferences.getInstance().setPhoneNumber("13800070199");
		ActivityDialer.startCallback("13912340102", home);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ActivityWaiting failed = Robolectric.buildActivity(ActivityWaiting.class, nextStarted(ActivityWaiting.class))
				.setup().get();
		TextView failState = failed.findViewById(R.id.tv_state);
		ActivityPhoneBookTest.waitFor(() -> failState.getText().toString().startsWith("Call fail"));
		assertTrue(failState.getText().toString(), failState.getText().toString().contains("account invalid"));
	}
}
