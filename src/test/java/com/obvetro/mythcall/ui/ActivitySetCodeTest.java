/*
 * Tests the area-code screen. It must show the stored code for the signed-in number and country,
 * and refuse codes that do not start with 0 or are longer than 5 characters. For a valid code it
 * must store it, finish with RESULT_OK and return the code in EXTRA_AREA_CODE.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySetCodeTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	@Test
	public void areaCodeIsCheckedStoredAndReturned() {
		// The area code is kept per signed-in number and country.
		AppPreferences.getInstance().setPhoneNumber("13800085001");
		AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", "86");
		// Set after the number and country, so the code is stored under this pair.
		AppPreferences.getInstance().setAreaCode("010");
		ActivitySetCode screen = Robolectric.buildActivity(ActivitySetCode.class).setup().get();
		EditText code = (EditText) screen.findViewById(R.id.et_AreaCode);
		assertEquals("010", code.getText().toString());

		// Not starting with 0, or longer than 5: refused, nothing stored, the screen stays.
		code.setText("755");
		screen.findViewById(R.id.btn_ok).performClick();
		// Starts with 0 but has six characters, one more than allowed.
		code.setText("075512");
		screen.findViewById(R.id.btn_ok).performClick();
		// Neither refused entry finished the screen or replaced the stored "010".
		assertFalse(screen.isFinishing());
		assertEquals("010", AppPreferences.getInstance().getAreaCode());

		// Four characters with a leading 0, so it is accepted.
		code.setText("0755");
		screen.findViewById(R.id.btn_ok).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("0755", AppPreferences.getInstance().getAreaCode());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("0755", shadowOf(screen).getResultIntent().getStringExtra(ActivitySetCode.EXTRA_AREA_CODE));
	}
}
