/*
 * Drives AboutActivity against the local server from TestServer. Tapping the version fetches
 * update info and shows its notes in a dialog; confirming downloads the package and starts an
 * installer intent whose content URI must be readable. The agreement and privacy links open pages
 * that load from the server's base URL.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;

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
public class AboutActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	@Test
	public void versionCheckDownloadsAndInstallsTheServersNewerVersion() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.tv_version).performClick();
		// The check finishes asynchronously, so the test polls updateDialog, which is set once the
		// dialog exists.
		ActivityPhoneBookTest.waitFor(() -> about.updateDialog != null);
		Window dialog = ShadowDialog.getLatestDialog().getWindow();
		TextView notes = dialog.findViewById(R.id.tv_message);
		assertTrue(notes.getText().toString(), notes.getText().toString().contains("修复问题"));
		dialog.findViewById(R.id.btn_ok).performClick();
		// The download runs in the background, so the test waits until the install activity has
		// been queued before taking it.
		ActivityPhoneBookTest.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Reading through the content resolver shows the URI resolves to the downloaded file and
		// that the file is not empty.
		try (InputStream apk = about.getContentResolver().openInputStream(install.getData())) {
			assertTrue(apk.readAllBytes().length > 0);
		}
	}

	@Test
	public void agreementAndPrivacyPagesComeFromTheServer() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.tv_agreement).performClick();
		about.findViewById(R.id.tv_policy).performClick();
		// The two clicks queued two started activities in click order, so the first is the
		// agreement page and the second the privacy page.
		for (int i = 0; i < 2; i++) {
			Intent next = shadowOf(about).getNextStartedActivity();
			Class<? extends Activity> page = i == 0 ? AgreementActivity.class : PrivacyActivity.class;
			Activity shown = Robolectric.buildActivity(page, next).setup().get();
			String url = shadowOf((WebView) shown.findViewById(R.id.wv_help)).getLastLoadedUrl();
			// Both pages must load under the server's base URL followed by a slash.
			assertTrue(url, url.startsWith(server.baseUrl() + "/"));
		}
	}
}
