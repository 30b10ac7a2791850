/*
 * Checks that SelectPayAmountActivity lists the recharge packages cached by another screen.
 * FinalActivity is opened first as a logged-in user so it fetches and caches three packages. Then
 * the pay-amount screen is opened and its row labels are compared as a set. The first screen must
 * finish loading before the second starts, since the second is expected to list what was cached.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.FinalActivityTest.await;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class SelectPayAmountActivityTest {

	/**
	 * Shared test server, kept so login can register the user on it.
	 */
	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	@Test
	public void oldRechargeScreenListsTheCachedPackages() throws Exception {
		FinalActivityTest.login(server, "13800111301");
		// The recharge screen of this version fetches the packages and caches them.
		FinalActivity recharge = Robolectric.buildActivity(FinalActivity.class).setup().get();
		ListView fetched = (ListView) recharge.findViewById(R.id.lv_sellPackages);
		// Waits for all three packages so the cache is filled before the second screen reads it.
		await(() -> fetched.getAdapter() != null && fetched.getAdapter().getCount() == 3);

		// Its layout and resources are named by the numeric ids of the other version.
		SelectPayAmountActivity screen = Robolectric.buildActivity(SelectPayAmountActivity.class).setup().get();
		ListView packages = (ListView) screen.findViewById(R.id.amountlist);
		await(() -> packages.getAdapter() != null);
		// A set is compared because the order of the rows is not what this test checks.
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < packages.getAdapter().getCount(); i++) {
			shown.add(((TextView) packages.getAdapter().getView(i, null, packages)).getText().toString());
		}
		assertEquals(new HashSet<>(Arrays.asList("100分钟通话", "350分钟通话", "包月畅打")), shown);
	}
}
