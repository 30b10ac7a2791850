/*
 * Tests the Discover fragment. The fragment is added to a HomeActivity and its onSuccess is called
 * by the test. The item grid and the news pager are then filled from the server. The grid's two
 * cells are the weather of the located city and a recommended-apps item. Clicks on them start the
 * weather screen and the recommend screen, which the home activity's shadow records.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.DatWeather;
import com.obvetro.mythcall.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

	@Before
	public void setUp() {
		TestServer.get();
		WeatherActivityTest.initDatabases();
	}

	private static String cellTitle(GridView grid, int position) {
		// Builds a new row view for the position and returns its title text.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_title)).getText()
				.toString();
	}

	@Test
	public void discoverShowsLocatedWeatherItemsAndNewsTabsFromTheServer() {
		// Hosted the way TabHomeActivity hosts its Discover tab, then shown.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		FindActivity find = new FindActivity();
		// commitNow attaches the fragment synchronously, so getView is not null right after this
		// line.
		home.getSupportFragmentManager().beginTransaction().add(R.id.framlayout, find).commitNow();
		find.onSuccess();

		final GridView grid = (GridView) find.getView().findViewById(R.id.gv_five);
		// waitFor comes from ActivityPhoneBookTest; the grid is ready once its adapter holds
		// exactly 2 cells.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Cell 0 is the weather of the located city (Beijing by the server's IP lookup).
		assertEquals("北京", cellTitle(grid, 0));
		assertEquals("推荐应用", cellTitle(grid, 1));
		assertEquals(View.VISIBLE, find.getView().findViewById(R.id.rl_banner).getVisibility());
		ViewPager news = (ViewPager) find.getView().findViewById(R.id.cll_vp);
		// Two news tabs are expected, and the first is titled 头条.
		assertEquals(2, news.getAdapter().getCount());
		assertEquals("头条", news.getAdapter().getPageTitle(0));

		// The weather cell opens the weather screen with that weather; the item its native screen.
		grid.getAdapter().getView(0, null, grid).performClick();
		Intent weather = shadowOf(home).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), weather.getComponent().getClassName());
		// The weather extra is the DatWeather of the located city, with temperature "6".
		assertEquals("6", ((DatWeather) weather.getSerializableExtra("datWeather")).getTemp());
		grid.getAdapter().getView(1, null, grid).performClick();
		assertEquals(RecommendActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
