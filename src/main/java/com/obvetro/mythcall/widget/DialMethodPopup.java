/*
 * Builds and shows a full-screen popup that lets the user choose how to call one number: a plain
 * system call, or one of three app dial modes (free, SIP, callback) laid out as swipeable pages of
 * a ViewPager. The constructor inflates the layout and wires its listeners once, and each show()
 * then reuses that window. show() resets the number and may dial at once, based on the
 * "pref_choose_system_or_free" preference. Otherwise it fills in number details and rates and
 * opens the window. Every app dial button runs checkNumberValid and then canDial, whose chained
 * checks each show a WarningDialog and return false when they stop the call. Number details load
 * in an AsyncTask and the rate loads in a background thread that reports back through
 * CostMessageHandler; the chosen page is kept in the "DIAL_POPUP_SHOW" preference so the popup
 * reopens on the last used mode.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.ActivityWo;
import com.obvetro.mythcall.ui.BaseActivity;
import com.obvetro.mythcall.ui.EarnCallFareActivity;
import com.obvetro.mythcall.ui.FinalActivity;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PhoneCallTask;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.widget.WarningDialog.OnClickCancelBtnListener;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DialMethodPopup {
	private static final int DEFAULT_TYPE = 0;
	/**
	 * Dial modes, also used as page positions modulo 3: with nine pages, positions 0, 3 and 6 are
	 * free, 1, 4 and 7 are SIP, and 2, 5 and 8 are callback.
	 */
	public static final int TYPE_FREE = 0;
	public static final int TYPE_SIP = 1;
	public static final int TYPE_CALLBACK = 2;

	private Activity activity;
	private TextView showHideView;
	private PopupWindow popupWindow;
	private boolean showing = false;
	/**
	 * Both forms come from normalizeDialNumber, without and with the prefix, and show() overwrites
	 * them on each call; the system-call button always uses the prefixed form.
	 */
	private String number, numberWithPrefix;
	private int popupColor;
	/**
	 * Receives rate strings from RateFetchThread and writes them into the cost view on the thread
	 * that created it.
	 */
	private CostMessageHandler costHandler;
	/**
	 * Page views reused by the adapter: nine for the three modes repeated three times, or one
	 * callback page when CHANNEL_ONLY_YOU_ZHI is available.
	 */
	private List<View> pageViews = new ArrayList<View>();
	private PopupPagerAdapter pagerAdapter;
	/**
	 * Loaded on first use and shared by show() and the page listener to animate the swipe hint
	 * arrow.
	 */
	private Animation arrowAnimation;

	/**
	 * Builds the window and its static wiring once; per-call content such as the details text, the
	 * cost text and the current page is set later in show().
	 */
	public DialMethodPopup(final Activity activity, final String number, final int popupColor) {
		this.activity = activity;
		this.number = PhoneCallTask.normalizeDialNumber(number, false);
		this.numberWithPrefix = PhoneCallTask.normalizeDialNumber(number, true);
		this.popupColor = popupColor;
		final boolean highDensity = UiStyleUtils.isHighDensity(activity);

		costHandler = new CostMessageHandler(this);
		View convertView = View.inflate(activity, R.layout.popup_dialmethod, null);
		popupWindow = new PopupWindow(convertView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A background drawable together with setFocusable(true) lets the window take key events
		// and be closed with the Back key.
		popupWindow.setBackgroundDrawable(new ColorDrawable(ApiUtil.getAppColor(R.color.trans)));
		popupWindow.setFocusable(true);
		// Resets the flag for every way the window closes, including the Back key, which does not
		// go through dismiss().
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				showing = false;
			}
		});
		if (!UiStyleUtils.statusBarSkipped) {
			convertView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		RelativeLayout parent = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
		// Tapping the root layout, outside the menu, closes the popup.
		parent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		TextView noticeTextView = (TextView) convertView.findViewById(R.id.tv_notice);
		showAnnouncement(activity, noticeTextView);
		ApiUtil.setViewBackground(
				noticeTextView,
				UiStyleUtils.createFilledRoundDrawable(-2039584, new float[] { UiStyleUtils.dpToPixel(activity,
						5) }));

		ImageView imgDialout = (ImageView) convertView.findViewById(R.id.iv_dialout);
		imgDialout.setImageBitmap(UiStyleUtils.tintResourceBitmap(activity, R.drawable.dialer_dialout, -8158333));
		final TextView detailTextView = (TextView) convertView.findViewById(R.id.tv_detail);
		detailTextView.setText("");

		final TextView costTextView = (TextView) convertView.findViewById(R.id.tv_cost);
		String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");

		// Hidden only for a domestic number when the stored country code is "86"; show()
		// recomputes this visibility on each opening.
		costTextView.setVisibility(!StringMatcher.isInternationalNumber(number) && countryCode.equals("86") ? View.GONE
				: View.VISIBLE);
		costTextView.setText("");

		showHideView = (TextView) convertView.findViewById(R.id.tv_showOrHide);
		ApiUtil.setViewBackground(showHideView,
				UiStyleUtils.createPressedRoundSelector(-2039584, 0xe0e0e0, UiStyleUtils.dpToPixel(activity, 3)));
		showHideView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String canShowCallNumber = AppPreferences.getInstance().getStringValue("Key_CanShowCallerNumber");
				String remainShowCallerNumberDays = AppPreferences.getInstance().getStringValue(
						"Key_RemainShowCallerNumberDays");
				// The show/hide choice dialog opens unless the flag is "0", or is "1" with no days
				// left; for example "1" with "3" days opens it, while "1" with "0" days goes to
				// the notice instead. When the flag is "1", the days string must parse as an
				// integer or Integer.valueOf throws.
				if (!canShowCallNumber.equals("0")
						&& (!canShowCallNumber.equals("1") || Integer.valueOf(remainShowCallerNumberDays) > 0)) {
					String title = activity.getString(R.string.hint);
					String content = activity.getString(R.string.warning_vipchannel_hint);
					String btnText1 = activity.getString(R.string.dialmp_show);
					String btnText2 = activity.getString(R.string.dialmp_hide);
					WarningDialog dialog = new WarningDialog(activity, title, content, btnText1, btnText2, true, true,
							true, 260 + 0, UiStyleUtils.getCurrentBaseColor(activity), true, false);
					dialog.show();

					dialog.setOkListener(new OnClickOkBtnListener() {

						@Override
						public void onClickOkBtn() {
							// Stores "1" for show, which show() reads to pick the button label,
							// then broadcasts the switch action so receivers of it can refresh.
							AppPreferences.getInstance().setString("pref_choose_tc_key", "1");
							showHideView.setText(activity.getString(R.string.dialmp_show));
							Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.SHOW_HIDE_SWITCH");
							activity.sendBroadcast(intent);
						}
					});

					dialog.setCancelListener(new OnClickCancelBtnListener() {

						@Override
						public void onClickCancelBtn() {
							// Stores "2" for hide; any value other than "1" is later labelled as
							// hide.
							AppPreferences.getInstance().setString("pref_choose_tc_key", "2");
							showHideView.setText(activity.getString(R.string.dialmp_hide));
							Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.SHOW_HIDE_SWITCH");
							activity.sendBroadcast(intent);
						}
					});
				} else {
					// Clears the has-shown flag before asking BaseActivity to show the
					// caller-number notice.
					AppPreferences.getInstance().setBooleanObject("Key_CanShowCallerNumber_HasShown", false);
					BaseActivity.showCallerNumberNotice(activity, true, true);
				}
			}
		});

		RelativeLayout closeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_close);
		ImageView closeImageView = (ImageView) convertView.findViewById(R.id.iv_close);
		closeImageView.setImageBitmap(UiStyleUtils.tintResourceBitmap(activity, R.drawable.playrecord_close,
				popupColor));
		closeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		final ViewPager viewPager = (ViewPager) convertView.findViewById(R.id.vp_freeCall);
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(UiStyleUtils.dpToPixel(activity, 5f));
		shape.setColor(popupColor);
		// The pager gets a rounded background in the popup colour; setPopupColor repeats these
		// steps when the colour changes.
		ApiUtil.setViewBackground(viewPager, shape);

		// Under this channel the pager holds a single callback page and no page listener, so
		// neither the saved page nor the swipe hints apply.
		boolean channelOnlyYouZhi = FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI");

		buildPages(activity, popupColor, highDensity, channelOnlyYouZhi);
		pagerAdapter = new PopupPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Keeps up to three pages on either side of the current one attached.
		viewPager.setOffscreenPageLimit(3);
		if (!channelOnlyYouZhi) {
			setupPageListener(activity, viewPager);
		}

		Button buttonTelcall = (Button) convertView.findViewById(R.id.btn_sysCall);
		// The system call skips canDial, so network, frequency and balance checks do not apply;
		// only the number checks do.
		buttonTelcall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断电话号码是否正确
				if (!checkNumberValid(activity, numberWithPrefix, popupColor)) {
					return;
				}

				ActivityDialer.dialNumber(activity, numberWithPrefix);
				dismiss();
			}

		});

		// High-density screens get text sizes one to three points smaller.
		detailTextView.setTextSize(highDensity ? 11 : 12);
		costTextView.setTextSize(highDensity ? 11 : 12);
		showHideView.setTextSize(highDensity ? 10f : 12);
		noticeTextView.setTextSize(highDensity ? 12f : 13);
		buttonTelcall.setTextSize(highDensity ? 13f : 16);
	}

	/**
	 * Runs the pre-dial checks in order (network, call frequency, landline rules, then balance and
	 * recharge) and returns true only if none of them stops the call. Each stopping check shows
	 * its own dialog or opens another screen before returning false. The number is reduced to
	 * digits and plus signs first.
	 */
	public static boolean canDial(final Activity activity, String number, final int popupColor, final int type) {
		number = StringMatcher.digitsOnlyWithPlus(number);
		// With no network the call stops at once and no cached data is read.
		if (!AppPreferences.getInstance().isNetworkConnected()) { // 网络未连接
			String sure = activity.getString(R.string.ok);
			String cancel = activity.getString(R.string.cancel);
			String content = activity.getString(R.string.no_network);
			String title = activity.getString(R.string.hint);
			WarningDialog amd = new WarningDialog(activity, title, content, sure, cancel, true, false, true,
					260 + 0, popupColor, true, true);
			amd.show();
			return false;
		}

		// 频繁检测
		boolean isTooLong = checkCallFrequency(activity);
		if (isTooLong) {
			return false;
		}

		// All later decisions use cached data from FileStore, not fresh server values.
		SparseIntArray vipTotalPayAmounts = FileStore.loadVipTotalPayAmounts(activity);
		SparseArray<Map<String, String>> vipLevelInfo = FileStore.loadVipLevelInfo(activity, true);
		ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(activity);
		Map<String, Object> sysParams = FileStore.loadSysParams(activity);

		// A landline is allowed only when the system parameters hold DIAL_PROMPT_RECHAREG_MIN and
		// the current channel is not a segment of LANDLINE_BAN_CHANNELS, so with no system
		// parameters cached every landline call is refused.
		if (StringMatcher.isLandline(number)) {
			boolean allowLandline = false;
			if (!sysParams.containsKey("DIAL_PROMPT_RECHAREG_MIN")) {
				allowLandline = false;
			} else {
				allowLandline = true;
				if (sysParams.containsKey("LANDLINE_BAN_CHANNELS")) {
					String banChs = (String) sysParams.get("LANDLINE_BAN_CHANNELS");
					String curCh = MyApplication.getInstance().getChannel();
					if (StringMatcher.containsSegment(curCh, banChs)) {
						allowLandline = false;
					}
				}
			}
			if (!allowLandline) {
				String sure = activity.getString(R.string.i_know);
				String cancel = "";
				String content = activity.getString(R.string.landline_ban_hint);
				String title = activity.getString(R.string.hint);
				new WarningDialog(activity, title, content, sure, cancel, true, false, true, 260 + 0, popupColor, true,
						true).show();
				return false;
			}
		}

		// A balance whose string form equals that of a new ReturnBalanceInfo counts as not loaded;
		// the call is then allowed and a balance reload is flagged.
		if (!balanceInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue())) {
			// Under this channel pair the dial is replaced by opening FinalActivity, and the call
			// does not go ahead.
			if (FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI")
					&& !FileStore.isChannelAvailable("CHANNEL_YOUZHI_FREE")) {
				Intent intent = new Intent(activity, FinalActivity.class);
				activity.startActivity(intent);
				return false;
			} else {
				// The suite check runs only when both VIP tables are cached; otherwise a VIP
				// reload is flagged and the check is skipped.
				if (vipTotalPayAmounts.size() > 0 && vipLevelInfo.size() > 0) {
					boolean availableSuites = checkSuite(activity, number, vipLevelInfo, balanceInfo, vipTotalPayAmounts,
							popupColor);
					if (!availableSuites) {
						return false;
					}
				} else {
					// 未拉取套餐信息
					AppPreferences.getInstance().setBooleanObject("should_reload_vip", true);
				}

				boolean balanceOk = checkBalance(activity, balanceInfo, popupColor);
				if (!balanceOk) {
					return false;
				}

				// A true result means the reminder dialog has taken over; its continue button can
				// still place the call later, with the type passed here.
				if (sysParams.containsKey("DIAL_PROMPT_RECHAREG_MIN")) {
					boolean shouldPromptRecharge = promptRecharge(activity, balanceInfo, sysParams, number, popupColor,
							type);
					if (shouldPromptRecharge) {
						return false;
					}
				} else {
					// 更新系统参数
					AppPreferences.getInstance().setBooleanObject("should_reload_system", true);
				}
			}
		} else {
			// 更新账户余额
			AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
		}
		return true;
	}

	/**
	 * Uses the server announcement only when the app locale string equals that of Locale.CHINA and
	 * the parameter is non-empty; a null or empty value falls back to the bundled notice text.
	 */
	private void showAnnouncement(Activity activity, TextView noticeTextView) {
		String dialAnnounceCN = "";
		if (UiStyleUtils.localeToString(UiStyleUtils.getAppLocale()).equals(
				UiStyleUtils.localeToString(Locale.CHINA))) {
			Map<String, Object> sysParams = FileStore.loadSysParams(activity);
			dialAnnounceCN = (String) sysParams.get("TOP_DIAL_ANNOUNCEMENT_CN");
		}
		noticeTextView.setText(TextUtils.isEmpty(dialAnnounceCN) ? activity.getString(R.string.dialmethod_notice)
				: dialAnnounceCN);
	}

	/**
	 * Rejects a number that is empty, outside 2 to 19 characters after stripping, equal to the
	 * user's own stored number, or an emergency number. Each rejection shows a dialog and returns
	 * false.
	 */
	public static boolean checkNumberValid(Activity activity, String number, int popupColor) {
		number = StringMatcher.digitsOnlyWithPlus(number);
		String phoneNumberStr = AppPreferences.getInstance().getPhoneNumber();
		// 校验电话号码
		if (!TextUtils.isEmpty(number) && (number.length() >= 20 || number.length() < 2) || TextUtils.isEmpty(number)) {
			String sure = activity.getString(R.string.ok);
			String cancel = activity.getString(R.string.cancel);
			String content = activity.getString(R.string.please_input_correct_telnumber);
			String title = activity.getString(R.string.hint);
			WarningDialog amd = new WarningDialog(activity, title, content, sure, cancel, true, false, true,
					260 + 0, popupColor, true, true);
			amd.show();
			return false;
		}

		// 校验电话号码是否是本机自己号码
		if (number.equals(phoneNumberStr)) {
			String sure = activity.getString(R.string.ok);
			String cancel = activity.getString(R.string.cancel);
			String content = activity.getString(R.string.cannot_call_self);
			String title = activity.getString(R.string.hint);
			WarningDialog amd = new WarningDialog(activity, title, content, sure, cancel, true, false, true,
					260 + 0, popupColor, true, true);
			amd.show();
			return false;
		}

		boolean emergencyNumber = PhoneNumberUtils.isEmergencyNumber(number);
		if (emergencyNumber) {
			String sure = activity.getString(R.string.ok);
			String cancel = activity.getString(R.string.cancel);
			String content = activity.getString(R.string.cannot_dial_emergency);
			String title = activity.getString(R.string.hint);
			WarningDialog amd = new WarningDialog(activity, title, content, sure, cancel, true, false, true,
					260 + 0, popupColor, true, true);
			amd.show();
			return false;
		}
		return true;
	}

	/**
	 * Keeps a persistent ban flag in preferences. While banned, the ban lifts once the minutes
	 * since the last logged call reach the release duration. While not banned, reaching the
	 * maximum call count within the limit window sets the ban. Returns true, after showing the
	 * wait dialog, when the call must not proceed.
	 */
	public static boolean checkCallFrequency(Context context) {
		boolean isTooLong = false;
		AppPreferences prefs = AppPreferences.getInstance();
		final int callMaxCountOfDuration = prefs.getCallMaxCountOfDuration();
		int callLimitDurationInMiniutes = prefs.getCallLimitDuration();
		int limitReleaseDurationInMiniutes = prefs.getCallLimitReleaseDuration();
		boolean callBanned = prefs.isCallBanned();
		CallDatabase db = new CallDatabase(context);
		if (callBanned) {
			int mins = db.minutesSinceLastCall();
			// For example, with a 30-minute release and 12 minutes since the last call, the ban
			// stays and the dialog reports 18 minutes left.
			if (mins >= limitReleaseDurationInMiniutes) {
				callBanned = false;
				prefs.setCallBanned(callBanned);
			} else {
				isTooLong = true;
				limitReleaseDurationInMiniutes = limitReleaseDurationInMiniutes - mins;
			}
		} else {
			int callCountOfDuration = db.countRecentCalls(callLimitDurationInMiniutes);
			// The check is count >= max, so with a maximum of 5 the sixth attempt in the window is
			// refused and the dialog shows the full release duration.
			if (callCountOfDuration >= callMaxCountOfDuration) {
				isTooLong = true;
				callBanned = true;
				prefs.setCallBanned(true);
			}
		}

		if (isTooLong) {
			String title = context.getString(R.string.hint);
			String content = context.getString(R.string.too_frequent, String.valueOf(limitReleaseDurationInMiniutes));
			String sure = context.getString(R.string.ok);
			String cancel = context.getString(R.string.cancel);
			int baseColor = UiStyleUtils.getCurrentBaseColor(context);
			new WarningDialog(context, title, content, sure, cancel, true, false, true, 260 + 0, baseColor, true, true)
					.show();
		}
		return isTooLong;
	}

	private static boolean checkSuite(Activity activity, String phoneNumber,
			final SparseArray<Map<String, String>> vipLevelInfo, final ReturnBalanceInfo balanceInfo,
			SparseIntArray vipTotalPayAmounts, final int popupColor) {
		// 始终通过
		return true;
	}

	/**
	 * 余额不足
	 * 
	 * @param activity
	 * @param balanceInfo
	 */
	private static boolean checkBalance(final Activity activity, final ReturnBalanceInfo balanceInfo,
			final int popupColor) {
		// Blocks only a user without a suite ("0") whose minutes are zero or below; an empty suite
		// flag means the balance is not loaded, so the call goes ahead and a reload is flagged.
		// balanceMinutes must parse as an integer when the flag is "0".
		String hasSuite = balanceInfo.getHasSuite(); // 是否是VIP用户
		String balanceMinutes = balanceInfo.getBalanceMinutes(); // 用户剩余分钟数
		if (hasSuite.equals("")) {
			// 更新账户余额
			AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
			return true;
		}

		if (hasSuite.equals("0") && Integer.parseInt(balanceMinutes) <= 0) {
			String btnCZ = activity.getString(R.string.activitytype_charge);
			String btnDQ = activity.getString(R.string.setting_earn_money);
			// Under this channel the second button gets no text, and the dialog's second-button
			// flag below becomes false.
			if (FileStore.isChannelAvailable("CHANNEL_HIDE_FREE_MIN")) {
				btnDQ = "";
			}
			String addInfo = "";
			Map<String, Object> sysParams = FileStore.loadSysParams(activity);
			// A missing or empty extra-info parameter becomes "" so the message format never
			// receives null.
			if (sysParams.containsKey("PROMPT_RECHARGE_ADD_INFO")) {
				addInfo = (String) sysParams.get("PROMPT_RECHARGE_ADD_INFO");
				if (TextUtils.isEmpty(addInfo)) {
					addInfo = "";
				}
			}
			String content = activity.getString(R.string.money_not_enough, addInfo);
			String title = activity.getString(R.string.tixing);
			WarningDialog amd = new WarningDialog(activity, title, content, btnCZ, btnDQ, true,
					!TextUtils.isEmpty(btnDQ), true, 260 + 0, popupColor, true, true);
			amd.show();

			amd.setCancelListener(new OnClickCancelBtnListener() {

				@Override
				public void onClickCancelBtn() {
					String countryCode = AppPreferences.getInstance()
							.getStringWithDefault("KEY_STR_COUNTRY_CODE");
					// The earn screen opens only when buildAvailableMinutes yields four entries
					// and the country code is "86"; otherwise the home screen switches to its WO
					// tab.
					if (ActivityWo.buildAvailableMinutes(activity).size() == 4 && !TextUtils.isEmpty(countryCode)
							&& countryCode.equals("86")) {
						Intent focusGen = new Intent(activity, EarnCallFareActivity.class);
						activity.startActivity(focusGen);
					} else {
						HomeActivity.getInstance().selectTab(HomeTabType.WO);
					}
				}
			});

			amd.setOkListener(new OnClickOkBtnListener() {

				@Override
				public void onClickOkBtn() {
					Intent intent = new Intent(activity, FinalActivity.class);
					activity.startActivity(intent);
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Shows a recharge reminder and returns true when a user without a suite has between 1 and the
	 * threshold minutes left, or when a suite user's plan ends within two days. When it returns
	 * false, canDial goes on to allow the call. Missing system parameters or an empty suite flag
	 * only flag reloads.
	 */
	private static boolean promptRecharge(final Activity activity, final ReturnBalanceInfo balanceInfo,
			final Map<String, Object> sysParams, final String number, final int popupColor, final int type) {
		String hasSuite = balanceInfo.getHasSuite(); // 是否是VIP用户
		String balanceExpDate = balanceInfo.getExpireDate(); // 用户有效期
		String balanceMinutes = balanceInfo.getBalanceMinutes(); // 用户剩余分钟数
		// 剩余分钟数提示
		int promptRechargeMin = 0;
		int promptRechargeSuiteDays = 0;
		if (sysParams.containsKey("DIAL_PROMPT_RECHAREG_MIN")) {
			if (hasSuite.equals("")) {
				// 更新系统参数
				AppPreferences.getInstance().setBooleanObject("should_reload_system", true);
				AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
				return false;
			}
			// The threshold parameter must be an integer string or parseInt throws.
			promptRechargeMin = Integer.parseInt((String) sysParams.get("DIAL_PROMPT_RECHAREG_MIN"));

			if (!hasSuite.equals("0")) {
				DateFormat sdf = DateUtil.newChinaDateFormat("yyyy-MM-dd");
				try {
					Date date = new Date(System.currentTimeMillis());
					// Days from now to the expiry date; if the date fails to parse, the count
					// stays 0, which meets the two-day test below.
					promptRechargeSuiteDays = UiStyleUtils.daysBetween(date, sdf.parse(balanceExpDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// For example, a threshold of 10 with 7 minutes left shows the reminder; zero minutes
			// never reaches here because checkBalance stops that case first.
			if ((Integer.parseInt(balanceMinutes) <= promptRechargeMin && Integer.parseInt(balanceMinutes) > 0 && hasSuite
					.equals("0"))
					|| (hasSuite.equals("0") == false && promptRechargeSuiteDays <= 2)) { // 剩余分钟数小于提示值

				String btnDQ2 = activity.getString(R.string.continue_call);

				String addInfo = "";
				if (sysParams.containsKey("PROMPT_RECHARGE_ADD_INFO")) {
					addInfo = (String) sysParams.get("PROMPT_RECHARGE_ADD_INFO");
					if (TextUtils.isEmpty(addInfo)) {
						addInfo = "";
					}
				}
				String btnCZ;
				final String btnDQ;
				String warning;
				if (hasSuite.equals("0") == false && promptRechargeSuiteDays <= 2) {
					warning = activity.getString(R.string.baoyue_not_enough_click_to_achieve_more,
							String.valueOf(promptRechargeSuiteDays), addInfo);
					btnCZ = activity.getString(R.string.activitytype_charge);
					btnDQ = btnCZ;
				} else if (FileStore.isChannelAvailable("CHANNEL_HIDE_FREE_MIN")) {
					warning = activity.getString(R.string.minute_not_enough_click_to_achieve_more, balanceMinutes,
							addInfo);
					btnCZ = activity.getString(R.string.activitytype_charge);
					btnDQ = btnCZ;
				} else {
					warning = activity.getString(R.string.minute_not_enough_click_to_achieve_more, balanceMinutes,
							addInfo);
					btnCZ = activity.getString(R.string.setting_earn_money);
					btnDQ = btnCZ;
				}

				String title = activity.getString(R.string.tixing);
				// The first button leads to charging or earning; the second, "continue call",
				// still places the call.
				WarningDialog amd = new WarningDialog(activity, title, warning, btnDQ, btnDQ2,
						!TextUtils.isEmpty(btnDQ), true, true, 260 + 0, popupColor, true, true);

				amd.show();

				amd.setCancelListener(new OnClickCancelBtnListener() {

					@Override
					public void onClickCancelBtn() {
						// Continuing dials with the method that matches the type canDial was
						// called with, or by callback under CHANNEL_ONLY_YOU_ZHI regardless of
						// type.
						if (FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI")) {
							ActivityDialer.startCallback(number, activity);
						} else {
							if (type == TYPE_FREE) {
								ActivityDialer.dialWithPreferredApp(number, activity);
							} else if (type == TYPE_CALLBACK) {
								ActivityDialer.startCallback(number, activity);
							} else if (type == TYPE_SIP) {
								ActivityDialer.dialWithPermission(number, activity);
							}
						}

					}
				});
				amd.setOkListener(new OnClickOkBtnListener() {

					@Override
					public void onClickOkBtn() {
						// The branch is chosen by comparing button text, so it depends on the earn
						// label string set above.
						if (btnDQ.equals(activity.getString(R.string.setting_earn_money))) {
							String countryCode = AppPreferences.getInstance().getStringWithDefault(
									"KEY_STR_COUNTRY_CODE");
							if (ActivityWo.buildAvailableMinutes(activity).size() == 4 && !TextUtils.isEmpty(countryCode)
									&& countryCode.equals("86")) {
								Intent focusGen = new Intent(activity, EarnCallFareActivity.class);
								activity.startActivity(focusGen);
							} else {
								HomeActivity.getInstance().selectTab(HomeTabType.WO);
							}
						} else {
							Intent intent = new Intent(activity, FinalActivity.class);
							activity.startActivity(intent);
						}
					}
				});
				return true;
			}
		} else {
			// 更新系统参数
			AppPreferences.getInstance().setBooleanObject("should_reload_system", true);
			AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
		}
		return false;
	}

	/**
	 * Jumps to the saved mode index (0 to 2), then on each page change saves position modulo 3 and
	 * updates that page's swipe hint arrow.
	 */
	public void setupPageListener(final Activity activity, final ViewPager viewPager) {
		viewPager.setCurrentItem(AppPreferences.getInstance().getIntWithDefault("DIAL_POPUP_SHOW"));
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int oldPos = AppPreferences.getInstance().getIntWithDefault("DIAL_POPUP_SHOW");
				int newPos = position % 3;
				AppPreferences.getInstance().setInt("DIAL_POPUP_SHOW", newPos);
				String typeLabel = "";
				if (newPos == TYPE_FREE) {
					typeLabel = "KEY_REMIND_TO_SWIPE_ARROW_FREE";
				} else if (newPos == TYPE_SIP) {
					typeLabel = "KEY_REMIND_TO_SWIPE_ARROW_SIP";
				} else if (newPos == TYPE_CALLBACK) {
					typeLabel = "KEY_REMIND_TO_SWIPE_ARROW_CALLBACK";
				}
				// With nine pages every position is already a valid index; the modulo keeps the
				// lookup in range for any other count.
				View contentView = pageViews.get(position % pageViews.size());
				final ImageView toSwipeArrow = (ImageView) contentView.findViewById(R.id.iv_arrow);
				if (!TextUtils.isEmpty(typeLabel)) {
					// The arrow animates only while that mode's remind flag is still true.
					if (AppPreferences.getInstance().getBooleanWithDefault(typeLabel)) {
						toSwipeArrow.setVisibility(View.VISIBLE);
						if (arrowAnimation == null) {
							arrowAnimation = android.view.animation.AnimationUtils.loadAnimation(activity,
									R.anim.popup_vp_anim);
						}
						toSwipeArrow.startAnimation(arrowAnimation);
					} else {
						toSwipeArrow.setVisibility(View.GONE);
						toSwipeArrow.clearAnimation();
					}
				} else {
					toSwipeArrow.setVisibility(View.GONE);
					toSwipeArrow.clearAnimation();
				}

				// 滑动关闭下次箭头提示
				if ((oldPos == TYPE_FREE && newPos == TYPE_SIP) || (oldPos == TYPE_SIP && newPos == TYPE_CALLBACK)
						|| (oldPos == TYPE_CALLBACK && newPos == TYPE_FREE)) {
					String nextAnimationType = "KEY_REMIND_TO_SWIPE_ARROW_CALLBACK";
					if (oldPos == TYPE_FREE) {
						nextAnimationType = "KEY_REMIND_TO_SWIPE_ARROW_FREE";
					} else if (oldPos == TYPE_SIP) {
						nextAnimationType = "KEY_REMIND_TO_SWIPE_ARROW_SIP";
					} else if (oldPos == TYPE_CALLBACK) {
						nextAnimationType = "KEY_REMIND_TO_SWIPE_ARROW_CALLBACK";
					}
					if (AppPreferences.getInstance().getBooleanWithDefault(nextAnimationType)) {
						AppPreferences.getInstance().setBooleanObject(nextAnimationType, false);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Recolours only the pager background and the close icon; other views keep their colours. Does
	 * nothing before the window exists.
	 */
	public void setPopupColor(int color) {
		if (popupWindow != null) {
			popupColor = color;
			View contentView = popupWindow.getContentView();
			ViewPager viewPager = (ViewPager) contentView.findViewById(R.id.vp_freeCall);
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(UiStyleUtils.dpToPixel(activity, 5f));
			shape.setColor(popupColor);
			ApiUtil.setViewBackground(viewPager, shape);

			ImageView closeImageView = (ImageView) contentView.findViewById(R.id.iv_close);
			closeImageView.setImageBitmap(UiStyleUtils.tintResourceBitmap(activity, R.drawable.playrecord_close,
					popupColor));
		}
	}

	public void setThemeColor(int color) {
		setPopupColor(color);
	}

	public void refreshTexts() {
		refreshLabels();
	}

	/**
	 * Resets the texts after a language change: page buttons are labelled by index in the same
	 * three-way pattern buildPages uses for nine pages, and the system-call button and the
	 * announcement are reloaded.
	 */
	public void refreshLabels() {
		if (pageViews != null && pageViews.size() > 0) {
			for (int i = 0; i < pageViews.size(); i++) {
				Button freeCallButton = (Button) pageViews.get(i).findViewById(R.id.btn_freeCall);
				if (i == TYPE_FREE || i == TYPE_FREE + 3 || i == TYPE_FREE + 6) {
					freeCallButton.setText(R.string.free_call);
				} else if (i == TYPE_SIP || i == TYPE_SIP + 3 || i == TYPE_SIP + 6) {
					freeCallButton.setText(R.string.call_setup_sipcall);
				} else if (i == TYPE_CALLBACK || i == TYPE_CALLBACK + 3 || i == TYPE_CALLBACK + 6) {
					freeCallButton.setText(R.string.call_setup_callback);
				}
			}
		}
		if (popupWindow != null) {
			View convertView = popupWindow.getContentView();
			Button buttonTelcall = (Button) convertView.findViewById(R.id.btn_sysCall);
			buttonTelcall.setText(R.string.system_telecall);
			TextView noticeTextView = (TextView) convertView.findViewById(R.id.tv_notice);
			showAnnouncement(activity, noticeTextView);
		}
	}

	/**
	 * Any exception thrown while closing is printed and swallowed, so callers can call this at any
	 * time.
	 */
	public void dismiss() {
		try {
			if (popupWindow != null) {
				showing = false;
				popupWindow.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears and refills pageViews so index i holds page i. Each button closes the popup before
	 * validating, so any refusal dialog appears after the popup is gone.
	 */
	public void buildPages(final Activity activity, final int popupColor, final boolean highDensity,
			boolean channelOnlyYouZhi) {
		// Nine pages repeat the three modes three times; a single page is always the callback
		// mode.
		int count = 3 * 3;
		if (channelOnlyYouZhi) {
			count = 1;
		}
		pageViews.clear();
		for (int i = 0; i < count; i++) {
			View pageView = View.inflate(activity, R.layout.viewpager_dialmethod, null);
			Button freeCallButton = (Button) pageView.findViewById(R.id.btn_freeCall);
			freeCallButton.setTextSize(highDensity ? 13f : 16);

			if (count == 1 || i == TYPE_CALLBACK || i == TYPE_CALLBACK + 3 || i == TYPE_CALLBACK + 6) {
				freeCallButton.setText(R.string.call_setup_callback);
				freeCallButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();

						// 判断电话号码是否正确
						if (!checkNumberValid(activity, number, popupColor)) {
							return;
						}

						if (!canDial(activity, number, popupColor, TYPE_CALLBACK)) {
							return;
						}

						ActivityDialer.startCallback(number, activity);
					}
				});
			} else if (i == TYPE_FREE || i == TYPE_FREE + 3 || i == TYPE_FREE + 6) {
				freeCallButton.setText(R.string.free_call);
				freeCallButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();

						AppPreferences appPrefs = AppPreferences.getInstance();
						String dialKey = appPrefs.getStringWithDefault("pref_choose_dial_key");
						// With dial key "3" and network type 0 the free call uses the prefixed
						// number; show() applies the same rule for its direct-dial path.
						boolean ablampChangeFree = dialKey.equals("3")
								&& AppPreferences.getInstance().getNetworkType() == 0;
						String number2 = ablampChangeFree ? numberWithPrefix : number;

						// 判断电话号码是否正确
						if (!checkNumberValid(activity, number2, popupColor)) {
							return;
						}

						if (!canDial(activity, number2, popupColor, TYPE_FREE)) {
							return;
						}

						ActivityDialer.dialWithPreferredApp(number2, activity);
					}
				});
			} else if (i == TYPE_SIP || i == TYPE_SIP + 3 || i == TYPE_SIP + 6) {
				freeCallButton.setText(R.string.call_setup_sipcall);
				freeCallButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();

						// 判断电话号码是否正确
						if (!checkNumberValid(activity, number, popupColor)) {
							return;
						}

						if (!canDial(activity, number, popupColor, TYPE_SIP)) {
							return;
						}

						ActivityDialer.dialWithPermission(number, activity);
					}
				});
			}
			pageViews.add(i, pageView);
		}
	}

	/**
	 * Stores the new number, then either dials directly or fills and opens the popup. Preference
	 * "4" places a system call and "5" a free call, both without opening the window and without
	 * changing showing. Exceptions anywhere are printed and swallowed.
	 */
	public void show(View anchor, String number) {
		try {
			if (popupWindow != null) {
				this.number = PhoneCallTask.normalizeDialNumber(number, false);
				this.numberWithPrefix = PhoneCallTask.normalizeDialNumber(number, true);

				// 去掉弹出窗口直接根据配置拨号
				String dialKeySystemOrFreeCall = AppPreferences.getInstance().getStringWithDefault(
						"pref_choose_system_or_free");
				// 直接系统电话拨打
				if (dialKeySystemOrFreeCall.equals("4")) {
					if (!checkNumberValid(activity, numberWithPrefix, popupColor)) {
						return;
					}
					ActivityDialer.dialNumber(activity, numberWithPrefix);
					return;
				} else if (dialKeySystemOrFreeCall.equals("5")) {
					// 直接呼拨号
					String dialKey = AppPreferences.getInstance().getStringWithDefault("pref_choose_dial_key");
					boolean ablampChangeFree = dialKey.equals("3")
							&& AppPreferences.getInstance().getNetworkType() == 0;
					String number2 = ablampChangeFree ? numberWithPrefix : this.number;
					if (!checkNumberValid(activity, number2, popupColor)) {
						return;
					}
					if (!canDial(activity, number2, popupColor, TYPE_FREE)) {
						return;
					}
					ActivityDialer.dialWithPreferredApp(number2, activity);
					return;
				}

				showing = true;
				View convertView = popupWindow.getContentView();
				// 号码信息
				TextView detailTextView = (TextView) convertView.findViewById(R.id.tv_detail);
				detailTextView.setText("");
				// A new task runs on each opening, and its result overwrites the details text that
				// was just cleared.
				DetailLoadTask task = new DetailLoadTask(detailTextView, this.number, activity);
				task.execute();

				// 费率信息
				TextView costTextView = (TextView) convertView.findViewById(R.id.tv_cost);
				costTextView.setText("");


				// 获取费率
				if (StringMatcher.isInternationalNumber(number)) {
					RateFetchThread fetchThread = new RateFetchThread(this.number);
					fetchThread.start();

					showHideView.setVisibility(View.GONE);
					costTextView.setVisibility(View.VISIBLE);
				} else {
					if (AppPreferences.getInstance().getStringWithDefault("pref_choose_tc_key").equals("1")) {
						showHideView.setText(activity.getString(R.string.dialmp_show));
					} else {
						showHideView.setText(activity.getString(R.string.dialmp_hide));
					}
					boolean isForceCallNumberShow = AppPreferences.getInstance().getBooleanWithDefault(
							"FORCE_SHOW_NUMBER");
					String countryCode = AppPreferences.getInstance()
							.getStringWithDefault("KEY_STR_COUNTRY_CODE");
					boolean channelOnlyYouZhi = FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI");
					// The show/hide button appears only when showing the number is not forced, the
					// country code is "86" and the channel is not CHANNEL_ONLY_YOU_ZHI.
					showHideView.setVisibility(!isForceCallNumberShow && countryCode.equals("86")
							&& !channelOnlyYouZhi ? View.VISIBLE : View.GONE);

					if (countryCode.equals("86")) {
						costTextView.setVisibility(View.GONE);
					} else {
						RateFetchThread fetchThread = new RateFetchThread(this.number);
						fetchThread.start();
						costTextView.setVisibility(View.VISIBLE);
					}
				}

				// viewpager
				ViewPager viewPager = (ViewPager) convertView.findViewById(R.id.vp_freeCall);
				boolean channelOnlyYouZhi = FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI");

				// 切换到当前选择的选项
				int curChosenPosition = AppPreferences.getInstance().getIntWithDefault("DIAL_POPUP_SHOW");
				// Under this channel the callback mode is used for the hint lookup without being
				// saved.
				if (channelOnlyYouZhi) {
					curChosenPosition = TYPE_CALLBACK;
				} else {
					int currentPageIndex = viewPager.getCurrentItem();
					// Moves to the page of the saved mode within the current group of three; for
					// example item 4 (mode 1) with saved mode 2 goes to 4 + (2 - 1) = 5, and item
					// 7 with saved mode 0 goes to 6.
					if (currentPageIndex % 3 != curChosenPosition) {
						viewPager.setCurrentItem(currentPageIndex + (curChosenPosition - currentPageIndex % 3));
					}
				}

				// Rebuilds the pages when channel availability no longer matches the page count
				// built earlier, then resets the adapter so the pager rereads its count.
				if ((channelOnlyYouZhi && pageViews.size() > 1) || (!channelOnlyYouZhi && pageViews.size() == 1)) {
					final boolean highDensity = UiStyleUtils.isHighDensity(activity);
					buildPages(activity, popupColor, highDensity, channelOnlyYouZhi);
					viewPager.setAdapter(pagerAdapter);
					if (!channelOnlyYouZhi) {
						setupPageListener(activity, viewPager);
					} else {
						viewPager.setCurrentItem(0);
					}
				}

				View contentView = pageViews.get(viewPager.getCurrentItem() % pageViews.size());
				final ImageView toSwipeArrow = (ImageView) contentView.findViewById(R.id.iv_arrow);
				String typeLabel = "";
				if (curChosenPosition == TYPE_FREE) {
					typeLabel = "KEY_REMIND_TO_SWIPE_ARROW_FREE";
				} else if (curChosenPosition == TYPE_SIP) {
					typeLabel = "KEY_REMIND_TO_SWIPE_ARROW_SIP";
				} else if (curChosenPosition == TYPE_CALLBACK) {
					typeLabel = "KEY_REMIND_TO_SWIPE_ARROW_CALLBACK";
				}
				if (!TextUtils.isEmpty(typeLabel)) {
					if (AppPreferences.getInstance().getBooleanWithDefault(typeLabel)) {
						if (arrowAnimation == null) {
							arrowAnimation = android.view.animation.AnimationUtils.loadAnimation(activity,
									R.anim.popup_vp_anim);
						}
						toSwipeArrow.setVisibility(View.VISIBLE);
						toSwipeArrow.startAnimation(arrowAnimation);
					} else {
						toSwipeArrow.setVisibility(View.GONE);
						toSwipeArrow.clearAnimation();
					}
				}

				// 出现动画
				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(100);
				animation.setRepeatCount(0);
				animation.setFillAfter(true);
				animation.setInterpolator(new DecelerateInterpolator());
				LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_menu);
				layout.startAnimation(animation);

				// The window fills its parent, so only the gravity and zero offsets decide
				// placement.
				popupWindow.showAtLocation(anchor, ApiUtil.getStartGravity() | Gravity.TOP, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up details for the number off the UI thread and writes a formatted line into the
	 * details view; only the "local", "formattedNumber" and "timezone" keys of the result are
	 * read.
	 */
	private static class DetailLoadTask extends AsyncTask<Void, Void, Map<String, String>> {

		private TextView detailView;
		private String number;
		private Context context;

		@Override
		protected Map<String, String> doInBackground(Void... arg0) {
			Map<String, String> infoMap = new HashMap<String, String>();
			// A number with a 00 or + prefix other than 0086 or +86 is treated as international
			// and its "country" value is copied to "local"; every other number goes through
			// parseHeaders.
			if (number.startsWith("00") || number.startsWith("+")) {
				if (!number.startsWith("0086") && !number.startsWith("+86")) {
					infoMap = ApiClient.getErrorHelper().parseKeyValues(number);
					infoMap.put("local", infoMap.get("country"));
				} else {
					infoMap = ApiClient.getErrorHelper().parseHeaders(number);
				}
			} else {
				infoMap = ApiClient.getErrorHelper().parseHeaders(number);
			}
			return infoMap;
		}

		public DetailLoadTask(TextView detailView, String number, Context context) {
			super();
			this.detailView = detailView;
			this.number = number;
			this.context = context;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);

			String detailStr = "";
			String local = result.get("local");

			// 判断是否是联系人
			String name = ContactsHelper.getInstance().getNameByNumber(number);
			String fmtNumber = result.get("formattedNumber");
			String localTime = "";
			// The domestic case: any number without a 00 or + prefix, or with 0086 or +86.
			if (!number.startsWith("00") && !number.startsWith("+") || number.startsWith("0086")
					|| number.startsWith("+86")) {
				// A contact name that is just the number, compared as digits and plus signs,
				// counts as no contact.
				if (TextUtils.isEmpty(name)
						|| StringMatcher.digitsOnlyWithPlus(name).equals(StringMatcher.digitsOnlyWithPlus(number))) {
					// 不是联系人
					detailStr = context.getString(R.string.popup_detail_not_contact_inner, fmtNumber, "");
				} else {
					// 是联系人
					detailStr = context.getString(R.string.popup_detail_contact, name, fmtNumber, "");
				}
				detailView.setSingleLine(true);
			} else {
				if (TextUtils.isEmpty(local)) {
					local = context.getString(R.string.unknown_local);
				}

				// Local time is added only for a known region; two regions get two zones joined by
				// "/", and any other uses the "timezone" value from the lookup.
				if (!local.equals(context.getString(R.string.unknown_local))) {
					String dateWithTimeZone;
					if (local.equals(context.getString(R.string.meiguo_or_jianada))) {
						dateWithTimeZone = StringMatcher.newDateFormatInZone("HH:mm", "America/New_York").format(
								new Date())
								+ "/"
								+ StringMatcher.newDateFormatInZone("HH:mm", "America/Vancouver").format(new Date());

					} else if (local.equals(context.getString(R.string.jiana_or_wuzi))) {
						dateWithTimeZone = StringMatcher.newDateFormatInZone("HH:mm", "Africa/Accra")
								.format(new Date())
								+ "/"
								+ StringMatcher.newDateFormatInZone("HH:mm", "Asia/Tashkent").format(new Date());
					} else {
						String timezone = result.get("timezone");
						dateWithTimeZone = StringMatcher.newDateFormatInZone("HH:mm", timezone).format(new Date());
					}
					localTime = context.getString(R.string.local_time) + " " + dateWithTimeZone;
				}

				if (!TextUtils.isEmpty(name) && !StringMatcher.digitsOnlyWithPlus(name).equals(StringMatcher.digitsOnlyWithPlus(number))) {
					detailStr = context.getString(R.string.popup_detail_contact, name, local, localTime);
					// Long text gets two lines; for example name "Ann" with region "France" totals
					// 9 characters and wraps.
					if ((name + local).length() >= 9) {
						detailView.setSingleLine(false);
						detailView.setLines(2);
					} else {
						detailView.setSingleLine(true);
					}
				} else {
					detailStr = context.getString(R.string.popup_detail_not_contact, fmtNumber, local, localTime);
					if ((fmtNumber + local).length() >= 9) {
						detailView.setSingleLine(false);
					} else {
						detailView.setSingleLine(true);
					}
				}
			}

			detailView.setText(detailStr);
		}
	}

	/**
	 * Holds the popup only weakly, so a queued message does not keep it reachable; once the popup
	 * is collected, messages are dropped. It is created in the popup's constructor and handles
	 * messages on that thread's looper.
	 */
	private static class CostMessageHandler extends Handler {
		private WeakReference<DialMethodPopup> popupRef;

		private CostMessageHandler(DialMethodPopup popup) {
			this.popupRef = new WeakReference<DialMethodPopup>(popup);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DialMethodPopup popup = popupRef.get();
			if (popup == null) {
				return;
			}
			if (msg.what == 0) {
				View convertView = popup.popupWindow.getContentView();
				String rate = (String) msg.obj;
				if (!TextUtils.isEmpty(rate)) {
					try {
						// Shows ten times the rate, rounded up to one decimal, with a trailing
						// ".0" removed: "0.125" gives 12.5, then 13, then "1.3", and "0.5" gives
						// "5". A rate that fails to parse is caught and leaves the cost text
						// blank.
						float amount = (float) (Math.ceil(Float.valueOf(rate) * 100) / 10);
						String rateStr = amount + "";
						if (rateStr.endsWith(".0")) {
							rateStr = rateStr.substring(0, rateStr.length() - 2);
						}

						String displayAmount = "";
						String countryCode = AppPreferences.getInstance().getStringWithDefault(
								"KEY_STR_COUNTRY_CODE");
						// Code "86" selects the per-minute label; any other code selects the bean
						// label.
						if (countryCode.equals("86")) {
							displayAmount = popup.activity.getString(R.string.bill_rate_min, rateStr);
						} else {
							displayAmount = popup.activity.getString(R.string.bill_rate_bean, rateStr);
						}
						TextView costTextView = (TextView) convertView.findViewById(R.id.tv_cost);
						costTextView.setText(displayAmount);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs the rate lookup off the UI thread and posts a non-empty result that passes the numeric
	 * pattern check; otherwise nothing is posted and the cost text stays empty.
	 */
	private class RateFetchThread extends Thread {
		private String number;

		@Override
		public void run() {
			super.run();
			String api = ApiClient.getErrorHelper().getChannel(number);
			if (!TextUtils.isEmpty(api)
					&& StringMatcher.matchesRegex("\\d+\\.*\\d*", api)) {
				Message costMsg = DialMethodPopup.this.costHandler.obtainMessage();
				costMsg.what = 0;
				costMsg.obj = api;
				DialMethodPopup.this.costHandler.sendMessage(costMsg);
			}
		}

		private RateFetchThread(String number) {
			super();
			this.number = StringMatcher.removeSpacesAndDashes(number);
		}

	}

	/**
	 * Serves the shared pageViews list; since the same view objects are reused, a page is taken
	 * off its old parent before being added again.
	 */
	private class PopupPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity is the correct test.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View pageView = pageViews.get(position % pageViews.size());
			if (pageView.getParent() != null) {
				((ViewPager) pageView.getParent()).removeView(pageView);
			}
			((ViewPager) container).addView(pageView);
			return pageView;
		}

		/**
		 * Pages are never removed here; they are only detached in instantiateItem when reused.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

	}

	/**
	 * True from show() opening the popup until it closes, by dismiss() or the Back key. The
	 * direct-dial paths in show() leave it unchanged.
	 */
	public boolean isShowing() {
		return showing;
	}
}
