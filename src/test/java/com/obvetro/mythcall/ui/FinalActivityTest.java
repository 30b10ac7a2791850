/*
 * Holds helpers that the other UI tests import, plus one recharge test. login registers a number
 * through the API client and writes the preferences that a logged-in app reads. openWoTab and
 * clickWo open the home screen on its "me" tab and click until a screen starts. await and idle
 * advance Robolectric's main looper. dialogMessage and balanceMinutes read the current dialog text
 * and the server balance. The test cancels an Alipay order and checks that the server keeps it
 * unpaid and the balance unchanged.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class FinalActivityTest {

	/**
	 * The password for every account these helpers register; login sends it to the server and also
	 * stores it in preferences.
	 */
	static final String PASSWORD = "pw123456";

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Registers tel on the server stand-in and stores the login the way ActivityLogin does. */
	static void login(Server server, String tel) throws Exception {
		MythApiClient api = ApiClient.getErrorHelper();
		api.queryContacts(tel);
		// The server's SMS code for tel is read after queryContacts has run for that number, then
		// passed to loadLocal.
		api.loadLocal(tel, server.smsCode(tel));
		api.startRecharge(Robolectric.buildActivity(Activity.class).setup().get(), tel, PASSWORD);
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setPhoneNumber(tel);
		prefs.setPassword(PASSWORD);
		prefs.setBooleanObject("first_launch_suceeded_once_key", true);
		prefs.setString("KEY_STR_COUNTRY_CODE", "86");
	}

	/**
	 * Opens the "me" tab of the home screen and clicks the view id until the tab has loaded what
	 * the click needs; returns the screen it starts.
	 */
	static Intent fromWoTab(int viewId) throws Exception {
		return clickWo(openWoTab(), viewId);
	}

	static HomeActivity openWoTab() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getTabView().selectTabType(HomeTabType.WO);
		return home;
	}

	static Intent clickWo(HomeActivity home, int viewId) throws Exception {
		View view = ActivityWo.getInstance().getView().findViewById(viewId);
		// Drains every intent already started, so the one returned below comes from this click.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens started before the click are not its result
		}
		// The click is repeated on each looper step because the tab may not react until its data
		// has loaded. peek leaves the intent in place for getNextStartedActivity to return.
		await(() -> {
			view.performClick();
			return shadowOf(home).peekNextStartedActivity() != null;
		});
		return shadowOf(home).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, 50 ms of its clock a step (delayed messages, animations), until the
	 * condition holds (at most 500 steps of 20 ms real time for the background threads).
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		// Runs at most 500 rounds. Each round advances the looper 50 ms, up to 25 s of simulated
		// time, and sleeps 20 ms, about 10 s of real time. A condition that is already true
		// returns after one round without sleeping.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The message text of the latest WarningDialog, "" while none shows. */
	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog, or one without tv_message, yields "" instead of old text.
		TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.tv_message);
		return message == null ? "" : message.getText().toString();
	}

	static int balanceMinutes(String tel) throws Exception {
		// getBalance returns JSON text, and only its balanceMinutes field is read.
		return new JSONObject(ApiClient.getErrorHelper().getBalance(tel)).getInt("balanceMinutes");
	}

	@Test
	public void alipayOrderStaysUnpaid() throws Exception {
		String tel = "13800110001";
		login(server, tel);
		int minutes = balanceMinutes(tel);
		Intent intent = fromWoTab(R.id.layout_recharge);
		assertEquals(FinalActivity.class.getName(), intent.getComponent().getClassName());

		final FinalActivity screen = Robolectric.buildActivity(FinalActivity.class, intent).setup().get();
		final ListView packages = (ListView) screen.findViewById(R.id.lv_sellPackages);
		// Row 0 is built only after the adapter holds all 3 packages.
		await(() -> packages.getAdapter() != null && packages.getAdapter().getCount() == 3);
		View first = packages.getAdapter().getView(0, null, packages);
		// A number that is no mainland mobile number is refused before any order.
		EditText number = (EditText) screen.findViewById(R.id.et_number);
		assertEquals(tel, number.getText().toString());
		// Ten digits, one short of the eleven in tel, so the screen shows the format error and
		// creates no order.
		number.setText("1380011000");
		first.findViewById(R.id.ll_payAmount).performClick();
		assertEquals(screen.getString(R.string.account_format_wrong), dialogMessage());
		assertNull(server.lastOrderNo(tel));
		number.setText(tel);
		first.findViewById(R.id.ll_payAmount).performClick();
		// With the valid number restored, the click opens the payment popup, and ll_zhifubao picks
		// the Alipay channel.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.ll_zhifubao).performClick();

		String failed = screen.getString(R.string.pay_failure, ":user cancelled");
		await(() -> dialogMessage().equals(failed));
		String orderNo = server.lastOrderNo(tel);
		assertNotNull(orderNo);
		// The order's failed status is awaited before markPaid is tried. markPaid must return
		// false, and the balance must stay at the value read before.
		await(() -> server.orderStatus(orderNo).startsWith("failed"));
		assertFalse(server.markPaid(orderNo));
		assertEquals(minutes, balanceMinutes(tel));
	}
}
