/*
 * Tests spending coins in the score shop. The test logs in, makes and marks paid a first recharge
 * so the account receives 100 free coins, then reaches ScoreTradeActivity through the task wall's
 * title bar. The shop must show 100 coins and load three goods. Exchanging good 12 through both
 * dialogs must bring the shown coins and the server's score down to 20, so that good costs 80.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.FinalActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.Good;
import com.obvetro.mythcall.utils.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ScoreTradeActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/**
	 * Reads the "score" field from the balance JSON the server returns for the number.
	 */
	private static int score(String tel) throws Exception {
		return new JSONObject(ApiClient.getErrorHelper().getBalance(tel)).getInt("score");
	}

	/** The button with this text in the view tree, or null. */
	private static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void exchangingAGoodLowersTheScore() throws Exception {
		String tel = "13800110701";
		FinalActivityTest.login(server, tel);
		// The first recharge brings FIRST_RECHARGE_FREE_SCORE (100) coins; this test's own call pays.
		ApiClient.getErrorHelper().parseParts(tel, FinalActivity.payChannelAlipay, "1");
		assertTrue(server.markPaid(server.lastOrderNo(tel)));

		// The "earn coins" entry opens the task wall, whose title bar opens the score shop.
		Intent wall = FinalActivityTest.fromWoTab(R.id.layout_dial_setting);
		ThirdPartyActivity third = Robolectric.buildActivity(ThirdPartyActivity.class, wall).setup().get();
		third.findViewById(R.id.tv_subTitle).performClick();
		Intent intent = shadowOf(third).getNextStartedActivity();
		ScoreTradeActivity shop = Robolectric.buildActivity(ScoreTradeActivity.class, intent).setup().get();
		TextView coins = (TextView) shop.findViewById(R.id.tv_coins);
		// The shop opens showing the 100 coins from the first recharge.
		assertEquals(shop.getString(R.string.gold_coins, "100"), coins.getText().toString());

		GridView goods = (GridView) shop.findViewById(R.id.mgv_goods);
		await(() -> goods.getAdapter() != null && goods.getAdapter().getCount() == 3);
		int position = 0;
		// Goods come from the server in no assumed order, so the position of good 12 is found by
		// scanning.
		while (((Good) goods.getAdapter().getItem(position)).getGoodId() != 12) {
			position++;
		}
		goods.getAdapter().getView(position, null, goods).performClick();
		// The first dialog is the good's details. Its exchange button opens a confirmation whose
		// button, matched by its "exchange" text, sends the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exchange).performClick();
		String exchange = shop.getString(R.string.exchange);
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), exchange).performClick();

		// 100 minus the good's 80 leaves 20, which must appear on screen once the server answers
		// and also in the server's own score.
		await(() -> coins.getText().toString().equals(shop.getString(R.string.gold_coins, "20")));
		assertEquals(20, score(tel));
	}
}
