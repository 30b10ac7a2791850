/*
 * Registers a user on the test server, stores preferences for that logged-in user, and opens home
 * on its third bottom tab. It then saves a nickname on SetNickAvtivity. A short name is refused
 * and the screen stays open. A longer one closes the screen, is read back from the server's
 * balance reply, and appears in home's name view. Home stays alive across the nickname screen, so
 * the last check reads the same view.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClient;
import com.obvetro.mythcall.utils.MythApiClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class SetNickAvtivityTest {

	@Test
	public void nickNameReachesServerAndTheMeTab() throws Exception {
		Server server = TestServer.get();
		MythApiClient client = ApiClient.getInstance();
		String tel = "13800076001";
		MythApiClientTest.register(client, server, Robolectric.buildActivity(Activity.class).setup().get(), tel, "abc123");
		// Phone, password, country code and the first-launch flag are stored here so home starts
		// as this registered user.
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setPhoneNumber(tel);
		prefs.setPassword("abc123");
		prefs.setString("KEY_STR_COUNTRY_CODE", "86");
		prefs.setBooleanObject("first_launch_suceeded_once_key", true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewGroup) home.findViewById(R.id.ll_bottom)).getChildAt(2).performClick();
		// The bottom-bar child at index 2, the third tab, is clicked just before this line; idling
		// lets that switch finish so tv_name exists in home.
		shadowOf(Looper.getMainLooper()).idle();

		SetNickAvtivity nick = Robolectric.buildActivity(SetNickAvtivity.class).setup().get();
		EditText name = (EditText) nick.findViewById(R.id.et_name);
		name.setText("abc");
		nick.findViewById(R.id.btn_save).performClick();
		// "abc" is refused: the screen does not finish.
		assertFalse(nick.isFinishing());

		name.setText("Alice");
		nick.findViewById(R.id.btn_save).performClick();
		// The save goes through the server, so finishing is awaited rather than asserted at once.
		waitFor(nick::isFinishing);
		assertEquals("Alice", ApiClient.parseBalanceInfo(client.getBalance(tel)).getNickName());
		TextView shown = (TextView) home.findViewById(R.id.tv_name);
		// Home's label updates later, so this polls until it reads Alice.
		waitFor(() -> "Alice".contentEquals(shown.getText()));
	}
}
