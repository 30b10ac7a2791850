/*
 * Tests the VIP level screen for a newly registered user. The screen is reached from the
 * earn-score screen's btn_choucheng. It must show current level 0, next level 1 and the hint with
 * 30 to pay. Its pager must fill with 3 levels. Its recharge button must start FinalActivity.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.FinalActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ImproveLevelActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	@Test
	public void showsLevelsAndWhatTheNextOneCosts() throws Exception {
		String tel = "13800111201";
		FinalActivityTest.login(server, tel);
		EarnScoreActivity earnScore = Robolectric.buildActivity(EarnScoreActivity.class,
				FinalActivityTest.fromWoTab(R.id.layout_change_pwd)).setup().get();
		earnScore.findViewById(R.id.btn_choucheng).performClick();
		Intent intent = shadowOf(earnScore).getNextStartedActivity();
		ImproveLevelActivity screen = Robolectric.buildActivity(ImproveLevelActivity.class, intent).setup().get();

		// The level texts are checked right after setup, without waiting, so they must be set by
		// then.
		assertEquals(screen.getString(R.string.current_vip, "0"), text(screen, R.id.tv_currentLevel));
		assertEquals(screen.getString(R.string.current_vip, "1"), text(screen, R.id.tv_nextLevel));
		// VIP level 1 starts at a paid total of 30.
		assertEquals(screen.getString(R.string.hint_improve_level, "30"), text(screen, R.id.tv_hintToImproveLevel));
		ViewPager levels = (ViewPager) screen.findViewById(R.id.vp_levels);
		// The pager fills asynchronously, so its 3 pages are awaited.
		await(() -> levels.getAdapter() != null && levels.getAdapter().getCount() == 3);

		screen.findViewById(R.id.btn_recharge2improve).performClick();
		assertEquals(FinalActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Returns the text of the TextView with that id.
	 */
	private static String text(ImproveLevelActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
