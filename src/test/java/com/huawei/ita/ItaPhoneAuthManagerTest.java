package com.huawei.ita;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.huawei.ita.model.AuthRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItaPhoneAuthManagerTest {

	@Test
	public void initAndPreFetchReportThroughTheirListeners() throws Exception {
		ItaPhoneAuthManager auth = ItaPhoneAuthManager.getInstance();
		List<String> init = new ArrayList<>();
		// The auth server of the asset ita_config.properties is the server stand-in's default address,
		// which does not run here (and refuses the request where it runs): the config request fails.
		assertEquals("http://127.0.0.1:8086/app/api/Account_login.do",
				new AuthRequest("app-key", RuntimeEnvironment.getApplication()).buildUrl(false, RuntimeEnvironment.getApplication()));
		auth.init(RuntimeEnvironment.getApplication(), "app-key", false, (code, msg) -> init.add(code + " " + msg));
		for (int i = 0; i < 250 && init.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("[1007 Network error]", init.toString());

		List<String> pre = new ArrayList<>();
		auth.getPrePhoneInfo((code, msg) -> pre.add(code + " " + msg));
		assertEquals("[1023 User preLogin failed]", pre.toString());
	}
}
