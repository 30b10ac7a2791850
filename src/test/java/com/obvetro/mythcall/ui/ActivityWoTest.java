package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ActivityWoTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Registers tel on the server stand-in and stores the login the way ActivityLogin does. */
	static void logIn(Server server, String tel, String password) throws Exception {
		MythApiClient client = ApiClient.getErrorHelper();
		client.queryContacts(tel);                  // Account_getVerifyCodeViaSMS
		client.loadLocal(tel, server.smsCode(tel)); // Account_verifySMSCode
		client.startRecharge(Robolectric.buildActivity(Activity.class).get(), tel, password); // Account_createAccount
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setPhoneNumber(tel);
		prefs.setPassword(password);
		prefs.setBooleanObject("first_launch_suceeded_once_key", true);
	}

	/** Idles the main looper until done holds (at most 5 s). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The home with the "me" tab selected. */
	static HomeActivity openMeTab() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewGroup tabs = home.findViewById(R.id.ll_bottom);
		tabs.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void meTabShowsBalanceFromServer() throws Exception {
		logIn(server, "13800010001", "pw1001");
		HomeActivity home = openMeTab();
		TextView minutes = home.findViewById(R.id.tv_showMinutes);
		await(() -> "30".contentEquals(minutes.getText()));
		assertEquals("30", minutes.getText().toString()); // REGISTER_FREE_MIN of the stand-in
	}
}
