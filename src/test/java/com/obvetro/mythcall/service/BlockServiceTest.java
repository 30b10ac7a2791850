/*
 * Checks that a created BlockService drops SMS from numbers blacklisted with mode "1" and lets the
 * others through, and that it starts itself again when destroyed. setUp registers a priority-0
 * receiver that plays a later SMS app. Because SMS_RECEIVED is sent as an ordered broadcast, a
 * number reaches the delivered list only if the service did not stop it first. sms builds a PDU
 * for a sender and idles the main looper, so each broadcast is fully handled before the next one.
 */
package com.obvetro.mythcall.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.db.CallDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockServiceTest {

	private Application app;
	/**
	 * Holds the senders whose broadcast got past the service, in arrival order.
	 */
	private final List<String> delivered = new ArrayList<>();

	@Before
	public void setUp() {
		TestServer.get();
		app = RuntimeEnvironment.getApplication();
		// an SMS app after the block service in the ordered SMS_RECEIVED broadcast
		IntentFilter later = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		later.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				delivered.add(intent.getStringExtra("from"));
			}
		}, later);
	}

	/** An incoming GSM SMS-DELIVER PDU from the 11-digit number, text "hi". */
	private void sms(String from) {
		StringBuilder bcd = new StringBuilder();
		// Appending F pads the 11 digits to 12 so they split into pairs, and each pair is written
		// swapped. For example, 13912340701F becomes 3119320407F1.
		String digits = from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			bcd.append(digits.charAt(i + 1)).append(digits.charAt(i));
		}
		String hex = "00" + "04" + "0B81" + bcd + "0000" + "62101261000000" + "02E834";
		// The leading "01" keeps BigInteger from dropping the PDU's leading zero byte; copyOfRange
		// then strips that extra byte again.
		byte[] pdu = new BigInteger("01" + hex, 16).toByteArray();
		pdu = java.util.Arrays.copyOfRange(pdu, 1, pdu.length);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu }).putExtra("from", from);
		// The from extra lets the later receiver record the sender without parsing the PDU.
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void blacklistedSmsIsStoppedByMode() {
		CallDatabase db = new CallDatabase(app);
		db.addBlacklist("13912340701", "1"); // block SMS, as the block dialog stores it
		db.addBlacklist("13912340702", "2"); // block calls only
		// The service is only created, not started, and it screens the SMS below in that state.
		ServiceController<BlockService> service = Robolectric.buildService(BlockService.class).create();

		sms("13912340701");
		sms("13912340702");
		sms("13912340703");
		// Mode "1" stops the SMS, mode "2" blocks calls only, and an unlisted number passes, so
		// two of the three arrive.
		assertEquals(java.util.Arrays.asList("13912340702", "13912340703"), delivered);

		// it starts itself again when stopped
		service.destroy();
		assertEquals(BlockService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
