/*
 * Tests the nine-slot quick-dial grid and its file-backed storage. openGrid builds a fresh screen
 * and lays out its rows. choose clicks an entry of the popup menu that a slot click opens. The
 * test fills slot 2 by hand through the input dialog and checks the name and number in the list
 * serialized to the cache file. It then opens a new grid, sees the slot restored from that file,
 * and clears it. Clearing leaves the stored slot with an empty number.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.QuickDialUnit;
import com.obvetro.mythcall.utils.FileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickDialActivityTest {

	@Before
	public void setUp() {
		// Called before each test only for its effect; the returned server is unused.
		TestServer.get();
	}

	/**
	 * Each call builds a new QuickDialActivity. It waits for the adapter, which is set after setup
	 * returns, then populates the rows so getChildAt works.
	 */
	private static GridView openGrid() throws Exception {
		QuickDialActivity screen = Robolectric.buildActivity(QuickDialActivity.class).setup().get();
		GridView grid = screen.findViewById(R.id.gv_quickDial);
		ActivityPhoneBookTest.waitFor(() -> grid.getAdapter() != null);
		shadowOf(grid).populateItems();
		return grid;
	}

	/**
	 * Finds the most recent popup window and scans the direct children of its menu container for a
	 * TextView whose text equals the option. Nested views are not searched, and only the first
	 * match is clicked. With no match it throws AssertionError.
	 */
	private static void choose(String option) {
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = menu.getContentView().findViewById(R.id.ll_menu);
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			if (item instanceof TextView && option.contentEquals(((TextView) item).getText())) {
				item.performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + option);
	}

	@Test
	public void slotIsSetByHandAndStored() throws Exception {
		GridView grid = openGrid();
		// Position 1 in the grid is digit 2, and the stored list uses the same zero-based
		// positions.
		assertEquals(9, grid.getAdapter().getCount()); // digits 1 to 9
		View slot2 = grid.getChildAt(1);
		assertEquals("2", ((TextView) slot2.findViewById(R.id.tv_digit)).getText().toString());
		// A visible add marker means the slot has no number yet.
		assertEquals(View.VISIBLE, slot2.findViewById(R.id.tv_add).getVisibility());

		slot2.performClick();
		choose(grid.getContext().getString(R.string.manual_input));
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.et_name)).setText("Li Lei");
		((EditText) input.findViewById(R.id.et_number)).setText("13912340401");
		input.findViewById(R.id.btn_ok).performClick();
		// Idling the main looper lets work posted by the OK click finish before the file is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The file holds a serialized List of QuickDialUnit, so the raw object needs an unchecked
		// cast.
		@SuppressWarnings("unchecked")
		List<QuickDialUnit> stored = (List<QuickDialUnit>) FileStore.readObjectFile(
				FileStore.getFilesFile(QuickDialActivity.CACHE_DIR, QuickDialActivity.CACHE_FILE));
		assertEquals("Li Lei", stored.get(1).getName());
		assertEquals("13912340401", stored.get(1).getNumber());

		// a new grid shows the slot from the file; clearing it empties the file's slot
		GridView again = openGrid();
		View slot = again.getChildAt(1);
		// A filled slot shows its name and number on two lines joined by a newline.
		assertEquals("Li Lei\n13912340401", ((TextView) slot.findViewById(R.id.tv_name)).getText().toString());
		slot.performClick();
		choose(again.getContext().getString(R.string.clear_settings));
		stored = (List<QuickDialUnit>) FileStore.readObjectFile(
				FileStore.getFilesFile(QuickDialActivity.CACHE_DIR, QuickDialActivity.CACHE_FILE));
		// The cleared slot is still in the list at index 1, now with an empty number, so the list
		// keeps one entry per position.
		assertEquals("", stored.get(1).getNumber());
	}
}
