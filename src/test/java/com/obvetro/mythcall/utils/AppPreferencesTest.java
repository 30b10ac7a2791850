package com.obvetro.mythcall.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeTabType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Values are written under the literal key of the writing screen and read back under the reader's. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	private AppPreferences prefs;

	@Before
	public void setUp() {
		TestServer.get();
		// The singleton outlives a test; read this test's application's preferences.
		AppPreferences.INSTANCE = null;
		prefs = AppPreferences.getInstance();
	}

	@Test
	public void welcomeFlagWrittenByWelcomeIsSeenByLauncher() {
		assertFalse(prefs.getBoolean(AppPreferences.ENTERED_WELCOME_KEY));
		assertFalse(prefs.getBooleanWithDefault(AppPreferences.ENTERED_WELCOME_KEY));
		prefs.setBooleanObject("entered_welcome_key", true); // WelcomeActivity
		assertTrue(prefs.getBoolean(AppPreferences.ENTERED_WELCOME_KEY)); // ActivityLauncher
		assertTrue(prefs.getBooleanWithDefault(AppPreferences.ENTERED_WELCOME_KEY));
	}

	@Test
	public void loginValuesAreReadBackPerAccount() {
		// What ActivityLogin stores after a login with country code 44.
		prefs.setPhoneNumber("2079460000");
		prefs.setPassword("abc123");
		prefs.setString("KEY_STR_COUNTRY_CODE", "44");
		prefs.setAreaCode("0044");

		assertEquals("2079460000", prefs.getPhoneNumber());
		assertEquals("2079460000", prefs.getUserId());
		assertEquals("abc123", prefs.getPassword());
		assertEquals("44", prefs.getStringWithDefault("KEY_STR_COUNTRY_CODE"));
		assertEquals("44", prefs.getString(AppPreferences.KEY_STR_COUNTRY_CODE));
		assertEquals("44", prefs.getCountryCode());
		assertEquals("0044", prefs.getAreaCode());

		// The area code belongs to that account: another number has none until it sets its own.
		prefs.setPhoneNumber("2079461111");
		assertEquals("", prefs.getAreaCode());
		prefs.setPhoneNumber("2079460000");
		assertEquals("0044", prefs.getAreaCode());
		// Logout clears the number; without it the area code cannot be read or written.
		prefs.setPhoneNumber("");
		prefs.setAreaCode("0033");
		assertEquals("", prefs.getAreaCode());
	}

	@Test
	public void intOverloadReadsTheDefaultsAndStoredValues() {
		assertEquals(HomeTabType.DIALER.index, prefs.getInt("KEY_INT_LASTTAB"));
		assertEquals(1, prefs.getInt("KEY_REMIND_TO_SET_AREACODE"));
		prefs.putInt("KEY_INT_LASTTAB", 3); // TabHomeActivity
		prefs.setInt("KEY_REMIND_TO_SET_AREACODE", 2); // ActivityDialer
		assertEquals(3, prefs.getInt("KEY_INT_LASTTAB"));
		assertEquals(2, prefs.getInt("KEY_REMIND_TO_SET_AREACODE"));
		assertEquals(2, prefs.getIntWithDefault("KEY_REMIND_TO_SET_AREACODE"));
		// The two-argument form has its own default for keys without one.
		assertEquals(-1, prefs.getInt("origin_coin", -1));
	}
}
