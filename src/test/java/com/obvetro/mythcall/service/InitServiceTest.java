/*
 * Runs InitService once and checks what it leaves behind: weather and city databases that can be
 * queried, a non-empty ringing file, and a contact cache that resolves a phonebook number. The
 * service ends by stopping itself, so the test polls for that before any check.
 */
package com.obvetro.mythcall.service;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.db.CityDatabase;
import com.obvetro.mythcall.db.WeatherDatabase;
import com.obvetro.mythcall.ui.ActivityPhoneBookTest;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InitServiceTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	@Test
	public void startCopiesWeatherAndCityDatabasesAndLoadsTheContactCache() {
		// Installed before the service starts, so the contact cache it loads includes this entry.
		ActivityPhoneBookTest.Phonebook.install().add("张三", "139-0000-0003");
		Application app = RuntimeEnvironment.getApplication();
		final InitService service = Robolectric.buildService(InitService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		assertEquals("101010100", new WeatherDatabase(app).findCityByName("Beijing").getCityId());
		assertEquals("GuangdongGuangzhou", new CityDatabase(app).getProvinceCity("1352000"));
		assertTrue(new File(InitService.getRingingPath()).length() > 0);
		// The number was added with dashes but resolves from plain digits: 139-0000-0003 is found
		// as 13900000003.
		assertEquals("张三", ContactsHelper.getInstance().getNameByNumber("13900000003"));
	}
}
