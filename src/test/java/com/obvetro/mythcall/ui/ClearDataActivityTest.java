/*
 * Checks that the clear-call-logs entry empties CallDatabase only when its dialog is confirmed.
 * Cancel keeps the inserted row, and OK removes it once the main looper has run the pending work.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.db.CallDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClearDataActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	@Test
	public void clearCallLogsEmptiesTheCallLogStore() {
		ClearDataActivity screen = Robolectric.buildActivity(ClearDataActivity.class).setup().get();
		CallDatabase db = new CallDatabase(screen);
		ContentValues row = new ContentValues();
		row.put("number", "02088886666");
		row.put("date", System.currentTimeMillis());
		db.insertCallLog(row);
		assertEquals(1, db.getCallLogs().size());

		screen.findViewById(R.id.ll_clear_calllogs).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_cancel).performClick(); // cancel keeps them
		assertEquals(1, db.getCallLogs().size());
		screen.findViewById(R.id.ll_clear_calllogs).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_ok).performClick();
		// Idling lets the work posted by the OK click run before the count is taken.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getCallLogs().size());
	}
}
