/*
 * Checks that the dial-way setting both persists and steers dialing. Each pick on
 * SetDialWayActivity must return RESULT_OK, store a preference code, and change which screen the
 * dialer starts for the same number. Home is built once and its pending start intents are drained
 * first, so each later getNextStartedActivity returns only what the dial call started. A reopened
 * settings screen then marks the last choice.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class SetDialWayActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Picks a row on the dial-way screen, then dials through the dialer: the started screen. */
	private static String chooseAndDial(HomeActivity home, int row) {
		// A new settings screen is built for each pick, so every choice starts from the stored
		// state.
		Activity way = Robolectric.buildActivity(SetDialWayActivity.class).setup().get();
		way.findViewById(row).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(way).getResultCode());
		// The same number is dialed each time, so only the chosen way differs between runs.
		ActivityDialer.dialWithPreferredApp("02088886666", home);
		// Idling runs the work posted by the dial before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void dialWayChoiceIsStoredAndUsedByTheDialer() throws Exception {
		ActivityWoTest.logIn(server, "13800010301", "pw10301");
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_SIP,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.ACCESS_FINE_LOCATION);
		AppPreferences.getInstance().setBooleanObject("KEY_BOL_REMIND_CALLBACK", false);
		// The loop that follows empties every start intent home queued during setup, leaving the
		// queue clear for chooseAndDial.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		while (shadowOf(home).getNextStartedActivity() != null) ;

		// Call-back is stored as "1" and dialing opens ActivityWaiting; direct dial is stored as
		// "0" and opens InCallActivity.
		assertEquals(ActivityWaiting.class.getName(), chooseAndDial(home, R.id.ll_net_dial_back));
		assertEquals("1", AppPreferences.getInstance().getStringWithDefault("pref_choose_dial_key"));
		assertEquals(InCallActivity.class.getName(), chooseAndDial(home, R.id.ll_net_direct_dial));
		assertEquals("0", AppPreferences.getInstance().getStringWithDefault("pref_choose_dial_key"));

		Activity reopened = Robolectric.buildActivity(SetDialWayActivity.class).setup().get();
		// Only the last pick, direct dial, shows its mark; the call-back mark is hidden.
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.iv_net_direct_dial).getVisibility());
		assertEquals(View.GONE, reopened.findViewById(R.id.iv_net_dial_back).getVisibility());
	}
}
