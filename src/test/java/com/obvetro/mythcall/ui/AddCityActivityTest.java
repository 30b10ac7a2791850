/*
 * Checks adding a city. WeatherActivity opens on the city code stored in preferences, and its add
 * button starts AddCityActivity for a result. A search for a known name stores the city in
 * WeatherDatabase and clears the field, while an unknown name stays in the field. The back result
 * then makes the weather list show both cities with their temperature ranges.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.db.WeatherDatabase;
import com.obvetro.mythcall.models.City;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddCityActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
		// The databases that both screens read are prepared by the helper from
		// WeatherActivityTest.
		WeatherActivityTest.initDatabases();
	}

	private static String addedCities(WeatherDatabase db) {
		// Each name is followed by ';', so two cities read "Beijing;Shanghai;" and no cities give
		// an empty string.
		StringBuilder b = new StringBuilder();
		for (City c : db.getAddedCities()) {
			b.append(c.getCityName()).append(';');
		}
		return b.toString();
	}

	@Test
	public void cityAddedBySearchIsStoredAndListedWithItsWeather() {
		// The stored location code picks the first row, and the wait below expects it to show
		// Beijing at -2~9°.
		AppPreferences.getInstance().setString("loc_citycode", "101010100");
		WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) weather.findViewById(R.id.pullToRefresh)).getRefreshableView();
		waitFor(() -> WeatherActivityTest.cityRows(list).equals("Beijing -2~9°;"));

		weather.findViewById(R.id.ll_add).performClick();
		Intent add = shadowOf(weather).getNextStartedActivityForResult().intent;
		AddCityActivity screen = Robolectric.buildActivity(AddCityActivity.class, add).setup().get();
		AutoCompleteTextView input = (AutoCompleteTextView) screen.findViewById(R.id.autoCompleteTextView);
		// An unknown name is not added and stays in the field.
		input.setText("Atlantis");
		screen.findViewById(R.id.tv_search).performClick();
		assertEquals("Atlantis", input.getText().toString());
		input.setText("Shanghai");
		screen.findViewById(R.id.tv_search).performClick();
		assertEquals("", input.getText().toString());
		WeatherDatabase db = new WeatherDatabase(screen);
		assertEquals("Beijing;Shanghai;", addedCities(db));

		screen.onBackPressed();
		// Back press finishes with result code 1, which is passed on unchanged to the weather
		// screen.
		assertEquals(1, shadowOf(screen).getResultCode());
		shadowOf(weather).receiveResult(add, 1, shadowOf(screen).getResultIntent());
		waitFor(() -> WeatherActivityTest.cityRows(list).equals("Beijing -2~9°;Shanghai 8~15°;"));
	}
}
