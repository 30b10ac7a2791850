/*
 * Tests the lucky-wheel screen reached from the earn-fare screen against the test server. The tile
 * starts ShowPanActivity with the prize names. One spin spends today's only chance and adds 10 to
 * the balance minutes. Sharing from the prize dialog grants one more chance, and a second spin
 * adds 50 to the score. Server state is read between steps from the error helper's raw JSON, so
 * the counts checked are the server's, not just the screen's.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.FinalActivityTest.await;
import static com.obvetro.mythcall.ui.FinalActivityTest.balanceMinutes;
import static com.obvetro.mythcall.ui.FinalActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ShowPanActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/**
	 * Parses the server's available-activities reply to read the remaining-chance counters.
	 */
	private static JSONObject available(String tel) throws Exception {
		return new JSONObject(ApiClient.getErrorHelper().getAvailableActivities(tel));
	}

	/** Spins the wheel and returns the prize dialog's message once the wheel has stopped. */
	private static String draw(ShowPanActivity pan) throws Exception {
		// The spin waits until the start button is enabled, since the wheel is not ready at once.
		View start = pan.findViewById(R.id.id_start_btn);
		await(start::isEnabled);
		start.performClick();
		// Formatting the congratulations string with an empty argument yields its fixed prefix, so
		// the rest of the dialog message is the prize name.
		String prefix = pan.getString(R.string.congraulations_for_you_to_achieve_birthday_gift, "");
		await(() -> dialogMessage().startsWith(prefix));
		return dialogMessage().substring(prefix.length());
	}

	@Test
	public void drawSpendsAChanceShowsThePrizeAndSharingGivesAnother() throws Exception {
		String tel = "13800110401";
		FinalActivityTest.login(server, tel);
		// The balance is read before drawing so the 10-minute prize can be checked as a
		// difference.
		int minutes = balanceMinutes(tel);
		EarnCallFareActivity earn = Robolectric.buildActivity(EarnCallFareActivity.class,
				FinalActivityTest.fromWoTab(R.id.layout_invite)).setup().get();
		EarnCallFareActivityTest.tile(earn, R.string.choujiang).findViewById(R.id.rl_title).performClick();
		Intent intent = shadowOf(earn).getNextStartedActivity();
		List<String> wheel = intent.getStringArrayListExtra("lotteries");
		// The first three names match, in order, the prizes the two spins below yield.
		assertEquals(Arrays.asList("10分钟", "50金币", "谢谢参与"), wheel.subList(0, 3));
		ShowPanActivity pan = Robolectric.buildActivity(ShowPanActivity.class, intent).setup().get();
		TextView remain = (TextView) pan.findViewById(R.id.tv_todayLotteryRemainTimes);
		assertEquals(pan.getString(R.string.lottery_time_remains, "1"), remain.getText().toString());

		String prize = draw(pan);
		assertTrue(prize, prize.startsWith("10分钟"));
		// After the first spin the balance rises by 10 and today's remaining count drops from 1 to
		// 0.
		assertEquals(minutes + 10, balanceMinutes(tel));
		assertEquals(0, available(tel).getInt("todayLotteryRemainTimes"));

		// The prize dialog offers one more chance for sharing the prize (share type "12").
		EarnCallFareActivityTest.shareByWeChat(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
		// Right after sharing, the label says the chances are used up; the extra chance arrives
		// later with its own dialog, and then the label is back to 1 remaining.
		assertEquals(pan.getString(R.string.lottery_time_used_out), remain.getText().toString());
		String extra = pan.getString(R.string.congradulation_extra_lottery_time);
		await(() -> dialogMessage().equals(extra));
		assertEquals(pan.getString(R.string.lottery_time_remains, "1"), remain.getText().toString());
		assertEquals(1, available(tel).getInt("todayLotteryRemainTimes"));
		// The share chance is now spent, so sharing again cannot add another.
		assertEquals(0, available(tel).getInt("todayLotteryShareRemainTimes"));
		ShadowDialog.getLatestDialog().dismiss();

		prize = draw(pan);
		assertTrue(prize, prize.startsWith("50金币"));
		// The second prize shows up as a score of 50 in the balance reply.
		assertEquals(50, new JSONObject(ApiClient.getErrorHelper().getBalance(tel)).getInt("score"));
	}
}
