/*
 * Opens ActivityContactDetail for a contact added through ActivityPhoneBookTest.Phonebook. The
 * first test checks the number list, the type and duration texts of the call history, and the
 * history list's height. The second logs in and checks the call-back button under a number: it
 * refuses the own number, and for another number it goes through the reminder and the waiting
 * screen until the server records a call back. The lists fill asynchronously, so texts and waitFor
 * poll until the rows have content.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.UiStyleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ActivityContactDetailTest {

	/**
	 * Installed anew in setUp, so each test adds contacts to its own phonebook.
	 */
	private ActivityPhoneBookTest.Phonebook phonebook;
	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
		phonebook = ActivityPhoneBookTest.Phonebook.install();
	}

	/** The rows' texts of the given view, once each row has one (some fill in asynchronously). */
	private static String texts(ListView list, int id) {
		// Each row is built once from the adapter and the same TextViews are then polled, since
		// their text may be set later.
		final List<TextView> views = new ArrayList<TextView>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			if (t != null) {
				views.add(t);
			}
		}
		waitFor(() -> views.stream().allMatch(t -> t.getText().length() > 0));
		List<String> texts = new ArrayList<String>();
		for (TextView t : views) {
			texts.add(t.getText().toString());
		}
		// List.toString gives "[a, b]", which is the form the assertions compare against.
		return texts.toString();
	}

	/**
	 * The call is dated duration seconds ago. It returns the row id as a string, the form the
	 * EXTRA_CALLLOG_IDS list carries.
	 */
	private static String callLog(CallDatabase db, String number, int type, long duration, int freeType) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, System.currentTimeMillis() - duration * 1000);
		v.put(CallLog.Calls.DURATION, duration);
		v.put(CallDatabase.COLUMN_FREE_TYPE, freeType);
		return String.valueOf(db.insertCallLog(v));
	}

	@Test
	public void detailShowsNumbersAndCallHistoryWithTheContact() {
		// The first number is given twice and the landline with a dash, so the list must show each
		// number once and in plain digits after stripping.
		long id = phonebook.add("张三", "13900000003", "020-12345678", "13900000003");
		CallDatabase db = new CallDatabase(RuntimeEnvironment.getApplication());
		ArrayList<String> calls = new ArrayList<String>();
		// The outgoing call with freeType 0 is expected to show net_direct_call, and the incoming
		// ones with -1 to show dialin.
		calls.add(callLog(db, "13900000003", CallLog.Calls.OUTGOING_TYPE, 125, 0));
		calls.add(callLog(db, "13900000003", CallLog.Calls.INCOMING_TYPE, 3725, -1));
		calls.add(callLog(db, "13900000003", CallLog.Calls.INCOMING_TYPE, 5, -1));
		Intent intent = new Intent().putExtra(BroadcastKeys.EXTRA_CONTACT_ID, String.valueOf(id))
				.putExtra(BroadcastKeys.EXTRA_CONTACT_NUMBER, "13900000003")
				.putStringArrayListExtra(BroadcastKeys.EXTRA_CALLLOG_IDS, calls);
		ActivityContactDetail detail = Robolectric.buildActivity(ActivityContactDetail.class, intent).setup().get();

		final ListView numbers = (ListView) detail.findViewById(R.id.lv);
		assertEquals("张三", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		// The header row plus each number once.
		waitFor(() -> numbers.getAdapter().getCount() == 3);
		// Spaces and dashes are stripped before comparing, since the displayed numbers may be
		// formatted.
		assertEquals("[13900000003,02012345678]", texts(numbers, R.id.contact_number).replaceAll("[ -]", ""));

		final ListView history = (ListView) detail.findViewById(R.id.lv_calllogs);
		waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 3);
		assertEquals("[" + detail.getString(R.string.net_direct_call) + ", " + detail.getString(R.string.dialin) + ", "
				+ detail.getString(R.string.dialin) + "]", texts(history, R.id.tv_type));
		// Durations are in seconds: 125 shows as 2 minutes 5 seconds, and 3725 as 1 hour, 2
		// minutes and 5 seconds.
		assertEquals("[2分5秒, 1小时2分5秒, 5秒]", texts(history, R.id.tv_duration));
		// The history list is as tall as its three rows, not as the two numbers.
		assertEquals(3 * UiStyleUtils.dp2px(detail, 71) + UiStyleUtils.dp2px(detail, 75), history.getLayoutParams().height);
	}

	/** Taps the given button of the strip under the number in the given row. */
	private static Window tapStrip(ListView numbers, int row, int button) {
		// A fresh row view is built from the adapter for the tap, and idling the main looper lets
		// the resulting dialog appear before it is read.
		numbers.getAdapter().getView(row, null, numbers).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog().getWindow();
	}

	private static String message(Window dialog) {
		return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
	}

	@Test
	public void netCallBackUnderANumberStartsTheCallBack() throws Exception {
		// The logged-in number is also one of the contact's numbers, which is why one row is
		// refused as calling oneself.
		ActivityWaitingTest.logIn(server, "13800070401");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		long id = phonebook.add("张三", "13900000401", "13800070401");
		ActivityContactDetail detail = Robolectric.buildActivity(ActivityContactDetail.class,
				new Intent().putExtra(BroadcastKeys.EXTRA_CONTACT_ID, String.valueOf(id))).setup().get();
		final ListView numbers = (ListView) detail.findViewById(R.id.lv);
		// The header plus two numbers: row 1 is the other number and row 2 the own number.
		waitFor(() -> numbers.getAdapter().getCount() == 3);

		// The own number is refused as the popup refuses it.
		int before = server.callBacks.size();
		assertEquals(detail.getString(R.string.cannot_call_self), message(tapStrip(numbers, 2, R.id.ll_dial3)));
		// The other: the reminder, then the waiting screen, and the server calls back.
		Window reminder = tapStrip(numbers, 1, R.id.ll_dial3);
		assertEquals(detail.getString(R.string.warning_callback_hint), message(reminder));
		reminder.findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(ActivityWaiting.class, ActivityWaitingTest.nextStarted(ActivityWaiting.class)).setup();
		waitFor(() -> server.callBacks.size() == before + 1);
		assertEquals("13800070401>813900000401", server.callBacks.get(before));
	}
}
