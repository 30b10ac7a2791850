/*
 * Drives the home screen's dialer tab against a phone book holding one contact, and checks how the
 * keypad, the call log list and incoming dial intents change the number field. Every test goes
 * through openDialer. It builds HomeActivity, lets the layout settle and runs each queued
 * InitService start by hand. It then waits until the T9 contact index has finished loading, so
 * later searches can see the contact. The home controller is kept in a field so that a test can
 * send a new intent to the running activity.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.MyCallLogInfo;
import com.obvetro.mythcall.service.InitService;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeActivityTest;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityDialerTest {

	private Application app;

	@Before
	public void setUp() {
		TestServer.get();
		app = RuntimeEnvironment.getApplication();
		// The phone book is installed before any activity starts, so the T9 index that openDialer
		// waits for holds this contact.
		ActivityPhoneBookTest.Phonebook.install().add("张三丰", "139-0000-0601");
		// Sets the first-launch flag under the literal key the app reads, before the home is
		// built.
		AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", true);
	}

	/**
	 * Set by openDialer; newIntent on it reaches the same HomeActivity that is still running.
	 */
	private ActivityController<HomeActivity> home;

	/** Starts the home with the intent and runs the contact loading the dialer asks for. */
	private ActivityDialer openDialer(Intent intent) {
		home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen laid out, as before a user's tap
		Intent started;
		// Drains every recorded service start, not only the first, since Robolectric records
		// started services without running them; only InitService is then built and run.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(InitService.class.getName())) {
				// Runs InitService by hand with no flags and start id 1.
				Robolectric.buildService(InitService.class, started).create().startCommand(0, 1);
			}
		}
		// Both flags are checked, so the wait ends only after a load has completed and none is
		// still in progress.
		waitFor(() -> ContactsHelper.getInstance().isT9ContactsLoaded() && !ContactsHelper.getInstance().isT9ContactsLoading());
		// The dialer comes from its static instance, which is the one this home created.
		return ActivityDialer.getInstance();
	}

	/**
	 * Reads a TextView inside a list row; the cast fails if the id names some other kind of view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void keypadDigitsFillTheNumberAndSearchContactsByT9() {
		// A call made one minute ago, inserted before the screen opens so the call log list has
		// exactly one data row.
		MyCallLogInfo call = new MyCallLogInfo(app);
		call.setNumber("13800000602");
		call.setType(CallLog.Calls.OUTGOING_TYPE);
		call.setDate(System.currentTimeMillis() - 60000);
		call.insertCallLog(true);
		ActivityDialer dialer = openDialer(new Intent());
		View screen = dialer.getView();
		ListView recent = screen.findViewById(R.id.dialoldcalllist);
		ListView found = screen.findViewById(R.id.dial_contactlist);
		// Empty input: the call log.
		int headers = recent.getHeaderViewsCount();
		// The count must reach the header rows plus the one call, for example 2 when there is one
		// header.
		waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getCount() == headers + 1);
		assertEquals(View.VISIBLE, recent.getVisibility());
		// Position headers is the first row after the header views, that is, the call.
		View row = recent.getAdapter().getView(headers, null, recent);
		// the name line shows the number, looked up and formatted off the main thread
		waitFor(() -> !text(row, R.id.call_log_name).isEmpty());
		// Non-digits are stripped because the number is shown formatted.
		assertEquals("13800000602", text(row, R.id.call_log_name).replaceAll("[^0-9]", ""));

		// z-s-f, the initials of 张三丰 on the keypad.
		View keypad = screen.findViewById(R.id.Dialer);
		for (int key : new int[] { 8, 6, 2 }) { // the keys 9, 7, 3
			keypad.findViewWithTag(key).performClick();
		}
		// The field keeps the digits in tap order; each keypad tag is one less than the digit it
		// types.
		assertEquals("973", dialer.getAddressText().getText().toString());
		// A count of 1 means the T9 match on the initials found only that contact.
		waitFor(() -> found.getVisibility() == View.VISIBLE && found.getAdapter() != null
				&& found.getAdapter().getCount() == 1);
		// The search results and the call log take turns being visible.
		assertEquals(View.GONE, recent.getVisibility());
		View hit = found.getAdapter().getView(0, null, found);
		assertEquals("张三丰", text(hit, R.id.mtv_name));

		// Long-pressing delete clears the number: the call log comes back.
		keypad.findViewWithTag(12).performLongClick();
		// A long click clears every digit at once, not just the last one.
		assertEquals("", dialer.getAddressText().getText().toString());
		waitFor(() -> recent.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, found.getVisibility());
	}

	@Test
	public void sipIntentBeforeContactsLoadedPutsTheNumberInTheDialer() {
		ActivityDialer dialer = openDialer(new Intent(Intent.ACTION_DIAL, Uri.parse("sip:02079460001")));
		// Only the digits after the sip: scheme reach the field; waitFor covers the number being
		// filled in by posted work.
		waitFor(() -> dialer.getAddressText().getText().toString().equals("02079460001"));
	}

	@Test
	public void telIntentPutsTheNumberInTheDialer() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"));
		// Confirms the manifest routes a tel: VIEW intent to HomeActivity, so building the home
		// with it matches what the system would start.
		assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ActivityDialer dialer = openDialer(view);
		waitFor(() -> dialer.getAddressText().getText().toString().equals("10086"));

		// A sip: dial intent reaching the running home.
		home.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("sip:02079460000")));
		// Runs the work posted for the new intent before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("02079460000", dialer.getAddressText().getText().toString());

		// A home started again (contacts already loaded) gets the number in its shown dialer.
		HomeActivity.closeInstance();
		ActivityDialer again = openDialer(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:95555")));
		// The dialer the new home shows must be the same instance that openDialer returned.
		assertEquals(again, HomeActivityTest.shown(HomeActivity.getInstance()));
		assertEquals("95555", again.getAddressText().getText().toString());
	}

	@Test
	public void tappingTheSearchBoxRowAboveTheCallLogDialsNothing() {
		ActivityDialer dialer = openDialer(new Intent());
		ListView recent = dialer.getView().findViewById(R.id.dialoldcalllist);
		waitFor(() -> recent.getAdapter() != null);
		// a tap beside the search box lands on the list's first row, the header
		recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, recent.getItemIdAtPosition(0));
		shadowOf(Looper.getMainLooper()).idle();
		// no call is placed: the keypad stays open
		assertEquals(View.VISIBLE, dialer.getView().findViewById(R.id.Dialer).getVisibility());
	}
}
