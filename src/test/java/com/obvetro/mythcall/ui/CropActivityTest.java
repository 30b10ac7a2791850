/*
 * Runs the portrait change from the "me" tab. After login, a 600x400 red PNG is written to the
 * cache, and the album option is picked from the popup menu. The pick result hands back that file,
 * CropActivity crops it, and its result goes back to the home screen. The test then fetches
 * /head/<tel>.jpg from the server until an image comes back and expects 300x300. Finally it opens
 * the big view in ZoomActivity and checks that the image shown is square.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.ActivityPhoneBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** Taps the option of the portrait menu that is showing. */
	private static void choose(int option) {
		// The latest popup window is taken as the menu just opened, and options are matched by
		// their text rather than their position.
		ViewGroup menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.ll_menu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (((TextView) menu.getChildAt(i)).getText().toString().equals(menu.getContext().getString(option))) {
				menu.getChildAt(i).performClick();
				return;
			}
		}
		// Reached only when no child's text matches the option string.
		throw new AssertionError("no option " + option);
	}

	/** The portrait the server stand-in serves for tel, or null. */
	private Bitmap head(String tel) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/head/" + tel + ".jpg").openConnection();
			try (InputStream in = c.getInputStream()) {
				// A response not typed as an image counts as no portrait yet, so the waiting loop
				// tries again.
				return c.getContentType().startsWith("image/") ? BitmapFactory.decodeStream(in) : null;
			}
		} catch (Exception e) {
			// Connection errors also give null, so the wait keeps polling instead of throwing.
			return null;
		}
	}

	@Test
	public void albumPictureIsCroppedToASquareAndUploadedAsThePortrait() throws Exception {
		String tel = "13800014801";
		ActivityWoTest.logIn(server, tel, "pw4801");
		// Grants the write permission and marks external storage as mounted before the portrait
		// flow starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// 600x400, so the square cut checked below has the shorter side's length halved to 300 in
		// the upload.
		Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		HomeActivity home = ActivityWoTest.openMeTab();
		home.findViewById(R.id.rl_touxiang).performClick();
		choose(R.string.change_portrait);
		choose(R.string.album);
		waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// RESULT_OK with a file URI plays the album's answer: the PNG written above.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// The home screen answers the picked image by starting CropActivity for a result.
		IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
		CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.btn_ok).performClick();
		shadowOf(home).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		// The upload finishes asynchronously, so the test polls the server until it serves an
		// image.
		waitFor(() -> head(tel) != null);
		Bitmap portrait = head(tel);
		assertEquals(300, portrait.getWidth()); // a square cut from the 600x400 picture
		assertEquals(300, portrait.getHeight());

		// its big view opens in ZoomActivity
		home.findViewById(R.id.rl_touxiang).performClick();
		choose(R.string.change_portrait);
		choose(R.string.see_big_image);
		Intent zoom = shadowOf(home).getNextStartedActivity();
		ZoomActivity big = Robolectric.buildActivity(ZoomActivity.class, zoom).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) big.findViewById(R.id.dragImageView)).getDrawable()).getBitmap();
		assertEquals(shown.getWidth(), shown.getHeight());
	}
}
