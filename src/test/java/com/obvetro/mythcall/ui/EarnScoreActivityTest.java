/*
 * Checks the earn-score screen against the test server. A fresh user is logged in, and the "me"
 * tab is clicked to get the intent that opens the screen. That intent is built into the activity.
 * The test then awaits the invite link, its hint and its QR image, followed by the scrolling list
 * whose rows show a masked phone number and a coin amount.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.FinalActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class EarnScoreActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	@Test
	public void showsInviteLinkQrCodeAndRecommendList() throws Exception {
		String tel = "13800111101";
		FinalActivityTest.login(server, tel);
		Intent intent = FinalActivityTest.fromWoTab(R.id.layout_change_pwd);
		// The intent from the tab already carries the first-recharge bonus of 100, so the tab had
		// loaded its data before the click counted.
		assertEquals(100, intent.getIntExtra("FIRST_RECHARGE_FREE_SCORE", 0));
		EarnScoreActivity screen = Robolectric.buildActivity(EarnScoreActivity.class, intent).setup().get();

		TextView link = (TextView) screen.findViewById(R.id.tv_inviteCode);
		String expected = server.baseUrl() + "/invite?c=" + AppPreferences.getInstance().getInviteCode();
		// The link is filled in asynchronously, so the looper runs until the text equals the
		// server URL built with the stored invite code.
		await(() -> link.getText().toString().equals(expected));
		assertEquals(screen.getString(R.string.invitecode_ready),
				((TextView) screen.findViewById(R.id.tv_earnCoinHint)).getText().toString());
		assertNotNull(((ImageView) screen.findViewById(R.id.iv_erWeiMa)).getDrawable());

		ListView praise = (ListView) screen.findViewById(R.id.lv_autoScroll);
		await(() -> praise.getAdapter() != null);
		View row = praise.getAdapter().getView(0, null, praise);
		String shown = ((TextView) row.findViewById(R.id.tv_telNum)).getText().toString();
		// Row 0 must match 1, two digits, four asterisks, four digits, e.g. "138****1101", eleven
		// characters in all.
		assertTrue(shown, shown.matches("1\\d{2}\\*{4}\\d{4}"));
		assertTrue(((TextView) row.findViewById(R.id.tv_shortDesc)).getText().toString().endsWith(" coins"));
	}
}
