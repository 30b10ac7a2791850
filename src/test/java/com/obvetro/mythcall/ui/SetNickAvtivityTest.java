package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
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
	public void nickNameReachesServerAndMyScreen() throws Exception {
		Server server = TestServer.get();
		MythApiClient client = ApiClient.getInstance();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		String tel = "13800076001";
		MythApiClientTest.register(client, server, host, tel, "abc123");
		AppPreferences.getInstance().setPhoneNumber(tel);
		AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", "86");
		FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ActivityWo wo = new ActivityWo();
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, wo).commitNow();

		SetNickAvtivity nick = Robolectric.buildActivity(SetNickAvtivity.class).setup().get();
		EditText name = (EditText) nick.findViewById(R.id.et_name);
		name.setText("abc");
		nick.findViewById(R.id.btn_save).performClick();
		assertFalse(nick.isFinishing());

		name.setText("Alice");
		nick.findViewById(R.id.btn_save).performClick();
		waitFor(nick::isFinishing);
		assertEquals("Alice", ApiClient.parseBalanceInfo(client.getBalance(tel)).getNickName());
		assertEquals("Alice", FileStore.loadBalanceInfo(nick).getNickName());
		assertEquals("Alice", ((TextView) wo.getView().findViewById(R.id.tv_name)).getText().toString());
	}
}
