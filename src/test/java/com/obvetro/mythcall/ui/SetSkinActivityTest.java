/*
 * Checks that picking a colour on SetSkinActivity recolours home. The test picks a grid cell whose
 * colour differs from the current one and clicks it. It then reads both the stored base colour and
 * the text colour of a home view.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View.MeasureSpec;
import android.widget.GridView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.UiStyleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class SetSkinActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	@Test
	public void chosenSkinRecoloursTheHome() throws Exception {
		ActivityWoTest.logIn(server, "13800010201", "pw10201");
		HomeActivity home = ActivityWoTest.openMeTab();
		// Picks index 3 when the current index is 2 and index 2 otherwise, so the pick never
		// repeats the current index; for example, current 2 gives pick 3.
		int pick = UiStyleUtils.getBasecolorIndex(home) == 2 ? 3 : 2;
		int picked = home.getResources().getIntArray(R.array.basecolors)[pick];
		assertNotEquals(picked, UiStyleUtils.getCurrentBaseColor(home));

		SetSkinActivity skins = Robolectric.buildActivity(SetSkinActivity.class).setup().get();
		GridView grid = skins.findViewById(R.id.gv_skins);
		// The grid is measured and laid out at 480 by 800 by hand so its cells exist; without
		// this, getChildAt returns null.
		grid.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		grid.getChildAt(pick).findViewById(R.id.rl_parent).performClick();
		// Idling lets the recolouring triggered by the click reach home before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(picked, UiStyleUtils.getCurrentBaseColor(home));
		// (The balance background can turn clear for a server image, so the hint's colour is read.)
		TextView hint = home.findViewById(R.id.tv_show_available_activity);
		assertEquals(picked, hint.getCurrentTextColor());
	}
}
