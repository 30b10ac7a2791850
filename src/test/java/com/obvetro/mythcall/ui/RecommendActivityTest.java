/*
 * Tests the recommended-apps screen and its download service against the test server. The first
 * test reads the single app listed by the server. Before any APK exists, the row's button starts
 * LoadingService with the URL, package and app name. Once an APK is present under the expected
 * name, the button asks for the unknown-sources setting while installs are disallowed. When that
 * setting returns allowed, it opens the installer on a FileProvider URI. The second test starts
 * LoadingService directly with installs disallowed and expects it to open the same setting.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.provider.MyFileProviderTest;
import com.obvetro.mythcall.service.LoadingService;
import com.obvetro.mythcall.utils.FileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

	private String base;

	@Before
	public void setUp() {
		// The test server's base URL, which the expected download URL is built from.
		base = TestServer.get().baseUrl();
		// Runs before each test so no cached provider paths carry over between tests.
		MyFileProviderTest.clearPathCache();
	}

	@Test
	public void appsFromTheServerAreListedDownloadedThenInstalled() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
		RecommendActivity screen = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.lv_recomendList);
		// The list comes from the server after setup, so the test waits until the adapter holds
		// exactly the one app.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The row is built straight from the adapter instead of from laid-out children.
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("知知百科", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		Button action = (Button) row.findViewById(R.id.btn_state);
		assertEquals(screen.getString(R.string.install), action.getText().toString());

		// Not downloaded yet: the download service gets the app.
		action.performClick();
		Intent download = shadowOf(screen).getNextStartedService();
		assertEquals(LoadingService.class.getName(), download.getComponent().getClassName());
		// The download URL is the server base plus the app's APK path.
		assertEquals(base + "/apps/zhizhi.apk", download.getStringExtra(LoadingService.KEY_URL));
		assertEquals("com.example.zhizhi", download.getStringExtra(LoadingService.KEY_PACK_NAME));
		assertEquals("知知百科", download.getStringExtra(LoadingService.KEY_APP_NAME));

		// Downloaded, with installs from this app not yet allowed: the setting is asked for first,
		// then the installer gets the APK through the app's FileProvider.
		File apk = new File(FileStore.getExternalFilesSubDir(screen, "apps"), "知知百科[com.example.zhizhi].apk");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			// The file only needs to exist, so it holds just the ZIP local-header signature.
			out.write(new byte[] { 'P', 'K', 3, 4 });
		}
		// Installs are switched off on the screen's package manager so the click must first ask
		// for permission.
		shadowOf(screen.getPackageManager()).setCanRequestPackageInstalls(false);
		action.performClick();
		// The setting is started for a result, so the screen can carry on when it returns.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		shadowOf(screen.getPackageManager()).setCanRequestPackageInstalls(true);
		// Installs are allowed again before the result is delivered, so the screen proceeds to the
		// installer.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install URI uses the fileProvider authority and the apps_internal path. The file
		// name is passed through Uri.encode because it contains brackets and non-ASCII characters.
		assertEquals("content://com.obvetro.mythcall.fileProvider/apps_internal/"
				+ android.net.Uri.encode("知知百科[com.example.zhizhi].apk"), install.getData().toString());
	}

	@Test
	public void downloadedWithInstallsNotAllowedTheServiceOpensTheSetting() {
		// Set on the application's package manager, since the service is not tied to an activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
		Intent download = new Intent().putExtra(LoadingService.KEY_URL, base + "/apps/zhizhi.apk")
				.putExtra(LoadingService.KEY_PACK_NAME, "com.example.zhizhi").putExtra(LoadingService.KEY_APP_NAME, "知知百科");
		// Flags 0 and start id 1 start the service as a plain start request.
		Robolectric.buildService(LoadingService.class, download).create().startCommand(0, 1);
		// The service finishes its work after startCommand returns, so the test polls with peek,
		// which leaves the intent queued for the get that follows.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
