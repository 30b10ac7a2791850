/*
 * Drives the call-log search screen end to end. Two outgoing calls are written into the app's log,
 * and a digit fragment narrows the list to one row. That row's tap, protect, shortcut and delete
 * actions are then tried in turn. The steps share one activity, one list and one captured row
 * view, so their order matters: delete runs last because it removes the row the earlier actions
 * click on.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.MyCallLogInfo;
import com.obvetro.mythcall.service.BlockService;
import com.obvetro.mythcall.utils.CallLogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchCalllogActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	/** A call-log row as the app writes it after a call (PhoneCallTask, InCallActivity). */
	static void logCall(String number, long when) {
		// Each call writes one outgoing row stamped with the given time. The test calls this
		// twice, 60 and 30 seconds in the past, so the two rows are distinct and ordered by time.
		MyCallLogInfo info = new MyCallLogInfo(RuntimeEnvironment.getApplication());
		info.setNumber(number);
		info.setType(CallLog.Calls.OUTGOING_TYPE);
		info.setDate(when);
		info.setFreeType(1);
		info.insertCallLog(true);
	}

	@Test
	public void searchFindsCallAndRowActionsWork() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Only this number contains the typed fragment: 1391234 0801 holds 4,0,8,0 in a row, while
		// 13800000802 has no 4, so the search must yield exactly one row.
		logCall("13912340801", System.currentTimeMillis() - 60000);
		logCall("13800000802", System.currentTimeMillis() - 30000);
		SearchCalllogActivity screen = Robolectric.buildActivity(SearchCalllogActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.edit_input_number)).setText("4080");
		ListView list = screen.findViewById(R.id.lv_searchContact);
		// The list fills in after the text changes, so the test polls until exactly one match is
		// present instead of reading the adapter right after setText.
		ActivityPhoneBookTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(1, list.getAdapter().getCount());
		// populateItems lays the list out so getChildAt(0) returns a real row view; without it the
		// list has no children to click.
		shadowOf(list).populateItems();
		// This row view is kept and reused by the protect, shortcut and delete steps below, all of
		// which act on the first number.
		View row = list.getChildAt(0);

		// a tap offers the ways to call the number
		shadowOf(list).performItemClick(0);
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
		shadowOf(app).getLatestPopupWindow().dismiss();

		// protect: block its calls; the number is stored and the block service started
		row.findViewById(R.id.tv_friend_protect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_telblock).performClick();
		// The telblock choice stores mode "2" for the number in the blacklist table of
		// CallDatabase.
		assertEquals("2", new CallDatabase(app).getBlacklistMode("13912340801"));
		// ActivityWaitingTest.nextService is handed BlockService, the service the protect choice
		// is expected to have started.
		ActivityWaitingTest.nextService(BlockService.class);

		// shortcut: a home-screen icon that calls the number
		row.findViewById(R.id.tv_friend_shortcut).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The shortcut is the newest broadcast, so the last intent in the list is taken rather
		// than the first.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		Intent call = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("tel:13912340801", call.getDataString());

		// delete, confirmed: the row leaves the list and the log
		row.findViewById(R.id.tv_friend_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		ActivityPhoneBookTest.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, list.getAdapter().getCount());
		// Only the second call remains, so the delete removed the matching call and left the other
		// one untouched.
		assertEquals("13800000802", CallLogHelper.queryCallLogs(app).get(0).get("number"));
		assertEquals(1, CallLogHelper.queryCallLogs(app).size());
		// Runs any main-looper tasks the dialogs left pending before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
