/*
 * Checks where ActivityLauncher sends the user, and that each start runs the automatic contact
 * backup check once. Robolectric only records the activity the launcher starts. So next() reads
 * that recorded intent from a new launcher, and startFromLauncher also builds HomeActivity from
 * it. cloudCount asks the server, through ApiClient, how many contacts it holds.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;

import org.json.JSONObject;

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
		// A new launcher on each call, so each one sees the preferences as they are at that
		// moment.
		return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunOpensWelcomeThenHome() {
		assertEquals(WelcomeActivity.class.getName(), next());
		AppPreferences.getInstance().setBooleanObject(AppPreferences.ENTERED_WELCOME_KEY, true);
		// The same route leads home once the welcome flag is set.
		assertEquals(HomeActivity.class.getName(), next());
	}

	private static int cloudCount() throws Exception {
		// optInt gives 0 when the field is absent, so a missing count reads as no backup.
		return new JSONObject(ApiClient.getInstance().getTimestamp()).optInt("contactsCount");
	}

	/** Starts the app from its launcher, which opens the home screen with its dialer. */
	private static void startFromLauncher() {
		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
		// The recorded intent is replayed into HomeActivity, because the launcher's start is only
		// recorded.
		Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	@Test
	public void eachStartChecksTheAutomaticContactBackupOnce() throws Exception {
		ActivityPhoneBookTest.Phonebook phonebook = ActivityPhoneBookTest.Phonebook.install();
		// Logs in first, so the backup has an account on the server.
		ActivityWoTest.logIn(TestServer.get(), "13800084002", "abc123");
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setBooleanObject(AppPreferences.ENTERED_WELCOME_KEY, true);
		phonebook.add("张三", "13900000003");
		// Auto backup off: this start's check is used up and nothing is sent.
		startFromLauncher();
		// The check flag turning false shows that this start's check has run.
		waitFor(() -> !prefs.getBooleanWithDefault(AppPreferences.KEY_BOL_CHECK_AUTOBACKUP));
		assertEquals(0, cloudCount());
		// Switched on, a contact added: the next start backs both up.
		prefs.setAutoBackupContact(true);
		phonebook.add("李四", "13900000004");
		// A count of 2 means the contact added before the first start is also sent.
		startFromLauncher();
		waitFor(() -> {
			try {
				return cloudCount() == 2;
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so a failure of the server call
				// is rethrown as an AssertionError.
				throw new AssertionError(e);
			}
		});
	}
}
