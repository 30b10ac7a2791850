package com.obvetro.mythcall.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Contacts;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.HangupDialog;
import com.obvetro.mythcall.widget.WarningDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDialer extends BaseFragment implements View.OnClickListener, AddressText.AddressTextListener {
	public static final int DIAL_MODE = 1;
	private boolean compactLayout = false;
	private ListView recentList;
	// 拨号相关内容
	private Bitmap dialInIcon;
	// 按钮背景 数字背景
	private Drawable selectedBackground;
	private Drawable pressedDrawable;
	private Drawable normalDrawable;
	private TextView hintText;
	private List<ContactItemHolder> itemHolders = new ArrayList<ContactItemHolder>();
	private TextView titleView;
	private RelativeLayout searchLayout;
	private View headerView;
	private DialerHandler uiHandler;
	private EditText numberInput;
	private Button callButton;
	private LinearLayout dotsLayout;
	private RotateAnimation rotateAnimation;
	private ScaleAnimation scaleAnimation;
	private List<View> pageViews = new ArrayList<View>();

	private Dialog dialog;

	private ListView contactList;
	private static boolean isHangupShown;
	private static TimerTask autoScrollTask;
	private int animationCounter = 0;
	private List<Map<String, Object>> callLogItems = new ArrayList<Map<String, Object>>();
	private int currentPage = 0;
	private int themeColor;
	public Activity hostActivity;
	private List<Contacts> contacts = new ArrayList<>();
	private Bitmap defaultBitmap;
	private DialPagerAdapter pagerAdapter;
	private AddressText addressText;
	private static long callStartTime;
	private static HangupDialog sHangupDialog;

	/**
	 * 联系人记录嵌入 holder。
	 */
	private class ContactItemHolder {
		private ImageView avatarView;
		private TextView titleText;
		private TextView subtitleText;
		private TextView detailText;
	}

	/**
	 * The permissions and mess arrays are index-aligned, and USE_SIP with its message is added
	 * only when SIP hinting is on.
	 */
	public static void dialWithPermission(final String number, final Activity activity) {
		boolean supportSIP = AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_NEED_SIP_HINT");

		String[] permissions;
		if (supportSIP) {
			permissions = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_SIP };
		} else {
			permissions = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE };
		}

		String[] mess;
		if (supportSIP) {
			mess = new String[3];
			mess[0] = activity.getString(R.string.warning_micro_permis);
			mess[1] = activity.getString(R.string.warning_phone_state_permis);
			mess[2] = activity.getString(R.string.warning_sip_permis);
		} else {
			mess = new String[2];
			mess[0] = activity.getString(R.string.warning_micro_permis);
			mess[1] = activity.getString(R.string.warning_phone_state_permis);
		}

		// The request code depends on the calling screen, and HomeActivity and
		// SearchContactActivity share code 1.
		int requestCode = 1;
		if (activity instanceof HomeActivity) {
			requestCode = 1;
		} else if (activity instanceof ActivityContactDetail) {
			requestCode = 4;
		} else if (activity instanceof SearchCalllogActivity) {
			requestCode = 5;
		} else if (activity instanceof SearchContactActivity) {
			requestCode = 1;
		}

		PermissionCallbacks.requestPermissionsWithRationale(activity, requestCode, mess, new Runnable() {
			@Override
			public void run() {
				placeCall(activity, number);
			}
		}, new Runnable() {
			@Override
			public void run() {
				// On denial the call still goes ahead if microphone and phone-state access are
				// held; USE_SIP is not required.
				if (PermissionUtils.checkPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE })) {
					placeCall(activity, number);
				}
			}
		}, permissions);
	}

	private static void placeCall(Activity activity, final String number) {

		new Thread() {
			public void run() {

				try {
					ApiClient.getErrorHelper().openSettings(activity);
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// Normalizes to the domestic form, e.g. "+86 138..." becomes "+86138...", then
		// "0086138...", then "138...".
		String cleanNumber = StringMatcher.digitsOnlyWithPlus(number);
		if (cleanNumber.startsWith("+")) {
			cleanNumber = "00" + cleanNumber.substring(1);
		}
		if (cleanNumber.startsWith("0086")) {
			cleanNumber = cleanNumber.substring(4);
		}

		// 拨打 0 开头的号码，返回时需要提示状态输入区号
		AppPreferences appPrefs = AppPreferences.getInstance();
		int areaCodeType = appPrefs.getIntWithDefault("KEY_REMIND_TO_SET_AREACODE");
		// 0 means the reminder is off. Otherwise it records 2 for a single leading 0 (a domestic
		// area code) and 1 for anything else, including international "00" numbers.
		if (areaCodeType != 0) {
			if (cleanNumber.startsWith("0") && !cleanNumber.startsWith("00")) {
				appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 2);
			} else {
				appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 1);
			}

		}

		// The input is cleared before the in-call screen opens, and the SIP call starts only after
		// the screen has been launched.
		clearDialerInput();
		Intent intent = new Intent(activity, InCallActivity.class);
		intent.putExtra("call_number", cleanNumber);
		activity.startActivity(intent);

		placeSipCall(cleanNumber, activity);
	}

	public static void startCallback(final String number, final Activity activity) {
		// While the reminder is on, the dialog's OK turns it off and calls this method again, so
		// the second pass goes straight to the permission request.
		if (AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_REMIND_CALLBACK")) {
			WarningDialog dialog = new WarningDialog(activity, UiStyleUtils.getCurrentBaseColor(activity), "hintCallback", false);
			String msg = activity.getString(R.string.warning_callback_hint);
			String positive = activity.getString(R.string.warning_continue_call);
			String negative = "";
			dialog.updateContent(activity.getString(R.string.tixing), msg, positive, negative, true, false, true, 300, true, true, true,
					new WarningDialog.OnClickOkBtnListener2() {
						@Override
						public void onClickOkBtn(View v) {
							AppPreferences.getInstance().setBooleanObject("KEY_BOL_REMIND_CALLBACK", false);
							startCallback(number, activity);
						}
					}, null);
			dialog.show();
			return;
		}
		// The empty messages line up with READ_CONTACTS and WRITE_CONTACTS, so only location and
		// phone state get a rationale.
		PermissionCallbacks.requestPermissionsWithRationale(activity, 102, new String[] {
				"",
				"",
				activity.getString(R.string.warning_callback_need_loc_read_phone),
				activity.getString(R.string.warning_callback_need_loc_read_phone) },
				new Runnable() {
					@Override
					public void run() {
						dialNumber(number, activity);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						// On denial the callback still proceeds if location and phone state are
						// held, without the contacts permissions.
						if (PermissionUtils.checkPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE })) {
							dialNumber(number, activity);
						}
					}
				}, new String[] {
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.WRITE_CONTACTS,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.READ_PHONE_STATE });
	}

	// 刷新拨号键盘
	private void refreshDialer() {
		scheduleBannerPulse(100);

		// The message-2 pulse is scheduled only when none is pending and the call log is empty, so
		// repeated refreshes never queue duplicates.
		if (dotsLayout != null && !uiHandler.hasMessages(2) && callLogItems.size() <= 0) {
			dotsLayout.getChildAt(currentPage).setPressed(true);
			// 8000毫秒后再动一次
			uiHandler.removeMessages(2);
			uiHandler.sendEmptyMessageDelayed(2, 8000);
		}

		new Thread() {
			public void run() {
				ActivityLauncher.reloadVipLevels(hostActivity);
			};
		}.start();

		new Thread() {
			public void run() {
				ActivityLauncher.reloadBalance(hostActivity);
				ActivityLauncher.reloadSystemParams(hostActivity);
				AppPreferences prefs = AppPreferences.getInstance();
				int hintcontactbagValue = prefs.getIntWithDefault("KEY_INT_HINT_CONTACT_BAK");
				// 0 means not yet checked, 1 means the backup hint is due, and 2 means it has been
				// shown. The server is asked only in state 0.
				if (hintcontactbagValue == 0) {
					String resultTimestamp = ApiClient.getErrorHelper().getTimestamp();
					try {
						if (!TextUtils.isEmpty(resultTimestamp)) {
							JSONObject json = new JSONObject(resultTimestamp);
							String resultcode = json.getString("resultCode");
							if (resultcode.equals("0")) {
								if (!json.has("contactsCount")) {
									AppPreferences.getInstance().setInt("KEY_INT_HINT_CONTACT_BAK", 1);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				hostActivity.runOnUiThread(new Runnable() {
					public void run() {

						BaseActivity.showAnnouncement(getActivity());
						if (AppPreferences.getInstance().getBooleanOr("remind_to_click_find", false)) {
							HomeActivity activity = (HomeActivity) getActivity();

						}
						if (AppPreferences.getInstance().getBooleanOr("remind_to_click_wo", AppPreferences.IS_VERSION_14)) {
							HomeActivity activity = (HomeActivity) getActivity();

						}
						checkUserAnnouncement();
						if (AppPreferences.getInstance().getIntWithDefault("KEY_INT_HINT_CONTACT_BAK") == 1) {// 提示联系人备份
							WarningDialog dialog = new WarningDialog(hostActivity, UiStyleUtils.getCurrentBaseColor(hostActivity), "hintbackup", false);
							String top = getString(R.string.tixing);
							String msg = getString(R.string.bakcontact_to_bakhint);
							String positive = getString(R.string.bakcontact_to_backup);
							String negative = "";
							dialog.updateContent(top, msg, positive, negative, true, false, true, 300, true, true, true,
									new WarningDialog.OnClickOkBtnListener2() {

										@Override
										public void onClickOkBtn(View v) {
											Bitmap bmp = UiStyleUtils.getBlurredBottomBar(hostActivity);
											BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bmp);
											Intent intent = new Intent(hostActivity, BakContactActivity.class);
											startActivity(intent);
											hostActivity.overridePendingTransition(0, 0);
											AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_BAKCONTACT", true);
											AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_NUMPAD", true);
											UiStyleUtils.setBadgeStyle(hintText, hostActivity, compactLayout, true);
										}

									}, null);
							dialog.show();
							// The flag moves to 2 right after showing, so the backup hint appears
							// at most once.
							AppPreferences.getInstance().setInt("KEY_INT_HINT_CONTACT_BAK", 2);
						}
					}
				});
			};
		}.start();
		new Thread() {
			public void run() {
				autoBackupContacts("");
			};
		}.start();
		boolean visible = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_NUMPAD");
		UiStyleUtils.setBadgeStyle(hintText, hostActivity, compactLayout, visible);

	}

	/**
	 * Parses the call duration, decides between the share dialog, the area-code prompt, the hangup
	 * dialog and a callback offer, then toggles the dialer. Any exception ends the whole method
	 * silently through the empty outer catch.
	 */
	public static void handleCallEnd(final Activity activity, String formattedDuration, final String number) {
		try {
			boolean showShareDialog = false;
			float durationMinute = 0;
			if (StringMatcher.matchesRegex("(\\d+:)*\\d+", formattedDuration)) {
				String[] timeParts = formattedDuration.split(":");
				if (timeParts.length > 0) {
					float[] unit = { 1 / 60f, 1, 60 };
					String[] unitDisplay = new String[] { activity.getString(R.string.unit_second), activity.getString(R.string.unit_minute),
							activity.getString(R.string.unit_hour) };
					String durationText = "";
					int u = 0;
					// Walks the parts from the right, so unit and unitDisplay index 0 is seconds,
					// 1 minutes and 2 hours; input is expected as at most h:m:s. For "1:02:03",
					// durationMinute is 3/60 + 2 + 60 = 62.05, and zero parts are left out of
					// durationText.
					for (int i = timeParts.length - 1; i >= 0; i--) {
						durationMinute += unit[u] * Integer.parseInt(timeParts[i]);
						if (Integer.parseInt(timeParts[i]) > 0) {
							durationText = timeParts[i] + unitDisplay[u] + durationText;
						}
						u++;
					}
					Map<String, Object> sysParamsMap = FileStore.loadSysParams(activity);
					if (sysParamsMap != null) {
						if (sysParamsMap.containsKey("SHARE_HUNGUP_PRAISE_CALL_DURATION_MIN")) {
							// The threshold is compared in minutes, the same unit as
							// durationMinute.
							if (durationMinute >= Float.parseFloat((String) sysParamsMap.get("SHARE_HUNGUP_PRAISE_CALL_DURATION_MIN"))) {
								String durationTime = (String) sysParamsMap.get("SHARE_HUNGUP_PRAISE_MIN");
								String content = (String) sysParamsMap.get("SHARE_HUNGUP_CONTENT");
								String shorturl = (String) sysParamsMap.get("ENABLE_SHORT_URL");
								if (TextUtils.isEmpty(shorturl)) {// 默认为 0
									shorturl = "0";
								}
								String url = (String) sysParamsMap.get("SHARE_DEFAULT_URL");
								// 是不是赋值短的
								if (shorturl.equals("1")) {
									url = AppPreferences.getInstance().getShortShareUrl();
								} else {
									url = (String) sysParamsMap.get("SHARE_DEFAULT_URL");
								}
								if (TextUtils.isEmpty(url)) {
									url = (String) sysParamsMap.get("SHARE_DEFAULT_URL");
								}
								// 替换邀请码
								String code = AppPreferences.getInstance().getInviteCode();
								String oldUrl = (String) sysParamsMap.get("SHARE_DEFAULT_URL");
								// The invite-code placeholder is replaced in both the chosen URL
								// and the default URL, so either one can be shared.
								if (!TextUtils.isEmpty(code)) {
									url = url.replace("#inviteCode#", code);
									oldUrl = oldUrl.replace("#inviteCode#", code);
								}
								String title = (String) sysParamsMap.get("SHARE_DEFAULT_TITLE");
								String img = (String) sysParamsMap.get("SHARE_DEFAULT_IMG");
								showShareDialog(activity, durationTime, durationText, content, url, oldUrl, title, img);
								showShareDialog = true;
							}
						}
					}
				}
			}
			// A string literal is interned, so every caller in the process locks the same object
			// and end-of-call dialogs are decided one call at a time.
			synchronized ("lock_callback_ad") {
				if (showShareDialog) {
					setSdialerVisible(true);
				} else {

					// 是否展示绑定区号提示
					AppPreferences appPrefs = AppPreferences.getInstance();
					// 2 is set by placeCall for numbers with a single leading 0. Resetting to 0
					// here both shows the prompt once and turns the reminder off, since placeCall
					// only updates it while it is non-zero.
					if (appPrefs.getIntWithDefault("KEY_REMIND_TO_SET_AREACODE") == 2) {
						appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 0);
						String cancel = activity.getString(R.string.cancel);
						String positive = activity.getString(R.string.set_areacode);
						String message = activity.getString(R.string.set_areacode_hint, activity.getString(R.string.tab_me),
								activity.getString(R.string.setting_set), activity.getString(R.string.call_setup),
								activity.getString(R.string.strict_num_set));
						String title = activity.getString(R.string.hint);
						int color = UiStyleUtils.getCurrentBaseColor(activity);
						final WarningDialog dialog = new WarningDialog(activity, title, message, positive, cancel, true, true,
								true, 260, color, true, true);
						dialog.show();
						dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
							@Override
							public void onClickOkBtn() {
								Intent intent = new Intent(activity, ActivitySetCode.class);
								activity.startActivity(intent);
							}
						});
						setSdialerVisible(true);
					}

				}
				// 回呼广告和分享
				Map<String, Object> sysParams = FileStore.loadSysParams(MyApplication.getAppContext());
				String isChargedVipOpenCalllback = "0";
				if (sysParams.containsKey("SHOW_CALLBACK_WHEN_FINISH")) {
					isChargedVipOpenCalllback = (String) sysParams.get("SHOW_CALLBACK_WHEN_FINISH");
				}
				ReturnBalanceInfo info = FileStore.loadBalanceInfo(activity);
				String accountCreateTime = info.getCreateTime();
				int accountCreateDays = 0;
				try {
					if (!TextUtils.isEmpty(accountCreateTime)) {
						long begin = DateUtil.parseTimeMillis(accountCreateTime, "yyy-MM-dd HH:mm:ss");
						// Integer division by 86,400,000 ms rounds down to whole days, so an
						// account created 36 hours ago counts as 1 day.
						accountCreateDays = (int) ((System.currentTimeMillis() - begin) / (24 * 60 * 60 * 1000));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 广告限制依据
				int limitDays, limitCallTime, vipLevel;
				boolean useJobVip;
				// These defaults keep the callback offer off. A parse failure leaves every later
				// value at its default, and useJobVip false alone fails the check below.
				limitDays = 10000;
				limitCallTime = vipLevel = 0;
				useJobVip = false;
				try {
					limitDays = Integer.valueOf((String) sysParams.get("CALLBACK_LIMIT_DUR"));
					limitCallTime = Integer.valueOf((String) sysParams.get("CALLBACK_LIMIT_TIME"));
					useJobVip = Integer.valueOf((String) sysParams.get("CALL_VIP_USER_API_FIRST")) == 1;
					String vipStr = info.getVipLevel();
					if (!TextUtils.isEmpty(vipStr)) {
						vipLevel = Integer.valueOf(vipStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				CallDatabase db = new CallDatabase(activity);
				// The window passed is 24 * 60 = 1440.
				int dailyTotalCallDuration = db.countRecentCallsByFreeType(24 * 60, 1);
				boolean isChargedVipCallback = false;
				// The callback is offered only for calls under 10 seconds (10/60 minute), within
				// the daily limit, on old enough VIP accounts, and only with a China locale.
				if (durationMinute < 10f / 60f && !TextUtils.isEmpty(isChargedVipOpenCalllback) && isChargedVipOpenCalllback.equals("1")
						&& dailyTotalCallDuration <= limitCallTime && accountCreateDays >= limitDays && useJobVip && vipLevel > 0
						&& UiStyleUtils.localeToString(UiStyleUtils.getAppLocale()).equals(UiStyleUtils.localeToString(Locale.CHINA))) {
					isChargedVipCallback = true;
				}

				// 展示回呼广告挂机框
				if (!isHangupShown) {
					setSdialerVisible(true);
					if (!showShareDialog) {
						if (sHangupDialog != null) {
							// Math.ceil rounds the duration up, so 62.05 minutes shows as 63.
							sHangupDialog.updateDialogContent((int) Math.ceil(durationMinute), isChargedVipCallback ? number : "");
							sHangupDialog.showDialog();
							// The hangup dialog is used once and then dropped. It already carries
							// the callback number, so the flag is cleared to avoid a second
							// callback dialog.
							sHangupDialog = null;
							isChargedVipCallback = false;
						}
					}
				}
				if (isChargedVipCallback) {
					String message = activity.getString(R.string.hangup_try_callback_hint);
					String positive = activity.getString(R.string.hangup_callback);
					String negative = activity.getString(R.string.hangup_cancel);
					final WarningDialog dialog = new WarningDialog(activity, "", message, positive, negative);
					dialog.show();
					dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
						@Override
						public void onClickOkBtn() {
							startCallback(number, activity);
						}
					});
				}
			}
			if (ActivityDialer.getInstance() != null) {
				ActivityDialer.getInstance().toggleDialer();
			}
		} catch (Exception exception) {
		}
	}

	public static void finishCallWithWarning(final Activity activity, final String duration,
			final String number, boolean prompt) {
		if (!prompt) {
			handleCallEnd(activity, duration, number);
		} else { // 一次确认框
			int color = UiStyleUtils.getCurrentBaseColor(activity);
			WarningDialog dg = new WarningDialog(activity, "",
					"为了防止您的录音文件丢失，请您及时备份录音文件！", "知道了", "", true, false,
					true, 260, color, true, true);
			dg.setDismissListener(new WarningDialog.OnDialogDismissListener() {
				@Override
				public void onDialogDismiss() {
					// handleCallEnd waits for the reminder dialog to close, so its own dialogs
					// never stack on top of it.
					handleCallEnd(activity, duration, number);
				}
			});
			dg.show();
		}
	}
}
