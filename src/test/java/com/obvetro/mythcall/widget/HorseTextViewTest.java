/*
 * Inflates the gridview_five cell and checks its HorseTextView. A two-character weather text keeps
 * WRAP_CONTENT width and leaves the first child without an animation, while a five-character text
 * gives that child an animation, so it scrolls.
 */
package com.obvetro.mythcall.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import com.obvetro.mythcall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorseTextViewTest {

	@Test
	public void weatherWiderThanTwoCharactersScrollsInsideTheCap() {
		View cell = View.inflate(RuntimeEnvironment.getApplication(), R.layout.gridview_five, null);
		HorseTextView weather = (HorseTextView) cell.findViewById(R.id.htv_weather);
		weather.showScrollingText("多云", 9);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, weather.getLayoutParams().width);
		assertNull(weather.getChildAt(0).getAnimation());

		// Reuses the same view: the second call must add an animation where the first added none.
		weather.showScrollingText("小雨转多云", 9);
		assertNotNull(weather.getChildAt(0).getAnimation());
	}
}
