/*
 * Walks through the memo flow. An empty MemoListActivity shows its hint, and the add button starts
 * AdMemoActivity for a result. The saved title and detail come back through receiveResult, and a
 * newly built list reads the same memo back. firstTitle lays out the rows before reading the first
 * row's title.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdMemoActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	private static String firstTitle(MemoListActivity memos) {
		ListView list = memos.findViewById(R.id.lv_memos);
		// The ListView has no child views until populateItems lays them out, so getChildAt(0)
		// would be null without this call.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void memoIsSavedListedAndKept() throws Exception {
		MemoListActivity memos = Robolectric.buildActivity(MemoListActivity.class).setup().get();
		ActivityPhoneBookTest.waitFor(() -> memos.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, memos.findViewById(R.id.tv_hint).getVisibility()); // no memos yet

		memos.findViewById(R.id.iv_adMemo).performClick();
		// The editor is built from the intent the list started for a result, so its result can be
		// handed back below.
		ShadowActivity.IntentForResult add = shadowOf(memos).getNextStartedActivityForResult();
		AdMemoActivity editor = Robolectric.buildActivity(AdMemoActivity.class, add.intent).setup().get();
		((EditText) editor.findViewById(R.id.et_title)).setText("Call with Li");
		((EditText) editor.findViewById(R.id.et_detail)).setText("send the contract");
		editor.findViewById(R.id.tv_finish).performClick();
		// Tapping finish must close the editor; its result code and intent are then replayed into
		// the list.
		assertTrue(editor.isFinishing());
		shadowOf(memos).receiveResult(add.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(View.GONE, memos.findViewById(R.id.tv_hint).getVisibility());
		assertEquals("Call with Li", firstTitle(memos));

		// stored: a new list reads it back from the database
		MemoListActivity again = Robolectric.buildActivity(MemoListActivity.class).setup().get();
		ListView list = again.findViewById(R.id.lv_memos);
		// The second list fills its adapter asynchronously, so the test waits for the adapter
		// before counting.
		ActivityPhoneBookTest.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Call with Li", firstTitle(again));
		assertEquals("send the contract", ((TextView) list.getChildAt(0).findViewById(R.id.tv_detail)).getText().toString());
	}
}
