/*
 * Checks that UpdateService broadcasts ACTION_UPDATE when the server offers a newer client, stores
 * the offer under updateInfo, and stays silent once that offered version code is saved as ignored.
 */
package com.obvetro.mythcall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BroadcastKeys;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	/** Runs one update check and waits for its thread to stop the service. */
	private static boolean checkAnnouncesUpdate() throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		ServiceController<UpdateService> c = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		for (int i = 0; i < 250 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Fails here, rather than reporting "no update", when the service did not stop in time.
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (BroadcastKeys.ACTION_UPDATE.equals(sent.getAction())) return true;
		return false;
	}

	@Test
	public void newerClientIsAnnouncedUnlessThatVersionWasIgnored() throws Exception {
		AppPreferences prefs = AppPreferences.getInstance();
		assertTrue(checkAnnouncesUpdate());
		assertFalse(prefs.getBoolean("KEY_BOL_UPDATE_HANDLED"));
		JSONObject info = new JSONObject(prefs.getString("updateInfo"));
		// The server offers version code 200, and that same value is stored as ignored below.
		assertEquals("200", info.getString("clientVersionCode"));

		// With 200 stored under AppPreferences.DEFAULT_VALUE, the next check finds the offer and
		// sends no broadcast.
		prefs.setString(AppPreferences.DEFAULT_VALUE, "200"); // "ignore this version" (TabHomeActivity)
		assertFalse(checkAnnouncesUpdate());
	}
}
