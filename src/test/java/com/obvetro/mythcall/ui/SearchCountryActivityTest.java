/*
 * Follows the country-code path from the login screen. Tapping the code opens a picker dialog with
 * the full country list, and its title opens the search screen. Typing a country name there
 * narrows the results to one row, and tapping that row closes both the search screen and the
 * picker and writes the new code into the login field. The login activity and picker stay alive
 * throughout, so the last check reads the same TextView captured before the picker opened.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchCountryActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	@Test
	public void countrySearchedFromTheLoginPickerSetsTheCountryCode() throws Exception {
		// The start extras give the login screen code 86, so a later "+81" can only come from the
		// picked row.
		Intent start = new Intent().putExtra("telnum", "13800076001").putExtra("countryCode", "86");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, start).setup().get();
		TextView countryCode = (TextView) login.findViewById(R.id.tv_country_num);
		countryCode.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		ListView countries = (ListView) picker.findViewById(R.id.lv_menu);
		ActivityPhoneBookTest.waitFor(() -> countries.getAdapter() != null);
		// More than 100 entries shows the whole country table is loaded, not a filtered subset.
		assertTrue(countries.getAdapter().getCount() > 100);

		// The search line of the dialog opens the search screen.
		picker.findViewById(R.id.tv_title).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SearchCountryActivity.class.getName(), next.getComponent().getClassName());
		// The search screen is built from the exact intent the login screen started, so any extras
		// it carries reach it.
		SearchCountryActivity search = Robolectric.buildActivity(SearchCountryActivity.class, next).setup().get();
		((EditText) search.findViewById(R.id.et_search)).setText("japan");
		ListView results = (ListView) search.findViewById(R.id.lv_searchResult);
		// Results appear after the text changes, so the test polls the child count until rows are
		// laid out.
		ActivityPhoneBookTest.waitFor(() -> results.getChildCount() > 0);
		assertEquals(1, results.getChildCount());
		assertEquals("81", ((TextView) results.getChildAt(0).findViewById(R.id.tv_code)).getText().toString());

		// Tapping the row broadcasts the choice back to the dialog, which closes and sets the code.
		results.getChildAt(0).performClick();
		// The picker closes when the broadcast is handled, which is not immediate, so this waits
		// rather than asserting at once.
		ActivityPhoneBookTest.waitFor(() -> !picker.isShowing());
		assertFalse(picker.isShowing());
		assertTrue(search.isFinishing());
		assertEquals("+81", countryCode.getText().toString());
	}
}
