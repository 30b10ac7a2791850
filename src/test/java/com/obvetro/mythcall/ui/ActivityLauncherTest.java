package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	private static String next() {
		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
		return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunOpensWelcomeThenHome() {
		assertEquals(WelcomeActivity.class.getName(), next());
		AppPreferences.getInstance().setBooleanObject(AppPreferences.ENTERED_WELCOME_KEY, true);
		assertEquals(HomeActivity.class.getName(), next());
	}
}
