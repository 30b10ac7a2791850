/*
 * Tests EarnCallFareActivity against the test server, using the login, balance, dialog and idle
 * helpers of FinalActivityTest. tile finds a grid tile by its title, shareByWeChat plays a
 * finished share, and commentInMarket goes to the market and comes back by cycling the lifecycle.
 * The cases cover a sign-in worth 5 minutes and a share worth 10, and a monthly claim date that
 * survives a share-state update. They also cover the invite tile with no code after the home
 * screen is destroyed, a refused comment reward, and leaving before the comment claim is due.
 */
package com.obvetro.mythcall.ui;

import static com.obvetro.mythcall.ui.FinalActivityTest.await;
import static com.obvetro.mythcall.ui.FinalActivityTest.balanceMinutes;
import static com.obvetro.mythcall.ui.FinalActivityTest.dialogMessage;
import static com.obvetro.mythcall.ui.FinalActivityTest.fromWoTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.wxapi.WXEntryActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class EarnCallFareActivityTest {

	private Server server;

	@Before
	public void setUp() {
		server = TestServer.get();
	}

	/** The tile of the earn-minutes grid with this title (click its R.id.rl_title). */
	static View tile(EarnCallFareActivity screen, int titleId) {
		// Tiles are built through the adapter instead of read from laid-out children. Each call
		// makes fresh views, so callers click views of the tile returned.
		GridView grid = (GridView) screen.findViewById(R.id.mgv_earnCallFare);
		String title = screen.getString(titleId);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (title.equals(((TextView) tile.findViewById(R.id.tv_title)).getText().toString())) {
				return tile;
			}
		}
		// An unknown title fails the test here rather than with a null pointer later.
		throw new AssertionError("no tile " + title);
	}

	/** The message of the latest WarningDialog toast, "" while none was shown. */
	static String toastMessage() {
		// Reads R.id.tv_message from the toast's custom view, so it works only for toasts built
		// with that layout.
		return ShadowToast.getLatestToast() == null ? ""
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message)).getText().toString();
	}

	/**
	 * With WeChat installed, clicks the view that opens the share sheet and picks WeChat (or
	 * WeChat Moments where the sheet offers only that); WeChat then reports the share done (as
	 * WXEntryActivity does).
	 */
	static void shareByWeChat(View opener) {
		Application app = RuntimeEnvironment.getApplication();
		// Registering a package under this name with the package manager makes the share target
		// appear installed.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = wechat.packageName;
		shadowOf(app.getPackageManager()).installPackage(wechat);
		opener.performClick();
		PopupWindow sheet = shadowOf(app).getLatestPopupWindow();
		GridView platforms = (GridView) sheet.getContentView().findViewById(R.id.gv_platforms);
		// The first platform whose name matches either share label is clicked, and the loop stops
		// there.
		for (int i = 0; i < platforms.getAdapter().getCount(); i++) {
			View platform = platforms.getAdapter().getView(i, null, platforms);
			String name = ((TextView) platform.findViewById(R.id.tv_name)).getText().toString();
			if (name.equals(app.getString(R.string.share_wechat)) || name.equals(app.getString(R.string.share_wechat_moment))) {
				platform.performClick();
				break;
			}
		}
		Intent share = shadowOf(app).getNextStartedActivity();
		// The pick must start QQShareActivity; setting it up runs its lifecycle.
		assertEquals(QQShareActivity.class.getName(), share.getComponent().getClassName());
		Robolectric.buildActivity(QQShareActivity.class, share).setup();
		// The broadcast with the action in WXEntryActivity.b reports the share as done; idling
		// lets the screen react and ask for the reward.
		app.sendBroadcast(new Intent(WXEntryActivity.b));
		FinalActivityTest.idle();
	}

	@Test
	public void signInAndShareAddMinutesOncePerDay() throws Exception {
		String tel = "13800110301";
		FinalActivityTest.login(server, tel);
		// The starting balance is read from the server, so rewards are checked as differences: +5
		// after sign-in and 5 + 10 = 15 after the share.
		int minutes = balanceMinutes(tel);
		Intent intent = fromWoTab(R.id.layout_invite);
		EarnCallFareActivity screen = Robolectric.buildActivity(EarnCallFareActivity.class, intent).setup().get();

		View sign = screen.findViewById(R.id.ll_showSignState);
		sign.performClick();
		// The "google" channel asks once before any reward video; agreeing signs in.
		assertEquals(screen.getString(R.string.warning_msg_before_watch_video), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// The congratulation text filled with "5" is the dialog the sign-in shows on success.
		String signed = screen.getString(R.string.congraulations_for_you_to_achieve, "5");
		await(() -> dialogMessage().equals(signed));
		assertEquals(minutes + 5, balanceMinutes(tel));
		// After the sign-in, the sign entry no longer takes clicks.
		assertFalse(sign.isClickable());

		shareByWeChat(tile(screen, R.string.share).findViewById(R.id.rl_title));
		String shared = screen.getString(R.string.congraulations_for_you_to_achieve, "10");
		await(() -> dialogMessage().equals(shared));
		assertEquals(minutes + 15, balanceMinutes(tel));
		// The share tile's subtitle changes to the shared label.
		assertEquals(screen.getString(R.string.shared),
				((TextView) tile(screen, R.string.share).findViewById(R.id.tv_subTitle)).getText().toString());
	}

	@Test
	public void shareStateKeepsTheMonthlyClaimDate() throws Exception {
		FinalActivityTest.login(server, "13800110302");
		EarnCallFareActivity screen = Robolectric.buildActivity(EarnCallFareActivity.class,
				fromWoTab(R.id.layout_invite)).setup().get();
		// The broadcast sets the last monthly claim date. The following updateShareState passes a
		// different date, and the hint must still end with the month and day from the broadcast.
		screen.sendBroadcast(new Intent("com.obvetro.mythcall.ui.EarnCallFareActivity.AvailableChangeFromMonthlyGiveAction")
				.putExtra("ExtraLastVipGetMinDate", "2020-03-04 10:00:00"));
		FinalActivityTest.idle();
		screen.updateShareState(0, "2020-05-06 10:00:00");
		FinalActivityTest.idle();
		String hint = ((TextView) tile(screen, R.string.monthly_donate).findViewById(R.id.tv_hint)).getText().toString();
		assertTrue(hint, hint.endsWith(screen.getString(R.string.monthly_donate_notice_got, "03.04")));
	}

	@Test
	public void inviteWithNoCodeSaysTryLaterWhenTheMeTabIsGone() throws Exception {
		FinalActivityTest.login(server, "13800110303");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().getTabView().selectTabType(HomeTabType.WO);
		Intent intent = FinalActivityTest.clickWo(home.get(), R.id.layout_invite);
		home.destroy(); // the system ends the home; the earn screen is then restored alone
		// An empty invite code, with no home screen left, must lead to the try-later toast when
		// the invite tile is tapped.
		AppPreferences.getInstance().setInviteCode("");
		EarnCallFareActivity screen = Robolectric.buildActivity(EarnCallFareActivity.class, intent).setup().get();
		tile(screen, R.string.invite).findViewById(R.id.rl_title).performClick();
		// The expected toast joins the fail-to-share text and the try-later text, in that order.
		String tryLater = screen.getString(R.string.fail_to_share) + screen.getString(R.string.loading_invitecode_try_later);
		await(() -> tryLater.equals(toastMessage()));
	}

	/** Taps the comment tile, goes to the market and comes back to the screen. */
	static void commentInMarket(ActivityController<EarnCallFareActivity> screen) {
		tile(screen.get(), R.string.comment_todo).findViewById(R.id.rl_title).performClick();
		// OK on the dialog leaves for the market.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Pausing and stopping, then restarting, starting and resuming, plays leaving the app and
		// coming back, which the tests below expect to begin the comment claim.
		screen.pause().stop().restart().start().resume();
	}

	@Test
	public void failedCommentRewardHidesTheLoadingDialog() throws Exception {
		FinalActivityTest.login(server, "13800110304");
		ActivityController<EarnCallFareActivity> screen = Robolectric.buildActivity(EarnCallFareActivity.class,
				fromWoTab(R.id.layout_invite)).setup();
		// Claimed elsewhere meanwhile: the screen's claim is refused.
		ApiClient.getInstance().commentGetMinutes(AppPreferences.getInstance().getUserId());
		commentInMarket(screen);
		// The refused claim shows a toast that starts with the fail-to-comment text, and the
		// loading dialog must then be hidden.
		await(() -> toastMessage().startsWith(screen.get().getString(R.string.fail_to_comment)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingBeforeTheCommentClaimIsDueCancelsIt() throws Exception {
		FinalActivityTest.login(server, "13800110305");
		ActivityController<EarnCallFareActivity> screen = Robolectric.buildActivity(EarnCallFareActivity.class,
				fromWoTab(R.id.layout_invite)).setup();
		commentInMarket(screen);
		// The latest dialog is kept so the test can prove that no newer dialog appears later.
		Dialog market = ShadowDialog.getLatestDialog();
		screen.pause().stop().destroy();
		// Nine seconds of main-looper time pass beyond the claim's delay. Because the screen was
		// destroyed first, no new dialog is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertSame(market, ShadowDialog.getLatestDialog());
	}
}
