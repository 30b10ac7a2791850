/*
 * Checks the contact search screen against a fake phonebook installed in setUp. A number fragment
 * and a name fragment each narrow the list to one contact, the detail icon opens that contact, and
 * clearing the input empties the list. The hint value passed in the start intent is shown through
 * the contacts_num string.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.BroadcastKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchContactActivityTest {

	/**
	 * Fake contacts store, installed fresh before each test so that add() feeds the screen's
	 * queries.
	 */
	private ActivityPhoneBookTest.Phonebook phonebook;

	@Before
	public void setUp() {
		TestServer.get();
		phonebook = ActivityPhoneBookTest.Phonebook.install();
	}

	/**
	 * Inflates each adapter row with getView instead of reading list children, so names can be
	 * read without a layout pass. It returns an empty list while the adapter is still null.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.mtv_name)).getText()
					.toString());
		}
		return names;
	}

	@Test
	public void typedNameOrNumberListsMatchesAndDetailOpens() {
		// The id returned for the first contact is kept to check the detail intent's extra later.
		long zhang = phonebook.add("张三", "13900000003");
		phonebook.add("李四", "13800000004");
		SearchContactActivity search = Robolectric.buildActivity(SearchContactActivity.class,
				new Intent().putExtra(SearchContactActivity.EXTRA_CONTACT_NUM_HINT, "2")).setup().get();
		final EditText input = (EditText) search.findViewById(R.id.edit_input_number);
		// The extra "2" is formatted into contacts_num, so the hint is that string with 2 filled
		// in.
		assertEquals(search.getString(R.string.contacts_num, "2"), input.getHint().toString());
		final ListView list = (ListView) search.findViewById(R.id.lv_searchContact);

		// By digits of a number (the provider's phone filter).
		input.setText("0000004");
		// "0000004" occurs only in 13800000004, not in 13900000003, so exactly one name must
		// match.
		waitFor(() -> names(list).toString().equals("[李四]"));
		// By a part of the name the filter misses (the fallback name query).
		input.setText("三");
		waitFor(() -> names(list).toString().equals("[张三]"));

		// The detail icon opens the contact's detail.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_detail).performClick();
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(ActivityContactDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(String.valueOf(zhang), detail.getStringExtra(BroadcastKeys.EXTRA_CONTACT_ID));

		// Clearing the input empties the list.
		input.setText("");
		waitFor(() -> list.getAdapter().getCount() == 0);
	}
}
