/*
 * Tests the minute and coin history screens after one paid recharge. The test creates an order
 * through the API client and marks it paid directly on the server. It then clicks the minute and
 * coin entries on the "me" tab to get each screen's intent, and the helper builds the screen and
 * reads its rows. The minute history must list the charge (+100) and the registration bonus (+30).
 * The coin history must list the first-charge bonus (+100).
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.FinalActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class GainRecordActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Type and amount texts of the rows under the header, once the server's page has arrived. */
	private static String rows(Intent intent, int count) throws Exception {
		GainRecordActivity screen = Robolectric.buildActivity(GainRecordActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_records);
		await(() -> list.getAdapter() != null);
		// Position 0 is a header, so count records make count + 1 adapter items, and rows are read
		// from 1 to count.
		assertEquals(count + 1, list.getAdapter().getCount());
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row becomes "type | amount" plus a newline, so a whole list can be compared as
			// one string.
			b.append(((TextView) row.findViewById(R.id.tv_type)).getText()).append(" | ")
					.append(((TextView) row.findViewById(R.id.tv_achieve)).getText()).append('\n');
		}
		return b.toString();
	}

	@Test
	public void minuteAndCoinHistoriesListTheServersEvents() throws Exception {
		String tel = "13800110901";
		FinalActivityTest.login(server, tel);
		// Creates an order with the Alipay channel and "1", then marks the server's last order for
		// tel as paid.
		ApiClient.getErrorHelper().parseParts(tel, FinalActivity.payChannelAlipay, "1");
		assertTrue(server.markPaid(server.lastOrderNo(tel)));
		HomeActivity home = FinalActivityTest.openWoTab();

		Intent minutes = FinalActivityTest.clickWo(home, R.id.ll_showMinutes);
		assertEquals(home.getString(R.string.call_fare_achieve_record), minutes.getStringExtra("title"));
		String minute = home.getString(R.string.minute);
		assertEquals(home.getString(R.string.activitytype_charge) + " | +100 " + minute + "\n"
				+ home.getString(R.string.activitytype_register) + " | +30 " + minute + "\n", rows(minutes, 2));

		// The same home is reused; clickWo drains the minute screen's intent first, so the coin
		// screen's intent is the one returned.
		Intent coins = FinalActivityTest.clickWo(home, R.id.rl_showGoldGoins);
		assertEquals(home.getString(R.string.eventtype_first_charge) + " | +100 " + home.getString(R.string.goldcoin) + "\n",
				rows(coins, 1));
	}
}
