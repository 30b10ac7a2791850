package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.service.SipService;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** A private switch of the SIP stand-in (it keeps mute and speaker to itself). */
	private static boolean flag(SipService sip, String name) throws Exception {
		java.lang.reflect.Field f = SipService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(sip);
	}

	@Test
	public void sipCallShowsStateAndControlsReachService() throws Exception {
		ActivityWaitingTest.logIn(server, "13800070201");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		// the SIP stand-in, served to every bindService on it
		SipService sip = Robolectric.buildService(SipService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), sip.onBind(null));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		ActivityDialer.dialWithPermission("13912340201", home);
		shadowOf(Looper.getMainLooper()).idle();
		Intent inCall = ActivityWaitingTest.nextStarted(InCallActivity.class);
		assertEquals("13912340201", inCall.getStringExtra(InCallActivity.EXTRA_CALL_NUMBER));
		Intent start = ActivityWaitingTest.nextService(SipService.class);
		ActivityController<InCallActivity> controller = Robolectric.buildActivity(InCallActivity.class, inCall).setup();
		InCallActivity screen = controller.get();

		// the service starts, the account registers and is bound: the call goes out and the host opens the call UI
		sip.onStartCommand(start, 0, 1);
		Intent ui = null;
		for (int i = 0; i < 100 && ui == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && SipService.ACTION_SIP_CALL_UI.equals(next.getAction())) {
				ui = next;
			}
			Thread.sleep(20);
		}
		SipCallSession placed = ui.getParcelableExtra(SipService.EXTRA_CALL_INFO);
		assertTrue(placed.getRemoteContact(), placed.getRemoteContact().contains("13912340201@"));
		controller.newIntent(ui);
		shadowOf(Looper.getMainLooper()).idle();
		TextView state = screen.findViewById(R.id.tv_callState);
		assertEquals(screen.getString(R.string.calling), state.getText().toString());

		// the far end answers: the timer replaces the state text
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SipService.RING_DELAY_MS + SipService.ANSWER_DELAY_MS));
		assertEquals(screen.getString(R.string.zhengzaitonghua), state.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.chro_callDur).getVisibility());

		// Robolectric shows no window without real graphics; the timer is told its window is shown
		screen.findViewById(R.id.chro_callDur).dispatchWindowVisibilityChanged(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
		screen.findViewById(R.id.rl_silent).performClick();
		screen.findViewById(R.id.rl_speaker).performClick();
		assertTrue(flag(sip, "microphoneMuted"));
		assertTrue(flag(sip, "speakerOn"));
		// recording starts on the call; stopped within 2 s it is not kept
		ISipService service = ISipService.Stub.asInterface(sip.onBind(null));
		int callId = service.getCalls()[0].getCallId();
		screen.findViewById(R.id.rl_record).performClick();
		assertTrue(service.isRecording(callId));
		screen.findViewById(R.id.rl_record).performClick();
		assertFalse(service.isRecording(callId));
		// the host hands the recording on to the records that PlayRecordActivity lists
		ContentValues recording = new CallDatabase(app).getRecords().get(0);
		assertTrue(recording.getAsString("number").endsWith("13912340201")); // as dialled, with its route prefix
		assertTrue(new File(recording.getAsString("path")).exists());

		// hang up: the service ends the call and the screen closes
		screen.findViewById(R.id.rl_endcall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SipCallSession.InvState.DISCONNECTED, service.getCalls()[0].getCallState());
		ActivityPhoneBookTest.waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());

		// closed, it hands the duration to the dialer, which shows the hang-up summary
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog summary = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.tv_totalValue) != null) {
				summary = d;
			}
		}
		assertEquals("3", ((TextView) summary.findViewById(R.id.tv_totalValue)).getText().toString()); // 2:30 -> 3 minutes
		assertEquals("0.6", ((TextView) summary.findViewById(R.id.tv_saveValue)).getText().toString());
	}
}
