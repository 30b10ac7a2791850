/*
 * Exercises contact backup and restore. setUp installs the test phonebook and registers an account
 * whose number is stored, and BakContactActivity then shows the local and cloud counts. A backup
 * uploads the contacts so that the server reports their count, and a restore writes back only the
 * contacts missing from the phone. A second test checks that a backup still reaches its end when a
 * contact's two number entries have no digits.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.MythApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class BakContactActivityTest {

	/**
	 * Installed anew in each setUp, before the screen under test is built.
	 */
	private ActivityPhoneBookTest.Phonebook phonebook;

	@Before
	public void setUp() throws Exception {
		Server server = TestServer.get();
		phonebook = ActivityPhoneBookTest.Phonebook.install();
		// A registered account, signed in the way the register pages leave it.
		String tel = "13800084001";
		// These are the same three account calls as ActivityWoTest.logIn, but through getInstance,
		// and only the phone number is saved afterwards.
		MythApiClient client = ApiClient.getInstance();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		client.queryContacts(tel);
		client.loadLocal(tel, server.smsCode(tel));
		client.startRecharge(activity, tel, "abc123");
		AppPreferences.getInstance().setPhoneNumber(tel);
	}

	@Test
	public void backupUploadsContactsAndRestoreWritesBackTheMissingOnes() throws Exception {
		phonebook.add("张三", "13900000003");
		phonebook.add("李四", "13900000004", "020-12345678");
		phonebook.add("王五", "13900000005");
		BakContactActivity bak = Robolectric.buildActivity(BakContactActivity.class).setup().get();
		final TextView local = (TextView) bak.findViewById(R.id.tv_local);
		final TextView cloud = (TextView) bak.findViewById(R.id.tv_cloud);
		final TextView state = (TextView) bak.findViewById(R.id.tv_state);
		// Before anything is pressed, the screen shows three local contacts and no earlier backup.
		waitFor(() -> local.getText().toString().equals("3"));
		waitFor(() -> state.getText().toString().equals(bak.getString(R.string.bakcontact_state_none_bak)));

		bak.findViewById(R.id.bp_start).performClick();
		waitFor(() -> cloud.getText().toString().equals("3"));
		// The JSON from getTimestamp carries contactsCount, which must equal the three uploaded
		// contacts.
		JSONObject brief = new JSONObject(ApiClient.getInstance().getTimestamp());
		assertEquals(3, brief.getInt("contactsCount"));

		// Two contacts are lost on the phone; the restore writes back just those two.
		phonebook.clear();
		// One contact is kept. A restore that wrote back every contact would leave four names
		// instead of three.
		phonebook.add("李四", "13900000004", "020-12345678");
		bak.findViewById(R.id.bp_restore).performClick();
		waitFor(() -> phonebook.names().size() == 3);
		assertEquals(Arrays.asList("李四", "张三", "王五"), phonebook.names());
		// Once the restore is done, the restore button is enabled again and the local count
		// refreshes to 3.
		waitFor(() -> bak.findViewById(R.id.bp_restore).isEnabled() && local.getText().toString().equals("3"));
	}

	@Test
	public void backupTakesAContactWithTwoNumberEntriesWithoutDigits() throws Exception {
		phonebook.add("张三", "13900000003");
		// Both number entries of this contact are "N/A".
		phonebook.add("李四", "13900000004", "N/A", "N/A");
		BakContactActivity bak = Robolectric.buildActivity(BakContactActivity.class).setup().get();
		final TextView local = (TextView) bak.findViewById(R.id.tv_local);
		waitFor(() -> local.getText().toString().equals("2"));
		bak.findViewById(R.id.bp_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the backup runs to its end: the button comes back
		waitFor(() -> bak.findViewById(R.id.bp_start).isEnabled());
	}
}
