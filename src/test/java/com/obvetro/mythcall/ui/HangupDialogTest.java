/*
 * Tests the summary shown after a call ends. The test clears the static fields that hold open
 * contact and search screens, logs a user in, and binds a SipService built by Robolectric to every
 * bindService on it. A dial from the home screen opens the in-call screen, and the service places
 * the call and opens the call UI. Simulated time lets the call ring, be answered and run for 30 s,
 * and hang-up then finishes the screen. The dialer's summary must show 1 minute, 0.2 saved and an
 * ad whose click opens its page.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.csipsimple.service.SipService;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class HangupDialogTest {

	@Test
	public void shortCallEndsInSummaryWithHouseAdOpeningItsPage() throws Exception {
		Server server = TestServer.get();
		// Screens that earlier tests in this JVM left open would host the summary (loadHangupAd picks them first).
		for (Class<?> screen : new Class<?>[] { ActivityContactDetail.class, SearchContactActivity.class, SearchCalllogActivity.class }) {
			// Every static field whose type is the class itself is set to null through reflection.
			for (Field f : screen.getDeclaredFields()) {
				if (f.getType() == screen && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		ActivityWaitingTest.logIn(server, "13800070701");
		AppPreferences.getInstance().setBooleanObject(AppPreferences.SHOULD_RELOAD_SYSTEM, true); // as registration sets it
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		SipService sip = Robolectric.buildService(SipService.class).create().get();
		// Binding to SipService returns this instance's binder, so the screens drive the same
		// service the test starts below.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), sip.onBind(null));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// the dialer fetches the system parameters: hang-up ads from the house ("news:100")
		ActivityPhoneBookTest.waitFor(() -> !FileStore.loadSysParams(app).isEmpty());

		// a free call, answered, hung up after 30 s
		ActivityDialer.dialWithPermission("13912340701", home);
		// Runs the dial's posted work, so the in-call intent and the service start intent are
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<InCallActivity> call = Robolectric.buildActivity(InCallActivity.class,
				ActivityWaitingTest.nextStarted(InCallActivity.class)).setup();
		// The service is started with the intent the dial recorded, using start id 1.
		sip.onStartCommand(ActivityWaitingTest.nextService(SipService.class), 0, 1);
		Intent ui = null;
		// Up to 100 rounds of idle plus a 20 ms sleep wait for an intent with ACTION_SIP_CALL_UI.
		// Any other started intent is dropped, and if none arrives, ui stays null.
		for (int i = 0; i < 100 && ui == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			ui = next != null && SipService.ACTION_SIP_CALL_UI.equals(next.getAction()) ? next : null;
			Thread.sleep(20);
		}
		// The call UI intent is delivered to the running in-call screen as a new intent.
		call.newIntent(ui);
		// The ring and answer delays pass in simulated time, so the call is answered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SipService.RING_DELAY_MS + SipService.ANSWER_DELAY_MS));
		// The duration chronometer only ticks once it is told its window is visible, which
		// Robolectric does not report by itself.
		call.get().findViewById(R.id.chro_callDur).dispatchWindowVisibilityChanged(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		call.get().findViewById(R.id.rl_endcall).performClick();
		ActivityPhoneBookTest.waitFor(call.get()::isFinishing);
		// Drives the finished screen through the rest of its lifecycle before the dialer's dialog
		// is looked for.
		call.pause().stop().destroy();

		// the in-call screen's broadcast reaches the dialer: the summary, with the house ad it fetched
		Dialog[] summary = new Dialog[1];
		// Several dialogs may have been shown. The last one that is showing with a visible ad
		// title is kept, and a one-element array lets the lambda assign it.
		ActivityPhoneBookTest.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView title = d.findViewById(R.id.tv_adTitle);
				summary[0] = d.isShowing() && title != null && title.getVisibility() == View.VISIBLE ? d : summary[0];
			}
			return summary[0] != null;
		});
		assertEquals("1", ((TextView) summary[0].findViewById(R.id.tv_totalValue)).getText().toString()); // 0:30 -> 1 minute
		// 0.2 is saved for the 1 billed minute; InCallActivityTest expects 0.6 for 3 minutes,
		// which is 0.2 a minute.
		assertEquals("0.2", ((TextView) summary[0].findViewById(R.id.tv_saveValue)).getText().toString());
		String adTitle = ((TextView) summary[0].findViewById(R.id.tv_adTitle)).getText().toString();

		// tapping the ad opens its page and closes the summary
		summary[0].findViewById(R.id.ll_parent).performClick();
		Intent page = ActivityWaitingTest.nextStarted(ThirdPartyActivity.class);
		assertEquals(adTitle, page.getStringExtra("title"));
		// The page URL must start with the server's base URL followed by /app/news.
		assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(server.baseUrl() + "/app/news"));
		assertFalse(summary[0].isShowing());
	}
}
