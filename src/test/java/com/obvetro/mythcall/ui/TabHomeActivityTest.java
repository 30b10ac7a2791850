package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.widget.CustomTabWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The other version's home (no route to it in this version) runs when started directly. */
@RunWith(RobolectricTestRunner.class)
public class TabHomeActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	/**
	 * Outside China it has three tabs: dialer, contacts and the "me" page (PersonalOFragment) in the
	 * third slot, and it reopens the tab saved at the last pause. (This version's dialer and phone
	 * book fragments need HomeActivity as their host, so only the "me" tab is opened here.)
	 */
	@Test
	public void startsWithItsTabsOnTheSavedMeTab() {
		AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", true);
		AppPreferences.getInstance().putInt("KEY_INT_LASTTAB", 3);
		TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
		CustomTabWidget tabs = home.findViewById(R.id.customTabWidget);
		int[] labels = { R.string.tab_dialer1, R.string.tab_contact, R.string.tab_me };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(home.getString(labels[i]),
					((TextView) tabs.getChildAt(i).findViewById(R.id.tv_tab)).getText().toString());
		}
		assertEquals(TabHomeActivity.TAB_FIND, tabs.getCurrentTab());
		List<Fragment> shown = home.getSupportFragmentManager().getFragments();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof PersonalOFragment);
		assertTrue(shown.get(0).getView().isShown());
	}
}
