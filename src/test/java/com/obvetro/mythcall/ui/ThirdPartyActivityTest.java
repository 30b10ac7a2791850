/*
 * Exercises the script-facing parts of ThirdPartyActivity. InstallAPP hands the URL to
 * WVLoadService, which downloads the file, posts a notification and opens it as a package archive.
 * The same call from a non-main thread without storage permission first asks for it. The WebView's
 * clients also handle a geolocation prompt and a mailto link. Each test builds its own activity,
 * and the service is run by hand from the intent the activity started.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.service.WVLoadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyActivityTest {

	@Test
	public void pagesInstallCallDownloadsTheApkWithANotificationAndOpensIt() throws Exception {
		// The APK is served by the test server, so the download goes over HTTP to it.
		String url = TestServer.get().baseUrl() + "/apps/game.apk";
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage permission is granted and a downloads-provider package is registered before the
		// page starts; the next test, without the grant, gets a permission prompt instead.
		PackageInfo downloads = new PackageInfo();
		downloads.packageName = "com.android.providers.downloads";
		shadowOf(app.getPackageManager()).installPackage(downloads);

		ThirdPartyActivity page = Robolectric.buildActivity(ThirdPartyActivity.class).setup().get();
		page.InstallAPP(url); // the page's script calls android.InstallAPP(url)
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(url, start.getStringExtra(WVLoadService.URL_KEY));

		// startCommand passes flags 0 and start id 1; the download finishes later, so the test
		// waits for the resulting activity start.
		Robolectric.buildService(WVLoadService.class, start).create().startCommand(0, 1);
		ActivityPhoneBookTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", open.getType());
		// A non-empty file at the intent's path shows the bytes were written before the file was
		// opened.
		assertTrue(new File(open.getData().getPath()).length() > 0);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertTrue(shadowOf(notifications).size() > 0);
	}

	@Test
	public void installFromThePageBridgeAsksForStorageFirst() throws Exception {
		ThirdPartyActivity page = Robolectric.buildActivity(ThirdPartyActivity.class).setup().get();
		// the WebView calls the page's bridge on its own thread, not the main one
		Thread bridge = new Thread(() -> page.InstallAPP(TestServer.get().baseUrl() + "/apps/game.apk"));
		// join waits for the bridge thread, and the main-looper idle after it runs whatever that
		// thread posted, so the dialog exists before it is read.
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog asked = ShadowDialog.getLatestDialog();
		assertTrue(asked != null && asked.isShowing());
		assertEquals(page.getString(R.string.warning_storage_permis),
				((TextView) asked.findViewById(R.id.tv_message)).getText().toString());
	}

	@Test
	public void aPageGetsTheLocationOnlyWhenTheUserAllowsItAndAMailLinkWithNoMailAppKeepsThePage() {
		ThirdPartyActivity page = Robolectric.buildActivity(ThirdPartyActivity.class).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wv_third_party);
		// A one-element array lets the lambda record the decision; null means no answer yet.
		final Boolean[] allowed = { null };
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://page.example",
				(origin, allow, retain) -> allowed[0] = allow);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is decided until the user answers the dialog.
		assertNull(allowed[0]);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		// Cancel denies, so the callback receives false.
		assertEquals(Boolean.FALSE, allowed[0]);

		// With checkActivities(true), startActivity fails for intents no activity can resolve, as
		// with no mail app installed; the client still returns true, so the WebView keeps the
		// page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:someone@page.example"));
	}
}
