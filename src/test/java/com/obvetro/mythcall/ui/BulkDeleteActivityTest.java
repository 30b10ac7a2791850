/*
 * Checks bulk deletion of call-log entries. Three calls logged through
 * SearchCalllogActivityTest.logCall are listed in BulkDeleteActivity, clicks toggle the selection
 * of rows, and the title counts the selected rows. Confirming the dialog removes the selected
 * calls, broadcasts a call-log change and finishes the screen.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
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
public class BulkDeleteActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	@Test
	public void selectedCallsAreDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// The calls are logged 90, 60 and 30 seconds ago, so the ...0902 call is the middle row
		// whichever way the list sorts. Deleting rows 0 and 2 leaves only that call.
		SearchCalllogActivityTest.logCall("13912340901", now - 90000);
		SearchCalllogActivityTest.logCall("13912340902", now - 60000);
		SearchCalllogActivityTest.logCall("13912340903", now - 30000);
		BulkDeleteActivity screen = Robolectric.buildActivity(BulkDeleteActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_calllog);
		ActivityPhoneBookTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).populateItems();

		// nothing selected: delete does nothing
		screen.findViewById(R.id.tv_delete).performClick();
		// With nothing selected, the test passes only if no dialog is showing.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		// The second click deselects row 1, so rows 0 and 2 stay selected and the title shows 2.
		list.getChildAt(1).performClick(); // unselected again
		list.getChildAt(2).performClick();
		assertEquals(screen.getString(R.string.selected_calllog_count, 2),
				((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		screen.findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

		List<java.util.Map<String, String>> left = CallLogHelper.queryCallLogs(app);
		assertEquals(1, left.size());
		assertEquals("13912340902", left.get(0).get("number"));
		// The last broadcast sent must carry the call-log-changed action.
		assertEquals("com.obvetro.mythcall.ui.ActivityDialer.CALL_LOG_CHANGED",
				shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		assertTrue(screen.isFinishing());
	}
}
