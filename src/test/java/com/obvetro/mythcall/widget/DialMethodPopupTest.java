/*
 * Checks what the dialer's dial key does for a logged-in user who has CALL_PHONE granted. By
 * default it opens a popup whose ViewPager offers free, SIP and callback calls, along with a
 * per-minute rate fetched from the server. The popup's system-call button starts ACTION_CALL with
 * the number's digits and closes the popup. With pref_choose_system_or_free set to "4", the dial
 * key starts the system call directly.
 */
package com.obvetro.mythcall.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.mythcall.ui.ActivityPhoneBookTest;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.ActivityWaitingTest;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class DialMethodPopupTest {

	private Server server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestServer.get();
		app = RuntimeEnvironment.getApplication();
		// Logs in through the ActivityWaitingTest helper with a number reserved for this test.
		ActivityWaitingTest.logIn(server, "13800070301");
		// Granting CALL_PHONE up front lets the app start ACTION_CALL when a system call is
		// chosen.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
	}

	/** Types the number into the dialer and taps its dial key. */
	private static void dial(HomeActivity home, String number) {
		((TextView) home.findViewById(R.id.addressText)).setText(number);
		home.findViewById(R.id.rl_bohao).performClick();
		// Idling the main looper runs the work the dial key posted, such as showing the popup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialerOffersCallWaysWithRateAndSystemCallDials() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		dial(home, "0044 20 7946 0000");
		// The shadow application records each popup shown, and the latest one is the dial menu.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View menu = popup.getContentView();
		ViewPager pages = menu.findViewById(R.id.vp_freeCall);
		Set<String> ways = new HashSet<>();
		// The labels go into a set, so only which ways are offered is compared, not their page
		// order.
		for (int i = 0; i < pages.getChildCount(); i++) {
			ways.add(((TextView) pages.getChildAt(i).findViewById(R.id.btn_freeCall)).getText().toString());
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList(home.getString(R.string.free_call),
				home.getString(R.string.call_setup_sipcall), home.getString(R.string.call_setup_callback))), ways);
		// the international rate comes from the server (0.1 a minute for 0044)
		TextView cost = menu.findViewById(R.id.tv_cost);
		// The rate arrives from the server after the popup opens, so the cost text is polled until
		// it is filled.
		ActivityPhoneBookTest.waitFor(() -> cost.getText().length() > 0);
		assertEquals(home.getString(R.string.bill_rate_min, "1"), cost.getText().toString());

		// the system call: ACTION_CALL with the number
		menu.findViewById(R.id.btn_sysCall).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The spaces are dropped: "0044 20 7946 0000" becomes tel:00442079460000.
		assertEquals("tel:00442079460000", call.getDataString());
		assertFalse(popup.isShowing());

		// "system call" chosen in the settings: the dial key calls at once, without the menu
		AppPreferences.getInstance().setString("pref_choose_system_or_free", "4");
		// A different number marks the next started intent as belonging to this dial.
		dial(home, "13912340301");
		call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13912340301", call.getDataString());
		assertFalse(popup.isShowing());
	}
}
