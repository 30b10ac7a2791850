/*
 * Tests redeeming exchange codes on the exchange screen, which is reached from the recharge
 * screen. The helper drives one full redemption through its confirm and result dialogs and returns
 * the message shown. A valid code must add 60 minutes to the server balance. Using the same code
 * again, and using an unknown code, must each be refused. The balance is read from the server
 * before and after, to show that refusals change nothing.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.FinalActivityTest.await;
import static com.obvetro.mythcall.ui.FinalActivityTest.balanceMinutes;
import static com.obvetro.mythcall.ui.FinalActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ExchangeCodeActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Types the code, confirms it and returns the result the screen shows. */
	private static String exchange(ExchangeCodeActivity screen, String code) throws Exception {
		((EditText) screen.findViewById(R.id.et_input_exchangecode)).setText(code);
		screen.findViewById(R.id.btn_exchange).performClick();
		// The first dialog asks for confirmation; its OK button sends the code.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		String result = screen.getString(R.string.exchange_result);
		// The result dialog is ready only once the latest dialog's title equals the result string.
		// While the confirm dialog is still the latest one, the title view may be null.
		await(() -> {
			TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
			return title != null && result.equals(title.getText().toString());
		});
		String shown = dialogMessage();
		// Closing the result dialog means the next call waits for a new dialog instead of matching
		// this one.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		return shown;
	}

	@Test
	public void validCodeAddsMinutesUsedOrWrongCodeIsRefused() throws Exception {
		String tel = "13800110101";
		FinalActivityTest.login(server, tel);
		int minutes = balanceMinutes(tel);
		FinalActivity recharge = Robolectric.buildActivity(FinalActivity.class).setup().get();
		recharge.findViewById(R.id.tv_exchange).performClick();
		Intent intent = shadowOf(recharge).getNextStartedActivity();
		ExchangeCodeActivity screen = Robolectric.buildActivity(ExchangeCodeActivity.class, intent).setup().get();
		// The number field is prefilled with the logged-in number.
		assertEquals(tel, ((EditText) screen.findViewById(R.id.et_input_num)).getText().toString());

		assertEquals(screen.getString(R.string.exchange_success), exchange(screen, "MYTH2024B"));
		assertEquals(minutes + 60, balanceMinutes(tel));
		// The reused code gives the failure text containing "exchange code already used". The
		// unknown code gives the failure text containing the app's own wrong-code string.
		assertEquals(screen.getString(R.string.exchange_fail, "exchange code already used"), exchange(screen, "MYTH2024B"));
		assertEquals(screen.getString(R.string.exchange_fail, screen.getString(R.string.exchange_wrong_code)),
				exchange(screen, "NOSUCHCODE"));
		assertEquals(minutes + 60, balanceMinutes(tel));
	}
}
