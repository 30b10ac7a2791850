/*
 * Checks HomeActivity's bottom tabs under Robolectric. With the first-launch flag set, the home
 * opens on the dialer, and each child of the bottom bar switches to one fragment. shown confirms
 * this by scanning the fragment manager for the single fragment that is added and not hidden. With
 * the flag cleared, the home instead starts EntryActivity for a result with REQUEST_ENTRY.
 */
package com.obvetro.mythcall.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.ActivityPhoneBook;
import com.obvetro.mythcall.ui.ActivityWo;
import com.obvetro.mythcall.ui.EntryActivity;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	/** The one fragment of that class the home shows; fails if none or more than one is shown. */
	public static Fragment shown(HomeActivity home) {
		// Stays null when no fragment is visible. The assertion in the loop fails as soon as a
		// second visible fragment turns up.
		Fragment visible = null;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f.isAdded() && !f.isHidden()) {
				assertEquals("one tab shown at a time", null, visible);
				visible = f;
			}
		}
		return visible;
	}

	@Test
	public void homeShowsDialerAndSwitchesTabs() {
		// With this flag true, the home skips the first-run path tested below and stays on its
		// tabs.
		AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewGroup tabs = home.findViewById(R.id.ll_bottom);
		assertEquals(HomeTabType.DIALER.index, home.getCurrentTab());
		assertTrue(shown(home) instanceof ActivityDialer);
		// The shown fragment must be the same object that ActivityDialer.getInstance returns.
		assertEquals(ActivityDialer.getInstance(), shown(home));

		// Bar children map to tabs in order: 0 dialer, 1 phone book, 2 the ActivityWo tab.
		tabs.getChildAt(1).performClick();
		// A click posts its fragment transaction. Idling the main looper runs it before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HomeTabType.PHONEBOOK.index, home.getCurrentTab());
		assertTrue(shown(home) instanceof ActivityPhoneBook);

		tabs.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HomeTabType.WO.index, home.getCurrentTab());
		assertTrue(shown(home) instanceof ActivityWo);

		tabs.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(home) instanceof ActivityDialer);
		// A second tap on the selected dialer tab folds the keypad away, a third brings it back.
		View keypad = shown(home).getView().findViewById(R.id.Dialer);
		// No idle is needed here: the keypad's visibility changes during the click itself.
		tabs.getChildAt(0).performClick();
		assertEquals(View.GONE, keypad.getVisibility());
		tabs.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, keypad.getVisibility());
	}

	@Test
	public void firstRunOpensEntryForResult() {
		AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Returns the intent that the home passed to startActivityForResult while it was being set
		// up.
		ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(EntryActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(HomeActivity.REQUEST_ENTRY, next.requestCode);
	}
}
