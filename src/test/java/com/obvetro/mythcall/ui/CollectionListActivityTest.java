/*
 * Saves a page from ThirdPartyActivity and checks CollectionListActivity. The page's title is
 * listed once even after two saves, and a click reopens the page with the same URL. A confirmed
 * long press removes the entry from the list and from CallDatabase and shows the empty view.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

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
public class CollectionListActivityTest {

	private String url;

	@Before
	public void setUp() {
		// This URL is served by the test server, and the reopened intent must carry exactly this
		// string.
		url = TestServer.get().baseUrl() + "/app/banner1.html";
	}

	@Test
	public void pageSavedFromTheBrowserIsListedOpenedAndDeleted() {
		ThirdPartyActivity page = Robolectric.buildActivity(ThirdPartyActivity.class,
				new Intent().putExtra(ThirdPartyActivity.EXTRA_TITLE, "活动").putExtra(ThirdPartyActivity.EXTRA_URL, url))
				.setup().get();
		WebView web = (WebView) page.findViewById(R.id.wv_third_party);
		// The page loads (WebView has no engine here: its client callbacks are played).
		shadowOf(web).getWebViewClient().onLoadResource(web, url);
		// The list must show this received title, not the EXTRA_TITLE passed in the intent.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "本月活动");
		page.findViewById(R.id.rl_fav_add).performClick();
		// Saving twice keeps one entry.
		page.findViewById(R.id.rl_fav_add).performClick();

		CollectionListActivity list = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.lv_collection);
		assertEquals(1, rows.getAdapter().getCount());
		// The adapter builds the row view directly, so no layout pass is needed to reach its
		// title.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("本月活动", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

		rows.performItemClick(row, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ThirdPartyActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(url, open.getStringExtra(ThirdPartyActivity.EXTRA_URL));

		// A long press asks, and OK deletes it from the list and the store.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_ok).performClick();
		assertEquals(0, rows.getAdapter().getCount());
		// Deleting the last entry shows the empty-content view.
		assertTrue(list.findViewById(R.id.rl_content_empty).getVisibility() == View.VISIBLE);
		assertTrue(new CallDatabase(list).getCollections().isEmpty());
	}
}
