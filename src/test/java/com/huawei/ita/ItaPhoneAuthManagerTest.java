/*
 * Checks that ItaPhoneAuthManager reports its init and pre-fetch results only through the
 * listeners passed in. It runs init first with nothing listening on the configured port, then
 * against a local Server on that port. The singleton is reused across both init calls, so the
 * second call's outcome and the SDK's app id show the state that init leaves behind.
 */
package com.huawei.ita;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.huawei.ita.model.AuthRequest;

import server.Server;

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
		// The auth server of the asset ita_config.properties: the server stand-in on its default port.
		assertEquals("http://127.0.0.1:8086/ita/config",
				new AuthRequest("app-key", RuntimeEnvironment.getApplication()).buildUrl(false, RuntimeEnvironment.getApplication()));
		auth.init(RuntimeEnvironment.getApplication(), "app-key", false, (code, msg) -> init.add(code + " " + msg));
		// init answers asynchronously, so the test polls until the listener has added its entry
		// before checking it.
		waitFor(() -> !init.isEmpty());
		assertEquals("[1007 Network error]", init.toString());

		Server server = Server.start(8086);
		// The finally block stops the server even if the wait throws.
		try {
			init.clear();
			auth.init(RuntimeEnvironment.getApplication(), "app-key", false, (code, msg) -> init.add(code + " " + msg));
			waitFor(() -> !init.isEmpty());
		} finally {
			server.stop();
		}
		assertEquals(1, init.size());
		assertEquals("1022", init.get(0).split(" ")[0]);
		assertEquals("app-key", OneKeyLoginManager.getInstance().getAppId());

		List<String> pre = new ArrayList<>();
		auth.getPrePhoneInfo((code, msg) -> pre.add(code + " " + msg));
		assertEquals("[1023 User preLogin failed]", pre.toString());
	}
}
