/*
 * Follows one outgoing call through the app. dialNumber starts FloatingBoxService with the number
 * as its name and places the call. The box's floating view then opens AdMemoActivity with a note
 * titled for that number and turns the speaker on, closing the memo turns the speaker off, and the
 * close broadcast makes the service stop itself. The call permission, the show-floating preference
 * and the overlay grant are all set before dialing.
 */
package com.obvetro.mythcall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.Note;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.AdMemoActivity;
import com.obvetro.mythcall.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingBoxServiceTest {

	@Before
	public void setUp() {
		TestServer.get();
	}

	@Test
	public void systemCallShowsBoxThatOpensMemoWithSpeaker() {
		Application app = RuntimeEnvironment.getApplication();
		// CALL_PHONE is granted but contacts access is not, so the name extra falls back to the
		// number itself.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		AppPreferences.getInstance().setBooleanObject(AppPreferences.KEY_SHOW_FLOATING, true);
		ShadowSettings.setCanDrawOverlays(true);
		// A bare Activity serves as the context from which dialNumber starts the service and the
		// call.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

		ActivityDialer.dialNumber(caller, "13912340601");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(FloatingBoxService.class.getName(), start.getComponent().getClassName());
		assertEquals("13912340601", start.getStringExtra(FloatingBoxService.EXTRA_NAME)); // no contacts access
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());

		// Built with the intent dialNumber sent, so the service sees the extras put in it.
		ServiceController<FloatingBoxService> box = Robolectric.buildService(FloatingBoxService.class, start)
				.create().startCommand(0, 1);
		WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		View shown = null;
		// The box is added straight to the WindowManager, so it is found among the shadow's added
		// views by its tv_float child. If no such view was added, shown stays null and the click
		// fails.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (v.findViewById(R.id.tv_float) != null) {
				shown = v.findViewById(R.id.tv_float);
			}
		}
		shown.performClick();

		Intent memo = shadowOf(app).getNextStartedActivity();
		assertEquals(AdMemoActivity.class.getName(), memo.getComponent().getClassName());
		assertEquals(app.getString(R.string.call_note_title, "13912340601"),
				((Note) memo.getSerializableExtra(AdMemoActivity.EXTRA_NOTE)).getTitle());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The speaker is already on after the click, before the memo activity is even created.
		assertTrue(audio.isSpeakerphoneOn());
		// closing the memo turns the speaker off again
		Robolectric.buildActivity(AdMemoActivity.class, memo).setup().destroy();
		assertFalse(audio.isSpeakerphoneOn());

		// the close action ends the box for good
		app.sendBroadcast(new Intent(FloatingBoxService.ACTION_CLOSE_SERVICE));
		// The close broadcast is handled on the main looper, which must be idled before checking
		// that the service stopped itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(box.get()).isStoppedBySelf());
	}
}
