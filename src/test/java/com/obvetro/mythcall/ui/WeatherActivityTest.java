/*
 * Drives WeatherActivity under Robolectric against the test server. setUp starts the server and
 * then runs InitService until it stops itself, so the weather and city databases exist before any
 * activity is built. The test seeds a located city code in preferences and waits until the
 * pull-to-refresh list shows that city with its brief weather. It then taps the row and checks
 * that the choice is stored, that the main panel fills with the full weather, and that Back
 * returns the weather as a result extra. cityRows flattens the list into one string so that a
 * single comparison can check it.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.DatWeather;
import com.obvetro.mythcall.service.InitService;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	/** The weather and city databases, copied by InitService as at the dialer's start. */
	public static void initDatabases() {
		// startCommand passes flags 0 and start id 1. Work that follows relies on the databases
		// being in place, so this helper returns only once the service has stopped itself.
		final InitService service = Robolectric.buildService(InitService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/** The texts of the city list's rows (city name and brief temperatures). */
	public static String cityRows(ListView list) {
		StringBuilder b = new StringBuilder();
		// The adapter is checked on every pass. Before the list has an adapter the result is "",
		// so waitFor keeps polling instead of throwing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Rows without a tv_city view, such as a list header, are skipped. Each kept row adds
			// "name temp;", e.g. "Beijing -2~9°;".
			TextView city = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_city);
			if (city != null) {
				b.append(city.getText()).append(' ')
						.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_temp)).getText())
						.append(';');
			}
		}
		return b.toString();
	}

	@Before
	public void setUp() {
		// The server must be up before InitService or the activity makes any request.
		TestServer.get();
		initDatabases();
	}

	@Test
	public void locatedCityListedAndChosenCityWeatherShownAndStored() {
		// The server answers this located city code as Beijing, which the list row below expects.
		AppPreferences.getInstance().setString("loc_citycode", "101010100");
		WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) weather.findViewById(R.id.pullToRefresh)).getRefreshableView();
		// The located city is listed with its brief weather from the server.
		waitFor(() -> cityRows(list).equals("Beijing -2~9°;"));

		// The first city is at position 1, after the row the pull-to-refresh list puts at position
		// 0.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("101010100", AppPreferences.getInstance().getStringWithDefault("sel_citycode"));
		assertEquals("Beijing", AppPreferences.getInstance().getStringWithDefault("sel_city"));
		final TextView temp = (TextView) weather.findViewById(R.id.in_main).findViewById(R.id.tv_temp);
		// The full weather loads after the click, so the temperature is polled rather than
		// asserted at once.
		waitFor(() -> temp.getText().toString().equals("6"));
		assertEquals(weather.getString(R.string.weather_air_quality) + "：良",
				((TextView) weather.findViewById(R.id.tv_air)).getText().toString());
		assertEquals("北京", ((TextView) weather.findViewById(R.id.tv_title)).getText().toString());

		// Back hands the loaded weather to the caller (the Discover weather card).
		weather.onBackPressed();
		// The shadow keeps the intent passed to setResult, so the extra can be read after
		// onBackPressed.
		DatWeather back = (DatWeather) shadowOf(weather).getResultIntent().getSerializableExtra("datWeather");
		assertEquals("6", back.getTemp());
	}
}
