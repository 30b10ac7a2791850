/*
 * Exercises the MythApiClient calls behind registration, login, balance and contact backup against
 * the test server. Registration runs in a fixed order: checkResult, queryContacts so the server
 * issues an SMS code, loadLocal with that code, then startRecharge. register repeats that order
 * for the other tests. Failures arrive as AppException, whose message wraps the server's reason in
 * a localized string. Each test uses its own number, so none depends on an account another test
 * created.
 */
package com.obvetro.mythcall.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.IFSinContact;
import com.obvetro.mythcall.models.ReturnBalanceInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class MythApiClientTest {

	private Server server;
	private MythApiClient client;
	private Activity activity;

	@Before
	public void setUp() {
		server = TestServer.get();
		client = ApiClient.getInstance();
		// A plain activity gives the calls their Context and the string resources for expected
		// messages.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Registers tel with password pw the way the register pages call the client. */
	public static void register(MythApiClient client, Server server, Activity activity, String tel, String pw) throws Exception {
		// 1 means the number is still free, so a reused number fails here rather than later.
		assertEquals(1, client.checkResult(tel));
		client.queryContacts(tel);
		// server.smsCode reads the code the server issued for tel, in place of the SMS a user
		// would receive.
		assertEquals("0", new JSONObject(client.loadLocal(tel, server.smsCode(tel))).getString("resultCode"));
		client.startRecharge(activity, tel, pw);
	}

	@Test
	public void registerNeedsTheSmsCodeAndTakesTheNumber() throws Exception {
		String tel = "13800071001";
		assertEquals(1, client.checkResult(tel));
		try {
			// Before the SMS step the number is unverified, so startRecharge must throw with
			// register_fail.
			client.startRecharge(activity, tel, "abc123");
			fail("created without a verified number");
		} catch (AppException e) {
			assertEquals(activity.getString(R.string.register_fail, "number not verified"), e.getMessage());
		}
		client.queryContacts(tel);
		String code = server.smsCode(tel);
		assertNotNull(code);
		// Chooses a code sure to differ from the real one: "111111" if the real code is "000000",
		// otherwise "000000".
		JSONObject wrong = new JSONObject(client.loadLocal(tel, code.equals("000000") ? "111111" : "000000"));
		assertEquals("wrong verify code", wrong.getString("reason"));
		assertEquals("0", new JSONObject(client.loadLocal(tel, code)).getString("resultCode"));
		client.startRecharge(activity, tel, "abc123");
		assertTrue(AppPreferences.getInstance().getBoolean("has_logined_background"));
		// Once registered, checkResult turns from 1 to 0 for the same number.
		assertEquals(0, client.checkResult(tel));
	}

	@Test
	public void loginChecksPasswordAndGivesTheServersReason() throws Exception {
		String tel = "13800071002";
		register(client, server, activity, tel, "abc123");
		// startPayment with the right password logs in and sets has_logined_background.
		client.startPayment(activity, tel, "abc123");
		assertTrue(AppPreferences.getInstance().getBoolean("has_logined_background"));
		try {
			client.startPayment(activity, tel, "wrong1");
			fail("wrong password accepted");
		} catch (AppException e) {
			assertEquals(activity.getString(R.string.login_fail, "account or psw wrong"), e.getMessage());
		}
		try {
			// For an unknown number, the server's reason includes the number itself.
			client.startPayment(activity, "13800071999", "abc123");
			fail("unknown number accepted");
		} catch (AppException e) {
			assertEquals(activity.getString(R.string.login_fail, "account invalid 13800071999"), e.getMessage());
		}
	}

	@Test
	public void balanceIsParsedIntoReturnBalanceInfo() throws Exception {
		String tel = "13800071003";
		register(client, server, activity, tel, "abc123");
		ReturnBalanceInfo info = ApiClient.parseBalanceInfo(client.getBalance(tel));
		assertEquals("0", info.getResultCode());
		// A freshly registered account reports 30 balance minutes and VIP level 0.
		assertEquals("30", info.getBalanceMinutes());
		assertEquals("0", info.getVipLevel());
	}

	@Test
	public void contactsBackupRoundTrip() throws Exception {
		String tel = "13800071004";
		register(client, server, activity, tel, "abc123");
		// The backup calls below take no account number, so the account is stored in preferences
		// first.
		AppPreferences.getInstance().setPhoneNumber(tel);
		IFSinContact contact = new IFSinContact("1", "Zhang San");
		ArrayList<HashMap<String, String>> phones = new ArrayList<>();
		HashMap<String, String> phone = new HashMap<>();
		// One phone entry: type "2" under mt and the number, dashes included, under mo.
		phone.put("mt", "2");
		phone.put("mo", "139-0000-1111");
		phones.add(phone);
		contact.updateInfo(phones, null, "", "", "", "San", "", "Zhang");
		ArrayList<IFSinContact> added = new ArrayList<>();
		added.add(contact);

		assertEquals("0", new JSONObject(client.mergeContacts(added, null)).getString("resultCode"));
		JSONObject brief = new JSONObject(client.getTimestamp());
		assertEquals(1, brief.getInt("contactsCount"));
		assertTrue(brief.getString("lastUpdateTime").length() > 0);
		JSONArray back = new JSONObject(client.queryUserContacts(1)).getJSONArray("contactsInfo");
		assertEquals(1, back.length());
		IFSinContact restored = new IFSinContact();
		// resolve returns "" when the JSON fills the contact. The number comes back digits only:
		// 139-0000-1111 becomes 13900001111.
		assertEquals("", restored.resolve(back.getJSONObject(0)));
		assertEquals("San", restored.getFn());
		assertEquals("13900001111", restored.getMa().get(0).get("mo"));
	}
}
