/*
 * Follows the More button from the dialer to the SetsActivity grid. The click caches a snapshot of
 * home in BitmapCache under SCREEN_SHOOT_KEY, and the grid screen it starts uses that same bitmap
 * as its background. Two of the nine cells are then clicked to check which screens they start. The
 * cache is the only link between the two activities, so the home click must come before the grid
 * screen is built.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetsActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
		// The first-launch flag is stored before any home is built in this test.
		AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", true);
	}

	@Test
	public void moreOnTheDialerOpensTheGridOverABlurredShotAndCellsOpenTheirScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ActivityDialer.getInstance().getView().findViewById(R.id.rl_more).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SetsActivity.class.getName(), next.getComponent().getClassName());
		Bitmap shot = (Bitmap) BitmapCache.getInstance().get(SetsActivity.SCREEN_SHOOT_KEY);
		assertNotNull(shot);                                         // the blurred 1/8 snapshot of the home
		// The snapshot width is the decor width divided by 8 in integer division: a 480-pixel
		// window gives a 60-pixel bitmap.
		assertEquals(home.getWindow().getDecorView().getWidth() / 8, shot.getWidth());

		SetsActivity sets = Robolectric.buildActivity(SetsActivity.class, next).setup().get();
		// assertSame shows the grid screen's background holds the very bitmap object from the
		// cache.
		assertSame(shot, ((BitmapDrawable) sets.findViewById(R.id.rl_parent).getBackground()).getBitmap());
		GridView grid = sets.findViewById(R.id.gv_sets);
		// populateItems creates the grid's child views so cells can be read and clicked.
		shadowOf(grid).populateItems();
		assertEquals(9, grid.getAdapter().getCount());
		// Cell 5 is speed dial, and the click below must open QuickDialActivity; cell 6 must open
		// CallSetupActivity.
		TextView label = grid.getChildAt(5).findViewById(R.id.tv_name);
		assertEquals(sets.getString(R.string.speed_dial), label.getText().toString());

		grid.getChildAt(5).performClick();
		assertEquals(QuickDialActivity.class.getName(),
				shadowOf(sets).getNextStartedActivity().getComponent().getClassName());
		grid.getChildAt(6).performClick();
		assertEquals(CallSetupActivity.class.getName(),
				shadowOf(sets).getNextStartedActivity().getComponent().getClassName());
	}
}
