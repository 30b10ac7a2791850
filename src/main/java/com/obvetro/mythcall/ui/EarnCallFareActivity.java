/*
 * Runs the earn-talk-time screen: a sign-in panel plus a grid of reward tiles, built from activity
 * flags, system config, VIP data and balance info that onCreate loads from FileStore. Server calls
 * for sign-in, share, comment, birthday gift and birthday setting run on worker threads. Each
 * worker posts one result message to EarnHandler. On the main thread, the handler updates the
 * shared AvailableActivities and ReturnBalanceInfo objects, saves them, mirrors them into
 * ActivityWo when it is open, broadcasts the gain and shows a dialog. Two broadcast receivers and
 * public setters let other screens push changes in. A float ad is picked in onCreate, downloaded
 * and animated on a handler tick.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.VGUtil;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.MyGridView;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.SignInfoWidget;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.wheel.WheelDatePicker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 通话费网赚
public class EarnCallFareActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout titleBar;
	private TextView titleView;
	private LinearLayout recordsLayout;
	private TextView recordsView;
	private RelativeLayout signStateLayout;
	private TextView signStateText;
	private ImageView dotMapView;
	private LinearLayout signLayout;
	private TextView signDaysText;
	private SignInfoWidget signInfoWidget;
	/**
	 * Created in onCreate before any worker can be built. SignGetMinThread's constructor and the
	 * delayed comment claim show it, and the sign and comment result branches of EarnHandler hide
	 * it. A new claim path that shows it must also post a result that hides it.
	 */
	private LoadingDialog loadingView;

	/**
	 * ActivityWo instance read once in onCreate. It is null when that screen is not running, so
	 * every use below checks it before mirroring state into it or starting its reload threads.
	 */
	private ActivityWo woActivity;
	/**
	 * Per-user reward flags and counters that decide how each tile and the sign panel look.
	 * onCreate replaces this empty default with the copy loaded from FileStore. The handler and
	 * receivers change it on the main thread, and the handler saves it back after each successful
	 * claim.
	 */
	private AvailableActivities availableActivities = new AvailableActivities();
	/**
	 * System parameters loaded from FileStore and read by key. Tiles read some values as Integer
	 * and others as String, so a value stored with the other type shows "?" in the tiles that test
	 * it with instanceof.
	 */
	private Map<String, Object> configMap = new HashMap<String, Object>();
	/**
	 * Built by ActivityWo.buildAvailableMinutes. The failure branches of EarnHandler refresh the
	 * grid only when this map holds exactly four entries, a sign count is loaded and the config is
	 * non-empty; together these mark the cached data as complete.
	 */
	private Map<String, Integer> vipInfoMap = new HashMap<String, Integer>();
	/**
	 * Balance minutes and score are held as strings. Each reward parses the current string, adds
	 * the gain and writes the sum back, so a non-numeric stored value makes the addition a no-op
	 * rather than a crash.
	 */
	private ReturnBalanceInfo balanceInfo = new ReturnBalanceInfo();
	/**
	 * Pressed-state background for the sign button while signing is possible. updateScreenLayout
	 * rebuilds it from the theme color with alpha 129.
	 */
	private StateListDrawable signBackground;
	/**
	 * Translucent black, rounded background shown while the sign button is disabled.
	 */
	private GradientDrawable signDisabledBackground;
	/**
	 * Background for tiles whose reward is used up; availableBackground is the one for tiles that
	 * can still be tapped. Each is a single instance reused by every bound cell.
	 */
	private GradientDrawable unavailableBackground;
	private GradientDrawable availableBackground;
	/**
	 * Minutes granted by the last comment claim. It is taken from the result bundle and used for
	 * the broadcast, the balance sum and the dialog text.
	 */
	private int commentReward;

	private MyGridView gridView;
	private ScrollView scrollView;
	private EarnItemAdapter itemAdapter;

	/**
	 * Result dialog for sign-in that can carry an ad. refreshSignState builds it lazily the first
	 * time signing is possible, and every later sign claim reuses it. buildAdDialog may return
	 * null; the handler then shows a plain WarningDialog instead.
	 */
	private WarningDialog adDialog;

	/**
	 * Set in onCreate and returned by getInstance, so other screens can call the public setters
	 * below.
	 */
	private static EarnCallFareActivity instance;

	/**
	 * True on small screens. getView and onCreate pick the smaller text size of each pair from it.
	 */
	private boolean isSmallFont = false;
	/**
	 * Theme base color from UiStyleUtils.getCurrentBaseColor. It is passed to dialogs and used to
	 * tint the sign panel and the dot map.
	 */
	private int screenType;
	/**
	 * Set when the monthly tile launches the external messaging app. onResume clears it and
	 * reloads balance and activities on a background thread.
	 */
	private boolean returnFromWeixin = false;
	/**
	 * Set, with returnFromMarketTime in epoch milliseconds, when an eligible comment tap opens the
	 * store page. onResume uses both to schedule the comment claim.
	 */
	private boolean returnFromMarket;
	private long returnFromMarketTime;

	private BalanceInfoChangeReceiver balanceReceiver;
	private AvailableChangeReceiver availableReceiver;

	/**
	 * These action and extra names equal the literals registered in onCreate and read by the two
	 * receivers. Senders must use these constants for an update to arrive.
	 */
	public final static String BALANCE_CHANGE_ACTION = "com.obvetro.mythcall.ui.EarnCallFareActivity.BalanceInfoChangeFromMonthlyGivenAction";
	public final static String EXTRA_BALANCE_MINUTES = "ExtraBalanceMinutes";

	public final static String AVAILABLE_CHANGE_ACTION = "com.obvetro.mythcall.ui.EarnCallFareActivity.AvailableChangeFromMonthlyGiveAction";
	public final static String EXTRA_CAN_VIP_GET_MIN = "ExtraCanVipGetMin";
	public final static String EXTRA_LAST_VIP_GET_MIN_DATE = "ExtraLastVipGetMinDate";

	/**
	 * Message codes posted to EarnHandler by the worker threads, the share popups and the float-ad
	 * loop. Every value is distinct, so the single switch in handleMessage can dispatch them.
	 */
	public static final int MSG_SIGN_OK = 0;
	public static final int MSG_SIGN_FAILED = 1;
	public static final int MSG_SHARE_OK = 2;
	public static final int MSG_SHARE_FAILED = 3;
	public static final int MSG_SHARE_DIALOG_OK = 14;
	public static final int MSG_SHARE_DIALOG_CANCEL = 15;
	public static final int MSG_SHARE_DIALOG_FAILED = 16;

	public static final int MSG_INVITE_CODE_READY = 4;
	public static final int MSG_INVITE_CODE_FAILED = 5;
	public static final int MSG_INVITE_DIALOG_OK = 17;
	public static final int MSG_INVITE_DIALOG_CANCEL = 18;
	public static final int MSG_INVITE_DIALOG_FAILED = 19;

	public static final int MSG_MONTHLY_OK = 6;
	public static final int MSG_MONTHLY_FAILED = 7;

	public static final int MSG_COMMENT_OK = 8;
	public static final int MSG_COMMENT_FAILED = 9;

	public static final int MSG_BIRTHDAY_GIFT_OK = 10;
	public static final int MSG_BIRTHDAY_GIFT_FAILED = 11;
	public static final int MSG_SET_BIRTHDAY_OK = 12;
	public static final int MSG_SET_BIRTHDAY_FAILED = 13;

	/**
	 * Private tick that re-runs scheduleFloatAdAnim every 2.5 s while the float ad is visible.
	 * onPause removes it.
	 */
	private static final int MSG_FLOAT_AD_TICK = 20;

	/**
	 * The two float-ad animations alternate on each step by the parity of floatAdTickCount: even
	 * counts scale, odd counts rotate.
	 */
	private ScaleAnimation scaleAnim;
	private RotateAnimation rotateAnim;
	private int floatAdTickCount = 0;
	private ImageView floatAdView;// 推啊广告
	/**
	 * Float-ad platform chosen in onCreate. An empty string means no float ad; "self" means the
	 * icon and link come from preferences.
	 */
	private String floatAdPlatform;
	/**
	 * Position id parsed from AD_POS_ID for the platform that needs one. It stays 0 when that
	 * platform is not chosen or the id is not positive.
	 */
	private int tuiaPosId;
	/**
	 * Created in onCreate on the main thread, so all result messages are handled there and may
	 * touch views.
	 */
	private EarnHandler handler;

	/**
	 * View holder stored as the cell's tag, so a recycled cell reuses its looked-up views.
	 */
	private class ItemHolder {
		private RelativeLayout itemLayout;// title
		private TextView titleText;// 标题
		private ImageView iconView;// 图片
		private TextView subTitleText;// 子标题
		private TextView hintText;// 提示
	}

	/**
	 * Grid adapter whose tile list is fixed at construction. itemTypes maps each position to one
	 * TYPE_ constant, and getView binds the cell with the matching bind method. Changing which
	 * tiles appear needs a new adapter; notifyDataSetChanged only rebinds the same tiles with
	 * fresh state.
	 */
	private class EarnItemAdapter extends BaseAdapter {
		private static final int TYPE_SHARE = 0;
		private static final int TYPE_CUSTOM_TASK = 1;
		private static final int TYPE_TASK = 2;
		private static final int TYPE_LOTTERY = 3;
		private static final int TYPE_COMMENT = 4;
		private static final int TYPE_RECHARGE = 5;
		private static final int TYPE_INVITE = 6;
		private static final int TYPE_MONTHLY = 7;
		private static final int TYPE_BIRTHDAY = 8;
		private static final int TYPE_RESERVED = 9;
		/**
		 * Fields of EARN_MIN_EXTRA_TITLE split on '|': title, subtitle, hint and an optional
		 * target URL. The custom tile is listed only when there are at least three fields, which
		 * bindCustomTaskItem relies on when it reads indexes 0 to 2.
		 */
		private String[] taskTitles;
		/**
		 * Maps each position to a tile type. Keys are filled consecutively from 0, so size() is
		 * the tile count and every in-range position has an entry.
		 */
		private SparseIntArray itemTypes;

		/**
		 * The tile count is the number of entries the constructor put into itemTypes.
		 */
		@Override
		public int getCount() {
			return itemTypes.size();
		}

		/**
		 * Items carry no data object. getView works only from the tile type and the activity's
		 * shared state.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * SparseIntArray.get yields 0, which is TYPE_SHARE, for a missing key. In-range positions
		 * always have an entry.
		 */
		@Override
		public int getItemViewType(int position) {
			return itemTypes.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Views are inflated and looked up once per new cell. Recycled cells get the holder
			// back from the tag.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = View
						.inflate(EarnCallFareActivity.this,
								R.layout.gridview_earncallfare, null);
				holder.itemLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl_title);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_title);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.subTitleText = (TextView) convertView
						.findViewById(R.id.tv_subTitle);
				holder.hintText = (TextView) convertView.findViewById(R.id.tv_hint);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// The subtitle strip color cycles through four harmonized colors by position, so
			// positions 1 and 5 share a color.
			int bgColor = UiStyleUtils
					.getHarmonizedColor(position % 4,
							EarnCallFareActivity.this, true);
			holder.subTitleText.setTextColor(getResources().getColor(R.color.Black));
			// A new drawable is made on each bind because each position may need a different
			// color. The shared tile backgrounds cannot carry per-cell colors.
			GradientDrawable subTitleBackground = new GradientDrawable();
			int r2 = UiStyleUtils.dp2px(EarnCallFareActivity.this, 10);
			// Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left. Only
			// the bottom corners of the strip are rounded, by 10 dp.
			subTitleBackground.setCornerRadii(new float[] { 0, 0, 0, 0, r2, r2,
					r2, r2 });
			subTitleBackground.setColor(bgColor);
			ApiUtil.setBackground(holder.subTitleText, subTitleBackground);
			// getViewTypeCount is not overridden, so a cell of any type can be recycled into any
			// other. Each bind method must therefore set every text, icon, background and listener
			// it relies on.
			switch (getItemViewType(position)) {
			case TYPE_SHARE:
				bindShareItem(holder);
				break;
			case TYPE_CUSTOM_TASK:
				bindCustomTaskItem(holder, taskTitles);
				break;
			case TYPE_TASK:
				bindTaskItem(holder);
				break;
			case TYPE_LOTTERY:
				bindLotteryItem(holder);
				break;
			case TYPE_COMMENT:
				bindCommentItem(holder);
				break;
			case TYPE_RECHARGE:
				bindRechargeItem(holder);
				break;
			case TYPE_INVITE:
				bindInviteItem(holder);
				break;
			case TYPE_MONTHLY:
				bindMonthlyDonateItem(holder);
				break;
			case TYPE_BIRTHDAY:
				bindBirthdayGiftItem(holder);
				break;
			}
			// The title is 15 or 18 sp and the hint 10 or 12 sp, the smaller size on small
			// screens.
			holder.titleText.setTextSize(isSmallFont ? 15 : 18);
			// KEY_FONT_SIZE is the user's font scale. The subtitle is shrunk when the scale
			// exceeds 1.125, so the scaled text still fits the strip.
			float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
			int size = isSmallFont ? 12 : 15;
			// Example: on a normal screen, a scale of 1.5 gives 15 / 1.5 × 1.125 = 11.25,
			// truncated to 11. At 1.125 or below, the base 12 or 15 is kept.
			if (fontSize > 1.125) {
				size = (int) (size / fontSize * 1.125);
			}
			holder.subTitleText.setTextSize(size);
			holder.hintText.setTextSize(isSmallFont ? 10 : 12);
			return convertView;
		}

		/**
		 * Reads configMap, AppPreferences and the app channel, so onCreate must load configMap
		 * before constructing the adapter.
		 */
		private EarnItemAdapter() {
			int index = -1;
			String taskMinDispaly = (String) configMap
					.get("TASK_MIN_DISPLAY_ANDROID");
			String channel = MyApplication.getInstance().getChannel();
			boolean channelProtection = channel.equals("PP助手活动包");//PP渠道
			String strExtraTitle = (String) configMap
					.get("EARN_MIN_EXTRA_TITLE");
			String showComment = (String) configMap
					.get("EARN_MIN_SHOW_COMMENT");
			int showCustomTask = 0;
			// A '|' is appended before matching. Example: "Title|Sub|Hint|url" splits into four
			// fields and shows the custom tile; "Title|Sub" gives two fields and keeps it hidden.
			if (!TextUtils.isEmpty(strExtraTitle)) {
				if (StringMatcher.matches("([\\s\\S]*\\|)+",
						strExtraTitle + "|")) {
					taskTitles = strExtraTitle.split("\\|");
					if (taskTitles.length >= 3) {
						showCustomTask = 1;
					}
				}
			}
			// The comment tile is shown by default. It is hidden when the config value is "0" or
			// when StringMatcher.containsSegment finds the current channel in it; any other value
			// keeps it shown.
			if (TextUtils.isEmpty(showComment)) {
				showComment = "1";
			} else {
				showComment = (showComment.equals("0") || StringMatcher.containsSegment(channel, showComment)) ? "0"
						: "1";
			}
			// ----------------------------------------------------------------------
			String channelToutiao = AppPreferences.getInstance().getString(
					"DIALER_BANTOUTIAO_CHANNEL");
			// DIALER_BANTOUTIAO_CHANNEL is a '/'-separated channel list. If the current channel is
			// in it, the custom tile is hidden even when its titles were valid. Example: "a/b"
			// with channel "b" hides it.
			if (!TextUtils.isEmpty(channelToutiao)
					&& (StringMatcher.matches("([\\s\\S]+/)+",
							(channelToutiao + "/")))) {
				String[] disabledArr = channelToutiao.split("/");
				for (int i = 0; i < disabledArr.length; i++) {
					if (disabledArr[i] != null
							&& disabledArr[i].equals(channel)) {
						showCustomTask = 0;
					}
				}
			}
			// --------------------------------------------------------------------------
			itemTypes = new SparseIntArray();
			// Walks types 0 to 8 and assigns consecutive positions. With both optional tiles
			// shown, positions 0 to 6 hold share, custom task, lottery, comment, recharge, invite
			// and monthly. Hiding the comment tile moves recharge to 3, invite to 4 and monthly to
			// 5.
			for (int i = 0; i < 9; i++) {
				if (i == TYPE_CUSTOM_TASK) {
					if (1 == showCustomTask) {
						index++;
						itemTypes.put(index, i);
					}
					continue;
				}
				if (i == TYPE_TASK) {
					continue;
				}
				if (i == TYPE_BIRTHDAY) {
					continue;
				}
				if (i == TYPE_COMMENT) {
					if (showComment.equals("1")) {
						index++;
						itemTypes.put(index, i);
					}
					continue;
				}
				index++;
				itemTypes.put(index, i);
			}
		}
	}

	/**
	 * Static handler that holds the activity weakly, so queued results do not keep a finished
	 * screen alive. Each message is ignored once ApiUtil.isActivityDestroyed reports the activity
	 * gone.
	 */
	private static class EarnHandler extends Handler {

		private WeakReference<EarnCallFareActivity> activityRef;

		private EarnHandler(EarnCallFareActivity activity) {
			activityRef = new WeakReference<EarnCallFareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final EarnCallFareActivity activity = activityRef.get();
			if (ApiUtil.isActivityDestroyed(activity)) {
				return;
			}
			switch (msg.what) {
			// msg.obj is the ad dialog passed into the thread, possibly null. The bundle carries
			// minutes, seqSignDays and any ad fields added by FinalActivity.parseAdData.
			case MSG_SIGN_OK:// 签到成功
				activity.loadingView.hideLoading();
				activity.signLayout.setClickable(true);
				WarningDialog signVideoDialog = (WarningDialog) msg.obj;
				Bundle bundle = msg.getData();
				int sign_seqSignDaysCount = bundle.getInt("seqSignDays");
				// The server count grows without bound, so it is folded into the 1-to-7 week the
				// panel shows. Example: 8 becomes 1, 14 becomes 0 and then 7, and 7 stays 7.
				if (sign_seqSignDaysCount > 7) {
					sign_seqSignDaysCount = sign_seqSignDaysCount % 7;
					if (sign_seqSignDaysCount == 0) {
						sign_seqSignDaysCount = 7;
					}
				}
				activity.availableActivities
						.setAlreadySeqSignDaysCount(sign_seqSignDaysCount);
				// The can-sign flag is cleared before saving and before refreshSignState, which
				// disables the sign button and shows the signed text. woActivity gets the same
				// values so both screens agree.
				activity.availableActivities
						.setCanSignGetMin(0);
				if (activity.woActivity != null) {
					activity.woActivity
							.setAlreadySeqSignDaysCount(sign_seqSignDaysCount);
					activity.woActivity
							.setCanSignGetMin(0);
				}
				FileStore.saveAvailableActivities(activity.availableActivities, activity);
				activity.refreshSignState();
				int sign_minutes = bundle.getInt("minutes");
				String sign_positive = activity
						.getString(R.string.cancel);
				String sign_native = activity.getString(R.string.received);
				String sign_msg = activity.getString(
						R.string.congraulations_for_you_to_achieve,
						String.valueOf(sign_minutes));
				String sign_title = activity
						.getString(R.string.congradulations);
				// Without an ad dialog, a plain congratulation dialog is shown. Otherwise the ad
				// dialog receives the bundle and the same texts before it is shown.
				if (signVideoDialog == null) {
					new WarningDialog(activity, sign_title, sign_msg,
							sign_native, sign_positive, true, false, true, 260,
							activity.screenType, true, true).showDialog();
				} else {
					signVideoDialog.setData(bundle);
					signVideoDialog.updateContent(sign_title,
							sign_msg, sign_native, sign_positive, true, false,
							true, 260, true, true, false, null, null);
					signVideoDialog.showDialog();
				}
				// Sign, share, monthly and comment gains all use this action, with the reward in
				// the "reward" extra. Only birthday gifts use their own actions.
				Intent sing_get_min_intent = new Intent(
						"com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
				sing_get_min_intent.putExtra("reward", sign_minutes);
				activity.sendBroadcast(sing_get_min_intent);
				// Example: a balance of "120" plus 5 minutes stores and saves "125". A non-numeric
				// stored balance is left unchanged.
				try {
					int balance_minutes = Integer.valueOf(
							activity.balanceInfo.getBalanceMinutes()).intValue()
							+ sign_minutes;
					activity.balanceInfo
							.setBalanceMinutes(String.valueOf(balance_minutes));
					FileStore.saveBalanceInfo(activity,
							activity.balanceInfo);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			// msg.obj is the reason text appended to the failure message. The button is re-enabled
			// first so the user can retry.
			case MSG_SIGN_FAILED:// 签到失败
				activity.loadingView.hideLoading();
				activity.signLayout.setClickable(true);
				String sign_failed = (String) msg.obj;
				WarningDialog.showToast(
						activity,
						activity.getString(R.string.fail_to_sign) + sign_failed,
						R.style.ToastAnim, 1);
				// The panel is redrawn only when the cached sign count, config and VIP map are all
				// loaded, because refreshSignState reads them.
				if (activity.availableActivities
						.getAlreadySeqSignDaysCount() != -1
						&& activity.configMap.size() > 0
						&& activity.vipInfoMap.size() == 4) {
					activity.refreshSignState();
				}
				break;
			// The claim time is stored as yyyy-MM-dd HH:mm in local time along with the cleared
			// flag, so the share tile rebinds to its shared state.
			case MSG_SHARE_OK:// 分享得通话费成功
				WarningDialog shareVideoDialog = (WarningDialog) msg.obj;
				Bundle share_bundle = msg.getData();
				int share_minutes = share_bundle.getInt("minutes");
				Calendar share_calendar = Calendar.getInstance();
				String share_strTime = DateUtil.getFormat("yyyy-MM-dd HH:mm")
						.format(share_calendar.getTime());
				activity.availableActivities
						.setCanShareGetMin(0);
				activity.availableActivities
						.setLastShareGetMinDate(share_strTime);
				if (activity.woActivity != null) {
					activity.woActivity
							.setLastShareGetMinDate(share_strTime);
					activity.woActivity.setCanShareGetMin(0);
				}
				FileStore.saveAvailableActivities(activity.availableActivities, activity);
				activity.itemAdapter.notifyDataSetChanged();
				String share_positive = activity
						.getString(R.string.cancel);
				String share_native = activity
						.getString(R.string.received);
				String share_msg = activity.getString(
						R.string.congraulations_for_you_to_achieve,
						String.valueOf(share_minutes));
				String share_title = activity
						.getString(R.string.congradulations);
				if (shareVideoDialog == null) {
					new WarningDialog(activity, share_title, share_msg,
							share_native, share_positive, true, false, true,
							260, activity.screenType, true, true).showDialog();
				} else {
					shareVideoDialog.setData(share_bundle);
					shareVideoDialog.updateContent(share_title,
							share_msg, share_native, share_positive, true,
							false, true, 260, true, true, false, null, null);
					shareVideoDialog.showDialog();
				}
				Intent share_get_min_intent = new Intent(
						"com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
				share_get_min_intent.putExtra("reward", share_minutes);
				activity.sendBroadcast(share_get_min_intent);
				try {
					int balance_minutes = Integer.valueOf(
							activity.balanceInfo.getBalanceMinutes()).intValue()
							+ share_minutes;
					activity.balanceInfo
							.setBalanceMinutes(String.valueOf(balance_minutes));
					FileStore.saveBalanceInfo(activity,
							activity.balanceInfo);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			case MSG_SHARE_FAILED:// 分享得通话费失败
				// The failure text comes from the thread: either the server's reason or a
				// connection or parse message.
				String share_failed = (String) msg.obj;
				WarningDialog.showToast(
						activity,
						activity.getString(R.string.fail_to_share) + share_failed,
						R.style.ToastAnim, 1);
				if (activity.availableActivities
						.getAlreadySeqSignDaysCount() != -1
						&& activity.configMap.size() > 0
						&& activity.vipInfoMap.size() == 4) {
					activity.itemAdapter.notifyDataSetChanged();
				}
				break;
			// Posted by the share popup's onCancel callback. A claim starts only while sharing
			// still pays, with a fresh ad dialog that may be null; otherwise only a success toast
			// appears.
			case MSG_SHARE_DIALOG_OK:
				if (activity.availableActivities
						.getCanShareGetMin() == 1) {
					WarningDialog videoDialog = buildAdDialog(activity,
							activity.screenType, false);
					activity.new ShareGetMinThread(videoDialog).start();
				} else {
					WarningDialog.showToast(activity,
							activity.getString(R.string.share_success),
							R.style.ToastAnim, 1);
				}
				break;
			// Posted by the share popup's onShareFailed callback.
			case MSG_SHARE_DIALOG_CANCEL:
				WarningDialog.showToast(activity,
						activity.getString(R.string.share_cancel),
						R.style.ToastAnim, 1);
				break;
			// Posted by the share popup's onShareComplete callback, with the reason already
			// formatted into the text.
			case MSG_SHARE_DIALOG_FAILED:
				WarningDialog.showToast(activity, (String) msg.obj,
						R.style.ToastAnim, 1);
				break;
			// msg.obj is the tapped tile, used as the popup anchor. The bundle carries the invite
			// code read by InviteCodeThread.
			case MSG_INVITE_CODE_READY:
				String invite_code = msg.getData().getString("invite_code");
				String invite_default_url = (String) activity.configMap
						.get("RECOMMEND_DEFAULT_URL");// 默认Url
				String invite_enable_short_url = (String) activity.configMap
						.get("ENABLE_SHORT_URL");// 是否使用短链接
				// The short link is used only when ENABLE_SHORT_URL is "1" and a stored short URL
				// exists; otherwise RECOMMEND_DEFAULT_URL is used. The #inviteCode# placeholder is
				// replaced in both: "x#inviteCode#" with code "AB12" becomes "xAB12".
				if (TextUtils.isEmpty(invite_enable_short_url)) {
					invite_enable_short_url = "0";
				}
				String invite_url;
				if (invite_enable_short_url.equals("1")) {
					invite_url = AppPreferences.getInstance().getRecommendShortUrl();
				} else {
					invite_url = invite_default_url;
				}
				if (TextUtils.isEmpty(invite_url)) {
					invite_url = invite_default_url;
				}
				invite_url = invite_url.replace("#inviteCode#",
						invite_code);
				invite_default_url = invite_default_url.replace(
						"#inviteCode#", invite_code);
				View anchor = (View) msg.obj;
				String recommend_context = (String) activity.configMap
						.get("RECOMMEND_DEFAULT_CONTENT");// 默认内容
				String recommend_title = (String) activity.configMap
						.get("RECOMMEND_DEFAULT_TITLE");// 默认标题
				// The default image is attached as a local path only when FileStore has a file for
				// it. The remote image URL is always set as well.
				File recommend_file = FileStore.getImageFile(
						activity, "recommend_default_image");// 默认一张图
				String recommend_path = "";
				if (recommend_file != null) {
					recommend_path = recommend_file.getAbsolutePath();
				}
				String recommend_image_url = (String) activity.configMap
						.get("RECOMMEND_DEFAULT_IMG");
				ShareContent invite_content = new ShareContent();
				invite_content.setTitle(recommend_title);
				invite_content.setTitleUrl(invite_url);
				invite_content.setOriginTitleUrl(invite_default_url);
				invite_content.setText(recommend_context);
				invite_content.setSite(activity
						.getString(R.string.app_name));
				// For invites, the site URL field receives the invite code itself, while the share
				// menu passes the share URL there.
				invite_content.setSiteUrl(invite_code);
				if (!TextUtils.isEmpty(recommend_path)) {
					invite_content.setImagePath(recommend_path);
				}
				invite_content.setImageUrl(recommend_image_url);
				SharePopup invitePopup = new SharePopup(activity,
						0, invite_content);
				invitePopup.showAt(anchor);
				invitePopup
						.setListener(new SharePopup.OnShareListener() {

							@Override
							public void onShareComplete(String platform, String reason) {
								Message msgForFailed2 = activity.handler
										.obtainMessage();
								msgForFailed2.what = MSG_INVITE_DIALOG_FAILED;
								msgForFailed2.obj = reason;
								activity.handler.sendMessage(msgForFailed2);
							}

							@Override
							public void onCancel() {
								activity.handler
										.sendEmptyMessage(MSG_INVITE_DIALOG_OK);
							}

							@Override
							public void onPlatformSelected(String platform) {
							}

							@Override
							public void onShareFailed() {
								activity.handler
										.sendEmptyMessage(MSG_INVITE_DIALOG_CANCEL);
							}
						});
				break;
			case MSG_INVITE_CODE_FAILED:
				String invite_msg = (String) msg.obj;
				WarningDialog.showToast(activity,
						activity.getString(R.string.fail_to_share) + invite_msg,
						R.style.ToastAnim, 1);
				break;
			case MSG_INVITE_DIALOG_OK:
				WarningDialog.showToast(activity,
						activity.getString(R.string.invite_success),
						R.style.ToastAnim, 1);
				break;
			case MSG_INVITE_DIALOG_CANCEL:
				WarningDialog.showToast(activity,
						activity.getString(R.string.invite_cancel),
						R.style.ToastAnim, 1);
				break;
			case MSG_INVITE_DIALOG_FAILED:
				WarningDialog.showToast(activity,
						activity.getString(R.string.invite_failure, (String) msg.obj),
						R.style.ToastAnim, 1);
				break;
			// Monthly VIP gift result. It clears canVIPGetMin and stores the claim time as
			// yyyy-MM-dd HH:mm, then follows the same dialog, broadcast and balance steps as
			// sign-in.
			case MSG_MONTHLY_OK:
				WarningDialog monthlyVideoDialog = (WarningDialog) msg.obj;
				Bundle monthly_bundle = msg.getData();
				int monthly_minutes = monthly_bundle.getInt("minutes");
				Calendar calendar_monthly = Calendar.getInstance();
				String strTime_monthly = DateUtil.getFormat("yyyy-MM-dd HH:mm")
						.format(calendar_monthly.getTime());
				activity.availableActivities.setCanVIPGetMin(0);
				activity.availableActivities
						.setLasVIPGetMinDate(strTime_monthly);
				if (activity.woActivity != null) {
					activity.woActivity
							.setLastVipGetMinDate(strTime_monthly);
					activity.woActivity.setCanVipGetMin(0);
				}
				FileStore.saveAvailableActivities(activity.availableActivities, activity);
				activity.itemAdapter.notifyDataSetChanged();
				String monthly_positive = activity
						.getString(R.string.cancel);
				String monthly_native = activity
						.getString(R.string.received);
				String monthly_msg = activity.getString(
						R.string.congraulations_for_you_to_achieve,
						String.valueOf(monthly_minutes));
				String monthly_title = activity
						.getString(R.string.congradulations);
				if (monthlyVideoDialog == null) {
					new WarningDialog(activity, monthly_title, monthly_msg,
							monthly_native, monthly_positive, true, false,
							true, 260, activity.screenType, true, true).showDialog();
				} else {
					monthlyVideoDialog.setData(monthly_bundle);
					monthlyVideoDialog.updateContent(monthly_title, monthly_msg, monthly_native, monthly_positive,
							true, false, true, 260, true, true, false, null, null);
					monthlyVideoDialog.showDialog();
				}
				Intent monthly_get_min_intent = new Intent(
						"com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
				monthly_get_min_intent.putExtra("reward", monthly_minutes);
				activity.sendBroadcast(monthly_get_min_intent);
				try {
					int balance_minutes = Integer.valueOf(
							activity.balanceInfo.getBalanceMinutes()).intValue()
							+ monthly_minutes;
					activity.balanceInfo
							.setBalanceMinutes(String.valueOf(balance_minutes));
					FileStore.saveBalanceInfo(activity,
							activity.balanceInfo);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			case MSG_MONTHLY_FAILED:
				String monthly_failed = (String) msg.obj;
				WarningDialog.showToast(
						activity,
						activity.getString(R.string.fail_to_monthlygetmin)
								+ monthly_failed, R.style.ToastAnim, 1);
				if (activity.availableActivities
						.getAlreadySeqSignDaysCount() != -1
						&& activity.configMap.size() > 0
						&& activity.vipInfoMap.size() == 4) {
					activity.itemAdapter.notifyDataSetChanged();
				}
				break;
			// Hides the loading view that was shown when the delayed claim began in onResume, then
			// clears the comment flag and credits the reward.
			case MSG_COMMENT_OK:
				activity.loadingView.hideLoading();
				WarningDialog comment_dialog = (WarningDialog) msg.obj;
				Bundle comment_bundle = msg.getData();
				activity.commentReward = comment_bundle.getInt("minutes");
				activity.availableActivities.setCanCommentGetMin(0);
				if (activity.woActivity != null) {
					activity.woActivity.setCanCommentGetMin(0);
				}
				FileStore.saveAvailableActivities(activity.availableActivities, activity);
				activity.itemAdapter.notifyDataSetChanged();
				Intent comment_get_min_intent = new Intent(
						"com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
				comment_get_min_intent
						.putExtra("reward", activity.commentReward);
				activity.sendBroadcast(comment_get_min_intent);
				try {
					int comment_minutes = Integer.valueOf(
							activity.balanceInfo.getBalanceMinutes()).intValue()
							+ activity.commentReward;
					activity.balanceInfo.setBalanceMinutes(String
							.valueOf(comment_minutes));
					FileStore.saveBalanceInfo(activity,
							activity.balanceInfo);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				String comment_positive = activity
						.getString(R.string.cancel);
				String comment_native = activity
						.getString(R.string.received);
				String comment_msg = activity.getString(
						R.string.congraulations_for_you_to_achieve,
						String.valueOf(activity.commentReward));
				String comment_title = activity
						.getString(R.string.congradulations);
				if (comment_dialog == null) {
					new WarningDialog(activity, comment_title, comment_msg,
							comment_native, comment_positive, true, false,
							true, 260, activity.screenType, true, true).showDialog();
				} else {
					comment_dialog.setData(comment_bundle);
					comment_dialog.updateContent(comment_title,
							comment_msg, comment_native, comment_positive,
							true, false, true, 260, true, true, false, null,
							null);
					comment_dialog.showDialog();
				}
				break;
			case MSG_COMMENT_FAILED:
				activity.loadingView.hideLoading();
				String comment_failed = (String) msg.obj;
				WarningDialog.showToast(
						activity,
						activity.getString(R.string.fail_to_comment)
								+ comment_failed, R.style.ToastAnim, 1);
				if (activity.availableActivities
						.getAlreadySeqSignDaysCount() != -1
						&& activity.configMap.size() > 0
						&& activity.vipInfoMap.size() == 4) {
					activity.itemAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_BIRTHDAY_GIFT_OK:
				// The bundle carries goodType, goodName and goodValue from the gift object in the
				// reply.
				WarningDialog giftAdDialog = (WarningDialog) msg.obj;
				Bundle gift_bundle = msg.getData();
				String birthday_goodName = gift_bundle.getString("goodName");
				int birthday_goodType = gift_bundle.getInt("goodType");
				// Marks the gift as taken, using the reason code and text that
				// bindBirthdayGiftItem maps back to the achieved message, and mirrors them into
				// woActivity.
				activity.availableActivities
						.setCanGetBirthdayGift(0);
				activity.availableActivities
						.setCanNotGetBirthdayGiftReason(activity
								.getString(R.string.birthday_gift_achieved));
				activity.availableActivities
						.setCanNotGetBirthdayGiftCode("30016");
				if (activity.woActivity != null) {
					activity.woActivity
							.setBirthdayGift(0, "30016",
									activity.getString(R.string.birthday_gift_achieved));
				}
				FileStore.saveAvailableActivities(activity.availableActivities, activity);
				activity.itemAdapter.notifyDataSetChanged();
				StringBuilder gift_sb = new StringBuilder();
				String gift_msg;
				gift_sb.append(activity.getString(
						R.string.congraulations_for_you_to_achieve_birthday_gift,
						birthday_goodName));
				boolean showNativeBtn = false;
				// For good types 5 and 6, the message adds the delivery address saved in the
				// balance info on disk. When none is saved, it adds a request to complete it, and
				// the OK button then opens SetAddressActivity.
				if (birthday_goodType == 5 || birthday_goodType == 6) {
					String userAddress = FileStore.loadBalanceInfo(activity)
							.getUserAddr();
					if (TextUtils.isEmpty(userAddress)) {
						showNativeBtn = true;
						gift_sb.append(activity
								.getString(R.string.complete_your_userAddr));
					} else {
						gift_sb.append(activity.getString(
								R.string.send_to_your_userAddr, userAddress));
					}
				}
				final boolean mNeedSetAddress = showNativeBtn;
				gift_msg = gift_sb.toString();
				String gift_positive = activity.getString(R.string.cancel);
				String gift_native = activity.getString(R.string.ok);
				String gift_title = activity.getString(R.string.congradulations);
				// The OK listener acts only when an address is still needed. It caches a
				// screenshot of this screen in BitmapCache under WEAK_BM_SCREEN_SHOOT, then opens
				// SetAddressActivity with an empty userAddr extra.
				WarningDialog.OnClickOkBtnListener2 gift_listener = new WarningDialog.OnClickOkBtnListener2() {
					@Override
					public void onClickOkBtn(View v) {
						if (mNeedSetAddress) {
							Intent intent = new Intent(activity,
									SetAddressActivity.class);
							Bitmap originBitmap = UiStyleUtils
									.takeScreenshot(activity);
							BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT",
									originBitmap);
							intent.putExtra("userAddr", "");
							activity.startActivity(intent);
						}
					}
				};
				if (giftAdDialog == null) {
					WarningDialog warningDialog = new WarningDialog(activity,
							gift_title, gift_msg, gift_native, gift_positive, true, false, true,
							260, activity.screenType, true, true);
					warningDialog.setOnClickOkBtnListener2(gift_listener);
					warningDialog.showDialog();
				} else {
					giftAdDialog.setData(gift_bundle);
					giftAdDialog.updateContent(gift_title,
							gift_msg, gift_native, gift_positive, true, false,
							true, 260, true, true, mNeedSetAddress,
							gift_listener, null);
					giftAdDialog.showDialog();
				}
				// Type 1 adds goodValue to the balance minutes and broadcasts the birthday minutes
				// action. Type 2 adds it to the score, copies the new score into ActivityWo when
				// open and broadcasts the score action. Other types change no balance.
				if (birthday_goodType == 1) {
					int birthday_goodValue = gift_bundle.getInt("goodValue");
					Intent birthday_get_min_intent = new Intent(
							"com.obvetro.mythcall.ui.ActivityWo.MinutesGain.BIRTHDAY");
					birthday_get_min_intent
							.putExtra("reward", birthday_goodValue);
					activity.sendBroadcast(birthday_get_min_intent);
					try {
						int balance_minutes = Integer.valueOf(
								activity.balanceInfo.getBalanceMinutes())
								.intValue() + birthday_goodValue;
						activity.balanceInfo.setBalanceMinutes(String
								.valueOf(balance_minutes));
						FileStore
								.saveBalanceInfo(activity, activity.balanceInfo);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (birthday_goodType == 2) {
					int birthday_goodValue = gift_bundle.getInt("goodValue");
					try {
						String score = String.valueOf(Integer.parseInt(activity.balanceInfo
								.getScore()) + birthday_goodValue);
						activity.balanceInfo.setScore(score);
						ActivityWo old = ActivityWo.getInstance();
						if(old != null){
							old.setScore(score);
						}
						FileStore.saveBalanceInfo(activity, activity.balanceInfo);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					Intent birthday_get_min_intent = new Intent(
							"com.obvetro.mythcall.ui.ActivityWo.ScoreChange.BIRTHDAY");
					birthday_get_min_intent.putExtra("reward", birthday_goodValue);
					activity.sendBroadcast(birthday_get_min_intent);
				}

				break;
			case MSG_BIRTHDAY_GIFT_FAILED:
				String gift_failed = (String) msg.obj;
				WarningDialog.showToast(
						activity,
						activity.getString(R.string.fail_to_getbirthday_gift)
								+ gift_failed, R.style.ToastAnim, 1);
				if (activity.availableActivities
						.getAlreadySeqSignDaysCount() != -1
						&& activity.configMap.size() > 0
						&& activity.vipInfoMap.size() == 4) {
					activity.itemAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_SET_BIRTHDAY_OK:
				// msg.obj is the birthday as normalized by SetBirthdayThread. It is stored in
				// woActivity, balanceInfo and the saved balance file.
				String birthday = (String) msg.obj;
				if (activity.woActivity != null) {
					activity.woActivity.setBirthday(birthday);
				}
				activity.balanceInfo.setBirthday(birthday);
				FileStore
						.saveBalanceInfo(activity, activity.balanceInfo);
				Calendar birthday_calendar = Calendar.getInstance();
				DateFormat birthdayFormat = StringMatcher
						.getDateFormat("yyyy-MM-dd");
				// Compares the stored birthday text with today's date formatted by the same
				// yyyy-MM-dd pattern.
				boolean isBirthdayToday = birthday.equals(birthdayFormat
						.format(birthday_calendar.getTime()));
				int vipLevel = Integer.parseInt(activity.balanceInfo
						.getVipLevel());
				// The VIP levels are keyed by level number. When the table is empty, eligibility
				// is not evaluated here; a balance reload is started through ActivityWo instead,
				// when it is open.
				SparseArray<Map<String, String>> vipArr = FileStore
						.loadVipLevels(activity, true);
				if (vipArr.size() > 0) {
					Map<String, String> map = vipArr.get(vipLevel);
					boolean canGetBirthdayGift = map.get("canGetBirthdayCare")
							.equals("1") && isBirthdayToday;
					String reasonCode = "";
					String reason = "";
					// A level without birthday care takes precedence over not-today. When both
					// checks pass, the code and reason stay empty.
					if (!map.get("canGetBirthdayCare").equals("1")) {
						reason = activity
								.getString(R.string.vip_level_not_enough);
						reasonCode = "30017";// 没有权限
					} else if (!isBirthdayToday) {
						reason = activity
								.getString(R.string.today_not_birthday);
						reasonCode = "30015";// 今天不是生日
					}
					activity.availableActivities
							.setCanGetBirthdayGift(canGetBirthdayGift ? 1 : 0);
					activity.availableActivities
							.setCanNotGetBirthdayGiftCode(reasonCode);
					activity.availableActivities
							.setCanNotGetBirthdayGiftReason(reason);
					if (activity.woActivity != null) {
						activity.woActivity
								.setBirthdayGift(canGetBirthdayGift ? 1 : 0,
										reasonCode, reason);
					}
					FileStore.saveAvailableActivities(activity.availableActivities, activity);
					activity.itemAdapter.notifyDataSetChanged();
				} else if (activity.woActivity != null) {
					activity.woActivity.new BalanceThread(
							"EarnCallFareActivity--threadGetBalanceInfo")
							.start();
				}
				WarningDialog.showToast(
						activity,
						activity.getString(
								R.string.congraulations_for_you_to_set_birthday_success),
						R.style.ToastAnim, 1);
				break;
			case MSG_SET_BIRTHDAY_FAILED:
				String setBirthday_failed = (String) msg.obj;
				WarningDialog.showToast(
						activity,
						activity.getString(R.string.fail_to_setbirthday,
								setBirthday_failed), R.style.ToastAnim, 1);
				if (activity.availableActivities
						.getAlreadySeqSignDaysCount() != -1
						&& activity.configMap.size() > 0
						&& activity.vipInfoMap.size() == 4) {
					activity.itemAdapter.notifyDataSetChanged();
				}
				break;
			// Runs an animation step at once and keeps one tick pending 2.5 s later. The step
			// itself replaces that tick again, so removeMessages keeps at most one queued.
			case MSG_FLOAT_AD_TICK:
				activity.scheduleFloatAdAnim(0);
				activity.handler.removeMessages(MSG_FLOAT_AD_TICK);
				activity.handler.sendEmptyMessageDelayed(MSG_FLOAT_AD_TICK,
						1000 * 2 + 500);
				break;
			}
		}

	}

	/**
	 * Worker for one sign-in claim. Its constructor runs on the creating thread and shows the
	 * loading view and disables the sign button, so it must be built on the main thread. Both stay
	 * that way until EarnHandler handles the result.
	 */
	private class SignGetMinThread extends Thread {
		private WarningDialog adDialog;
		private int signType;// 1：普通签到，2：看视频后签到
		
		private SignGetMinThread(WarningDialog adDialog,int signType) {
			this.adDialog = adDialog;
			this.signType = signType;
			loadingView.showLoading();
			signLayout.setClickable(false);
			setName("SignGetMin");
		}
		
		/**
		 * Calls ApiClient.signIn with the stored user id and signType off the main thread and
		 * posts exactly one message. resultCode "0" gives MSG_SIGN_OK with minutes, seqSignDays
		 * and ad fields; otherwise it is MSG_SIGN_FAILED with the server reason for 30001, or a
		 * generic connection or parse message.
		 */
		@Override
		public void run() {
			super.run();
			AppPreferences prefs = AppPreferences.getInstance();
			String userId = prefs.getUserId();
			String response = ApiClient.getInstance()
					.signIn(userId, signType);
			Message msg = handler.obtainMessage();
			if (!TextUtils.isEmpty(response)) {
				try {
					response = response.trim();
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("resultCode");
					if (resultCode.equals("0")) {
						msg.what = MSG_SIGN_OK;
						Bundle data = new Bundle();
						int minutes = jsonObject.getInt("minutes");
						int seqSignDays = jsonObject.getInt("seqSignDays");
						// The dialog's monitor URL, or an empty string without a dialog, is passed
						// so parseAdData can add ad fields to the same bundle.
						String monitorUrl = adDialog != null ? adDialog
								.getMonitorUrl() : "";
						FinalActivity.parseAdData(jsonObject, data,
								monitorUrl);
						data.putInt("minutes", minutes);
						data.putInt("seqSignDays", seqSignDays);
						msg.obj = adDialog;
						msg.setData(data);
					} else if (resultCode.equals("30001")) {
						msg.what = MSG_SIGN_FAILED;
						msg.obj = jsonObject.getString("reason");
					} else {
						msg.what = MSG_SIGN_FAILED;
						msg.obj = getString(R.string.server_connection_error);
					}
				} catch (JSONException e) {
					msg.what = MSG_SIGN_FAILED;
					msg.obj = getString(R.string.server_data_cannot_resolve);
				}
			} else {
				msg.what = MSG_SIGN_FAILED;
				msg.obj = getString(R.string.server_connection_error);
			}
			// Sent even if the screen has closed; handleMessage drops it once the activity is
			// destroyed.
			handler.sendMessage(msg);
		}
	}

	/**
	 * Worker for the share reward, started from MSG_SHARE_DIALOG_OK with an ad dialog that may be
	 * null. Unlike SignGetMinThread, it shows no loading view.
	 */
	private class ShareGetMinThread extends Thread {
		private WarningDialog adDialog;
		
		private ShareGetMinThread(WarningDialog adDialog) {
			this.adDialog = adDialog;
			setName("ShareGetMin");
		}
		
		/**
		 * Same reply handling as the sign thread, using ApiClient.shareGetMinutes. Code 30002
		 * carries the server reason into MSG_SHARE_FAILED.
		 */
		@Override
		public void run() {
			super.run();
			AppPreferences prefs = AppPreferences.getInstance();
			String userId = prefs.getUserId();
			String response = ApiClient.getInstance()
					.shareGetMinutes(userId);
			Message msg = handler.obtainMessage();
			if (!TextUtils.isEmpty(response)) {
				try {
					response = response.trim();
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("resultCode");
					if (resultCode.equals("0")) {
						msg.what = MSG_SHARE_OK;
						Bundle data = new Bundle();
						String monitorUrl = adDialog != null ? adDialog
								.getMonitorUrl() : "";
						FinalActivity.parseAdData(jsonObject, data,
								monitorUrl);
						data.putInt("minutes", jsonObject.getInt("minutes"));
						msg.obj = adDialog;
						msg.setData(data);
					} else if (resultCode.equals("30002")) {
						msg.what = MSG_SHARE_FAILED;
						msg.obj = jsonObject.getString("reason");
					} else {
						msg.what = MSG_SHARE_FAILED;
						msg.obj = getString(R.string.server_connection_error);
					}
				} catch (JSONException e) {
					msg.what = MSG_SHARE_FAILED;
					msg.obj = getString(R.string.server_data_cannot_resolve);
				}
			} else {
				msg.what = MSG_SHARE_FAILED;
				msg.obj = getString(R.string.server_connection_error);
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Worker for the invite tile. It reloads the config from disk. If the default invite URL key
	 * or the invite code is missing, it reports a try-later message and asks ActivityWo, when it is
	 * open, to reload system data.
	 */
	private class InviteCodeThread extends Thread {
		private View view;

		private InviteCodeThread(View v) {
			view = v;
		}

		/**
		 * Reads a fresh copy of the system params from disk into a local map that shadows the
		 * field. The field itself is not updated here.
		 */
		@Override
		public void run() {
			super.run();
			Message inviteCodeMsg = handler.obtainMessage();
			AppPreferences prefs = AppPreferences.getInstance();
			String inviteCode = prefs.getInviteCode();
			Map<String, Object> configMap = FileStore
					.loadSysParams(EarnCallFareActivity.this);
			if (!configMap.containsKey("RECOMMEND_DEFAULT_URL")
					|| TextUtils.isEmpty(inviteCode)) {
				inviteCodeMsg.what = MSG_INVITE_CODE_FAILED;
				inviteCodeMsg.obj = getString(R.string.loading_invitecode_try_later);
				if (woActivity != null) {
					// When ActivityWo is open, its SysParamsThread is started to reload system
					// data. This thread still reports the try-later failure right away.
					woActivity.new SysParamsThread(
							"EarnCallFareActivity--threadCheckShouldReloadSystemData",
							true).start();
				}
			} else {
				inviteCodeMsg.what = MSG_INVITE_CODE_READY;
				inviteCodeMsg.obj = view;
				Bundle data = new Bundle();
				data.putString("invite_code", inviteCode);
				inviteCodeMsg.setData(data);
			}
			handler.sendMessage(inviteCodeMsg);
		}
	}

	/**
	 * Worker for the comment reward, started by the delayed claim that onResume posts after a
	 * store visit.
	 */
	private class CommentGetMinThread extends Thread {
		private WarningDialog adDialog;
		
		private CommentGetMinThread(WarningDialog adDialog) {
			this.adDialog = adDialog;
			setName("CommentGetMin");
		}
		
		/**
		 * Same handling as the sign thread, using ApiClient.commentGetMinutes; code 30004 passes
		 * the server reason. The loading view is already showing when this runs.
		 */
		@Override
		public void run() {
			super.run();
			AppPreferences prefs = AppPreferences.getInstance();
			String userId = prefs.getUserId();
			String response = ApiClient.getInstance()
					.commentGetMinutes(userId);
			Message msg = handler.obtainMessage();
			if (!TextUtils.isEmpty(response)) {
				try {
					response = response.trim();
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("resultCode");
					if (resultCode.equals("0")) {
						msg.what = MSG_COMMENT_OK;
						Bundle data = new Bundle();
						int minutes = jsonObject.getInt("minutes");
						String monitorUrl = adDialog != null ? adDialog
								.getMonitorUrl() : "";
						FinalActivity.parseAdData(jsonObject, data,
								monitorUrl);
						data.putInt("minutes", minutes);
						msg.setData(data);
						msg.obj = adDialog;
					} else if (resultCode.equals("30004")) {
						msg.what = MSG_COMMENT_FAILED;
						msg.obj = jsonObject.getString("reason");
					} else {
						msg.what = MSG_COMMENT_FAILED;
						msg.obj = getString(R.string.server_connection_error);
					}
				} catch (JSONException e) {
					msg.what = MSG_COMMENT_FAILED;
					msg.obj = getString(R.string.server_data_cannot_resolve);
				}
			} else {
				msg.what = MSG_COMMENT_FAILED;
				msg.obj = getString(R.string.server_connection_error);
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Worker for the birthday gift, started from the open birthday tile with a fresh ad dialog.
	 */
	private class BirthdayGiftThread extends Thread {
		private WarningDialog adDialog;
		
		private BirthdayGiftThread(WarningDialog adDialog) {
			this.adDialog = adDialog;
			setName("GetBirthdayGift");
		}
		
		/**
		 * Calls ApiClient.getBirthdayGift. On code "0" it copies the good's type, name and value
		 * into the bundle. Codes 30011, 30014, 30015 and 30016 all pass the server reason; any
		 * other code gives the connection message.
		 */
		@Override
		public void run() {
			super.run();
			AppPreferences prefs = AppPreferences.getInstance();
			String userId = prefs.getUserId();
			String response = ApiClient.getInstance()
					.getBirthdayGift(userId);
			Message msg = handler.obtainMessage();
			if (!TextUtils.isEmpty(response)) {
				try {
					response = response.trim();
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("resultCode");
					if (resultCode.equals("0")) {
						msg.what = MSG_BIRTHDAY_GIFT_OK;
						Bundle data = new Bundle();
						JSONObject good = jsonObject.getJSONObject("good");
						int goodType = good.getInt("goodType");
						String goodName = good.getString("goodName");
						int goodValue = good.getInt("goodValue");
						String monitorUrl = adDialog != null ? adDialog
								.getMonitorUrl() : "";
						FinalActivity.parseAdData(jsonObject, data,
								monitorUrl);
						data.putInt("goodType", goodType);
						data.putString("goodName", goodName);
						data.putInt("goodValue", goodValue);
						msg.setData(data);
						msg.obj = adDialog;
					} else if (resultCode.equals("30011")) {
						msg.what = MSG_BIRTHDAY_GIFT_FAILED;
						msg.obj = jsonObject.getString("reason");
					} else if (resultCode.equals("30014")) {
						msg.what = MSG_BIRTHDAY_GIFT_FAILED;
						msg.obj = jsonObject.getString("reason");
					} else if (resultCode.equals("30015")) {// 今天不是生日
						msg.what = MSG_BIRTHDAY_GIFT_FAILED;
						msg.obj = jsonObject.getString("reason");
					} else if (resultCode.equals("30016")) {// 已经领取了生日礼物
						msg.what = MSG_BIRTHDAY_GIFT_FAILED;
						msg.obj = jsonObject.getString("reason");
					} else {
						msg.what = MSG_BIRTHDAY_GIFT_FAILED;
						msg.obj = getString(R.string.server_connection_error);
					}
				} catch (JSONException e) {
					msg.what = MSG_BIRTHDAY_GIFT_FAILED;
					msg.obj = getString(R.string.server_data_cannot_resolve);
				}
			} else {
				msg.what = MSG_BIRTHDAY_GIFT_FAILED;
				msg.obj = getString(R.string.server_connection_error);
			}
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Worker that saves the picked birthday to the server. EarnHandler uses its result to decide
	 * the birthday tile state.
	 */
	private class SetBirthdayThread extends Thread {
		private String birthday;
		
		private SetBirthdayThread(String birthday) {
			this.birthday = birthday;
		}
		
		/**
		 * Sends only the birthday through ApiClient.updateUserInfo, with the other fields null.
		 * Any non-zero resultCode is reported as a connection error, since no server reason is
		 * read.
		 */
		@Override
		public void run() {
			super.run();
			AppPreferences prefs = AppPreferences.getInstance();
			String userId = prefs.getUserId();
			String response = ApiClient.getInstance()
					.updateUserInfo(userId, null, birthday, null, null, null);
			Message msg = handler.obtainMessage();
			if (!TextUtils.isEmpty(response)) {
				try {
					response = response.trim();
					JSONObject jsonObject = new JSONObject(response);
					String resultCode = jsonObject.getString("resultCode");
					if (resultCode.equals("0")) {
						msg.what = MSG_SET_BIRTHDAY_OK;
						// Round-trips the picker text through the yyyy-MM-dd format so the stored
						// value has that format's form, which MSG_SET_BIRTHDAY_OK compares with
						// today's date. If parsing fails, the raw text is kept.
						DateFormat format = StringMatcher
								.getDateFormat("yyyy-MM-dd");
						try {
							birthday = format.format(format.parse(birthday));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						msg.obj = birthday;
					} else {
						msg.what = MSG_SET_BIRTHDAY_FAILED;
						msg.obj = getString(R.string.server_connection_error);
					}
				} catch (JSONException e) {
					msg.what = MSG_SET_BIRTHDAY_FAILED;
					msg.obj = getString(R.string.server_data_cannot_resolve);
				}
			} else {
				msg.what = MSG_SET_BIRTHDAY_FAILED;
				msg.obj = getString(R.string.server_connection_error);
			}
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Handles the title-bar back and records buttons and the sign button. Tiles install their own
	 * listeners in the bind methods.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.ll_back:// 返回
			onBackPressed();
			break;
		case R.id.ll_records:// 领取记录
			Intent intent = new Intent(this, GainRecordActivity.class);
			intent.putExtra("title",
					getString(R.string.call_fare_achieve_record));
			startActivity(intent);
			break;
		// Sign flow, in order. First comes a one-time notice for one market channel. Then, when
		// reward videos are enabled, the user chooses between a video sign and a normal sign;
		// otherwise a normal sign starts at once.
		case R.id.ll_showSignState:	
			String appMarket = MyApplication.getInstance().getMetaData(
					"BaiduMobAd_CHANNEL");
			boolean hasRemindedInstalls = AppPreferences
					.getInstance().getBoolean("KEY_BOL_REMINDED_READ_INSTALLS");
			// The notice appears once per install, on the channel read from the app meta-data.
			// Agreeing stores the flag and calls performClick, which re-enters this handler and
			// skips the notice. Refusing leaves the flag unset, so the notice returns on the next
			// tap.
			if (appMarket.equals("google") && !hasRemindedInstalls) {
				String msg2 = getString(R.string.warning_msg_before_watch_video);
				String signPositive = getString(R.string.warning_agree);
				String signNative = getString(R.string.warning_refuse);
				WarningDialog warningDialog2 = new WarningDialog(
						EarnCallFareActivity.this, "", msg2, signPositive,
						signNative);
				warningDialog2.showDialog();
				warningDialog2.setDialogCancelable(false);
				warningDialog2.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {

					@Override
					public void onClickOkBtn() {
						AppPreferences prefs = AppPreferences.getInstance();
						prefs.put(
								"KEY_BOL_REMINDED_READ_INSTALLS",
								Boolean.TRUE);
						signLayout.performClick();
					}
				});
				break;
			}
			boolean supportRewardVideo = StringMatcher
					.isCheckinPlatformEnabled();
			if (supportRewardVideo) {
				String signNormal = "";
				String signVideo = "";
				// The reward amounts for the two sign kinds are read from config only to label the
				// two dialog buttons.
				try {
					signNormal = String
							.valueOf(configMap.get("SIGN_GET_MIN_NORMAL"));
					signVideo = String.valueOf(configMap
							.get("SIGN_GET_MIN_NORMAL_VIDEO"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				String msgSign = getString(R.string.warning_msg_sign_hint);
				String signPositive = getString(R.string.warning_sign_video,
						signVideo);
				String signNative = getString(R.string.warning_sign_normal,
						signNormal);
				// The OK button plays a reward video and the cancel button signs normally. A
				// normal sign and a rewarded video both end in SignGetMinThread.
				WarningDialog warningDialog = new WarningDialog(
						EarnCallFareActivity.this, "^_^", msgSign,
						signPositive, signNative);
				warningDialog.showDialog();
				warningDialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {

					@Override
					public void onClickOkBtn() {
						// The button stays disabled while the video platform is chosen and played.
						// Every outcome below re-enables it.
						loadingView.showLoading();
						signLayout.setClickable(false);
						
						/**
						 * 用以确定签到视频播放渠道
						 */
						String signFecentChannel = AppPreferences.getInstance().getString("AD_REWARD_CHANNEL_PERCENTAGE_ANR_CHECKIN");
						String[] rewardPlatforms = StringMatcher.REWARD_VIDEO_PLATFORMS;
						// pickByPercentage chooses from the percentage string. A result outside
						// REWARD_VIDEO_PLATFORMS shows the no-video dialog instead of playing.
						String signChannelSelected = StringMatcher.pickByPercentage(signFecentChannel,
								rewardPlatforms);
						if (Arrays.asList(rewardPlatforms).contains(signChannelSelected)){
							VGUtil.playAd(EarnCallFareActivity.this, new VGUtil.PlayCallBack() {
								
								@Override
								public void onComplete(String playId, VGUtil.Status status, String message) {
									loadingView.hideLoading();
									signLayout.setClickable(true);
									// Only SHOULD_REWARD claims the video sign, as signType 2.
									// SHOULD_NOTICE shows the message returned by the player, and
									// any other status just re-enables the button.
									if (status == VGUtil.Status.SHOULD_REWARD) {
										new SignGetMinThread(adDialog,2).start();
									}
									if (status == VGUtil.Status.SHOULD_NOTICE) {//播放视频没开始
										 new WarningDialog(EarnCallFareActivity.this, "^_^", message, getString(R.string.i_know), "").showDialog();
									}
								}
							}, signChannelSelected, signFecentChannel, new ArrayList<>(Arrays.asList(rewardPlatforms)),false);
						}else {
							new WarningDialog(EarnCallFareActivity.this, "^_^", getString(R.string.warning_no_video), getString(R.string.i_know), "").showDialog();
							loadingView.hideLoading();
							signLayout.setClickable(true);
						}
					}
				});
				warningDialog.setOnClickCancelBtnListener(new WarningDialog.OnClickCancelBtnListener() {

					@Override
					public void onClickCancelBtn() {
						new SignGetMinThread(adDialog,1).start();
					}
				});
				break;
			}
			// Without reward video support, the normal sign claim starts at once.
			new SignGetMinThread(adDialog,1).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Setup order matters. The handler and loading view must exist before any claim can start.
	 * Cached data must load before refreshSignState and the adapter, and the adapter must exist
	 * before updateScreenLayout. The float-ad platform is picked last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_earn_call_fare);
		isSmallFont = UiStyleUtils.isSmallScreen(this);
		instance = this;
		handler = new EarnHandler(this);
		screenType = UiStyleUtils.getCurrentBaseColor(this);
		loadingView = new LoadingDialog(this, screenType, true, true);
		// --------------------------------------------------------------------------
		titleBar = (LinearLayout) findViewById(R.id.ll_titleBar);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.getPaint().setFakeBoldText(true);
		recordsView = (TextView) findViewById(R.id.tv_records);
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView backImage = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleView, recordsView,
				backImage);
		recordsLayout = (LinearLayout) findViewById(R.id.ll_records);
		recordsLayout.setOnClickListener(this);
		// --------------------------------------------------------------------------
		unavailableBackground = new GradientDrawable();
		// One 10 dp radius is shared by the available and unavailable tile backgrounds.
		float r = UiStyleUtils.dp2px(this, 10);
		unavailableBackground.setCornerRadius(r);
		int unavailableColor = this.getResources().getColor(
				R.color.bg_activity_complete);
		unavailableBackground.setColor(unavailableColor);
		// --------------------------------------------------------------------------
		availableBackground = new GradientDrawable();
		// Light grey at alpha 170 of 255, for tappable tiles.
		availableBackground.setColor(0xffeaeaea);
		availableBackground.setAlpha(170);
		availableBackground.setCornerRadius(r);
		// --------------------------------------------------------------------------
		signStateLayout = (RelativeLayout) findViewById(R.id.rl_showSignState);
		signStateLayout.setBackgroundColor(0xffeaeaea);
		dotMapView = (ImageView) findViewById(R.id.iv_dotmap);
		signStateText = (TextView) findViewById(R.id.tv_showSignState);
		signLayout = (LinearLayout) findViewById(R.id.ll_showSignState);
		signLayout.setOnClickListener(this);
		// The sign button starts disabled with the grey background. refreshSignState enables it
		// only when canSignGetMin is 1.
		signLayout.setClickable(false);
		signDisabledBackground = new GradientDrawable();// 置灰不可用
		signDisabledBackground.setColor(0x55000000);
		signDisabledBackground.setCornerRadius(UiStyleUtils.dp2px(this, 5));
		signBackground = UiStyleUtils
				.createPressedDrawable(screenType,
						UiStyleUtils.withAlpha(screenType,
								129),
						UiStyleUtils.dp2px(
								this, 5));
		ApiUtil.setBackground(signLayout, signDisabledBackground);
		signDaysText = (TextView) findViewById(R.id.tv_alreadySeqSignDaysCount);
		signInfoWidget = (SignInfoWidget) findViewById(R.id.signInfoWidget);
		// --------------------------------------------------------------------------
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.getUserId();
		// Replaces the empty defaults with the cached copies. refreshSignState, called just after,
		// reads availableActivities and configMap, and the adapter constructor reads configMap.
		availableActivities = FileStore.loadAvailableActivities(EarnCallFareActivity.this);
		configMap = FileStore.loadSysParams(EarnCallFareActivity.this);
		vipInfoMap = ActivityWo.buildAvailableMinutes(EarnCallFareActivity.this);
		balanceInfo = FileStore.loadBalanceInfo(EarnCallFareActivity.this);
		refreshSignState();
		gridView = (MyGridView) findViewById(R.id.mgv_earnCallFare);
		itemAdapter = new EarnItemAdapter();
		gridView.setAdapter(itemAdapter);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// --------------------------------------------------------------------------
		updateScreenLayout(screenType);// 必须放在itemAdapter赋值之后
		woActivity = ActivityWo.getInstance();
		// --------------------------------------------------------------------------
		balanceReceiver = new BalanceInfoChangeReceiver();
		// Both receivers are registered here and unregistered in onDestroy. Their actions are the
		// same strings as BALANCE_CHANGE_ACTION and AVAILABLE_CHANGE_ACTION.
		IntentFilter balanceFilter = new IntentFilter();
		balanceFilter
				.addAction("com.obvetro.mythcall.ui.EarnCallFareActivity.BalanceInfoChangeFromMonthlyGivenAction");
		registerReceiver(balanceReceiver, balanceFilter);
		availableReceiver = new AvailableChangeReceiver();
		IntentFilter availableFilter = new IntentFilter();
		availableFilter
				.addAction("com.obvetro.mythcall.ui.EarnCallFareActivity.AvailableChangeFromMonthlyGiveAction");
		registerReceiver(availableReceiver, availableFilter);
		// ----------------------------------------------------------------------------
		// 浮标动画
		scaleAnim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// Scale pulse: from half size to full over 500 ms with a bounce, about the view's centre.
		scaleAnim.setInterpolator(new BounceInterpolator());
		scaleAnim.setDuration(500);

		// Wobble from -30 to 30 degrees, 125 ms per pass, reversed and repeated four times, so
		// five passes take 625 ms.
		rotateAnim = new RotateAnimation(-30, 30, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		rotateAnim.setDuration(125);
		rotateAnim.setRepeatMode(Animation.REVERSE);
		rotateAnim.setRepeatCount(4);
		// --------------------------------------------------------------------------
		// 推啊浮标广告
		floatAdView = (ImageView) findViewById(R.id.iv_tuia);
		// The ad stays hidden until showFloatAd has a bitmap. The animation loop does nothing
		// while it is hidden.
		hideFloatAd();
		floatAdPlatform = "";
		// Platform chosen from the percentage string. Foreign channels are forced to "self", and
		// channels on the banned list to "", which disables the float ad.
		floatAdPlatform = StringMatcher.pickByPercentage(prefs.getString("AD_CHANNEL_PERCENTAGE_ANDROID_FLOAT"),
				StringMatcher.FLOAT_AD_PLATFORMS);
		if(CallLogHelper.isForeignChannel()){
			floatAdPlatform = "self";
		}
		// 指定渠道屏蔽浮标广告
		String channel_toutiao = prefs.getString("DIALER_BANTOUTIAO_CHANNEL");
		if(!TextUtils.isEmpty(channel_toutiao) && StringMatcher.matches("([\\s\\S]+/)+",(channel_toutiao + "/"))){
			String channel = MyApplication.getInstance().getChannel();
			String[] disabledArr = channel_toutiao.split("/");
			for(int i = 0; i< disabledArr.length; i++){
				if(disabledArr[i] != null && disabledArr[i].equals(channel)){
					floatAdPlatform = "";
				}
			}
		}
		// The platform that needs a position id requires a positive id from AD_POS_ID. Zero,
		// negative or unparseable ids switch to "self".
		if(floatAdPlatform.equals("tuia")){
			String posIdTuia = StringMatcher.findValueByPrefix("tuia2", AppPreferences.getInstance().getString("AD_POS_ID"));
			try {
				int pos = Integer.parseInt(posIdTuia);
				if(pos > 0){
					tuiaPosId = pos;
				}else{
					floatAdPlatform = "self";
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				floatAdPlatform = "self";
			}
		}
		AppLogger.info("other","EarnCallFareActivity--posIdTuia:"+tuiaPosId+",platform:"+floatAdPlatform);
		if (!TextUtils.isEmpty(floatAdPlatform)) {
			if (floatAdPlatform.equals("tuia")) {
				try{
					// When this screen is recreated with saved state while that platform is
					// active, it finishes at once. It returns before the text sizes below are set.
					if(savedInstanceState != null){
						finish();
						return;
					}
					Map<String, Object> hasMap = new HashMap<String, Object>();
					hasMap.put("name", "float_request_time");
					EventTracker.track(this, hasMap, "tuia170206");//用户行为-浮标广告-广告请求
				}catch(Exception e){
					e.printStackTrace();
				}
			} else if (floatAdPlatform.equals("self")) {
				// The self-served ad needs an icon URL; relative icons are completed against the
				// image base. The link URL may be empty, in which case taps do nothing.
				String icon = prefs.getString("AD_CHANNEL_FLOAT_AD_ICON");
				String url = prefs.getString("AD_CHANNEL_FLOAT_AD_LINK_URL");
				if (!TextUtils.isEmpty(icon)) {
					icon = UiStyleUtils.completeUrl(icon,
							"http://images.example/resource/img/");
					loadFloatAdImage(floatAdView, icon, url);
				}
			}
		}
		// --------------------------------------------------------------------------
		signStateText.setTextSize(isSmallFont ? 13 : 16);
		signDaysText.setTextSize(isSmallFont ? 12 : 15);
		// --------------------------------------------------------------------------
	}

	/**
	 * Applies the theme color: title bar height, sign background, dot-map tint and widget color.
	 * It then redraws the sign panel and the grid, so it must run after itemAdapter exists.
	 */
	private void updateScreenLayout(int screenType) {
		this.screenType = screenType;
		// The title bar is 35 dp when the status bar could be colored and 50 dp otherwise.
		if (UiStyleUtils.setStatusBarColor(this, ApiUtil
				.getColor(R.color.status_bg))) {
			titleBar.getLayoutParams().height = UiStyleUtils.dp2px(this, 35);
		} else {
			titleBar.getLayoutParams().height = UiStyleUtils.dp2px(this, 50);
		}
		int signBackgroundCornerRadius = UiStyleUtils
				.dp2px(this, 5);
		signBackground = UiStyleUtils
				.createPressedDrawable(screenType,
						UiStyleUtils.withAlpha(screenType,
								129),
						signBackgroundCornerRadius);
		refreshSignState();
		Bitmap bitmap3 = UiStyleUtils.tintResourceBitmap(this,
				R.drawable.wo_dotmap,
				UiStyleUtils.withAlpha(screenType,
						48));
		dotMapView.setImageBitmap(bitmap3);
		signInfoWidget.setThemeColor(screenType);
		itemAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the share popup content from the SHARE_DEFAULT_* config values and the invite code,
	 * then shows it anchored to the tapped tile.
	 */
	private void showShareMenu(View v) {
		AppPreferences prefs = AppPreferences.getInstance();
		String inviteCode = prefs.getInviteCode();
		String share_default_content = (String) configMap
				.get("SHARE_DEFAULT_CONTENT");// 默认内容
		//默认图
		String share_default_path = "";
		File share_default_file = FileStore.getImageFile(
				EarnCallFareActivity.this, "share_default_image");// 默认一张图
		if (share_default_file != null) {
			share_default_path = share_default_file.getAbsolutePath();
		}
		
		String share_enable_short_url = (String) configMap
				.get("ENABLE_SHORT_URL");// 是否使用短链接
		if (TextUtils.isEmpty(share_enable_short_url)) {
			share_enable_short_url = "0";
		}
		String share_default_url = (String) configMap
				.get("SHARE_DEFAULT_URL");// 默认Url
		// Without SHARE_DEFAULT_URL nothing can be shared, and the whole screen is finished.
		if (TextUtils.isEmpty(share_default_url)) {
			finish();
			return;
		}
		String share_url;
		// Same short-link choice as the invite flow: the stored short URL is used only when
		// ENABLE_SHORT_URL is "1" and the URL is non-empty.
		if (share_enable_short_url.equals("1")) {
			share_url = AppPreferences.getInstance().getShareShortUrl();
		} else {
			share_url = share_default_url;
		}
		if (TextUtils.isEmpty(share_url)) {
			share_url = share_default_url;
		}
		// The #inviteCode# placeholder is replaced only when an invite code is stored; without
		// one, the raw placeholder stays in the link.
		if (!TextUtils.isEmpty(inviteCode)) {
			share_url = share_url.replace("#inviteCode#",
					inviteCode);
			share_default_url = share_default_url.replace("#inviteCode#",
					inviteCode);
		}
		String share_default_title = (String) configMap
				.get("SHARE_DEFAULT_TITLE");// 默认标题
		String share_default_img = (String) configMap
				.get("SHARE_DEFAULT_IMG");
		ShareContent content = new ShareContent();
		content.setTitle(share_default_title);
		content.setTitleUrl(share_url);
		content.setOriginTitleUrl(share_default_url);
		content.setText(share_default_content);
		content.setSite(getString(R.string.app_name));
		content.setSiteUrl(share_url);
		if (!TextUtils.isEmpty(share_default_path)) {
			content.setImagePath(share_default_path);
		}
		content.setImageUrl(share_default_img);
		SharePopup sharePopup = new SharePopup(this, 1,
				content);
		sharePopup.showAt(v);
		// As with the invite popup, onCancel posts MSG_SHARE_DIALOG_OK, which is the path that
		// claims the share reward.
		sharePopup
				.setListener(new SharePopup.OnShareListener() {

					@Override
					public void onShareComplete(String platform,String msg) {
						Message msgForFailed = handler.obtainMessage();
						msgForFailed.what = MSG_SHARE_DIALOG_FAILED;
						msgForFailed.obj = getString(R.string.share_failure, msg);
						handler.sendMessage(msgForFailed);
					}

					@Override
					public void onCancel() {
						handler.sendEmptyMessage(MSG_SHARE_DIALOG_OK);
					}

					@Override
					public void onPlatformSelected(String platform) {

					}

					@Override
					public void onShareFailed() {
						handler.sendEmptyMessage(MSG_SHARE_DIALOG_CANCEL);
					}
				});
	}

	/**
	 * Releases the dot-map bitmap and unregisters both receivers, nulling them so a second pass
	 * does not unregister twice.
	 */
	@Override
	protected void onDestroy() {
		if (dotMapView != null) {
			dotMapView.setImageBitmap(null);
			System.gc();
		}
		if (balanceReceiver != null) {
			unregisterReceiver(balanceReceiver);
			balanceReceiver = null;
		}
		if (availableReceiver != null) {
			unregisterReceiver(availableReceiver);
			availableReceiver = null;
		}
		// Drops the comment claim that onResume posted on return from the market if it is still
		// pending; queued messages would be ignored after destroy anyway.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Stops the float-ad tick loop while the screen is hidden; onResume restarts it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			if (handler.hasMessages(MSG_FLOAT_AD_TICK)) {
				handler.removeMessages(MSG_FLOAT_AD_TICK);
			}
		}
	}

	/**
	 * Restores ActivityWo.coinHintState from the enum name saved under "canThisChannelComment",
	 * keeping the current state when the key is missing. This makes a recreated screen show the
	 * comment tile the same way.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			String saved = savedInstanceState.getString("canThisChannelComment", ActivityWo.coinHintState.name());
			ActivityWo.coinHintState = ActivityWo.CoinHintState.valueOf(saved);
		}
	}

	/**
	 * Handles returns from the messaging app and from the store, and restarts the float-ad
	 * animation 100 ms later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (returnFromWeixin) {
			returnFromWeixin = false;
			// The reload runs on a plain thread. It sets should_reload_balance and
			// should_reload_availableactivities, then calls the ActivityLauncher reloads for this
			// screen.
			new Thread() {
				@Override
				public void run() {
					AppPreferences.getInstance().put(
							"should_reload_balance", Boolean.TRUE);
					AppPreferences.getInstance().put(
							"should_reload_availableactivities", Boolean.TRUE);
					ActivityLauncher
							.reloadAvailableActivities(EarnCallFareActivity.this);
					ActivityLauncher.reloadBalance(EarnCallFareActivity.this);
				}
			}.start();
		}
		scheduleFloatAdAnim(100);
		if (returnFromMarket) {
			returnFromMarket = false;
			// The comment reward is claimed no sooner than 8 s after leaving for the market.
			// Returning after 3 s waits 5 s more; returning after 9 s claims at once. The flag is
			// cleared first, so one trip to the market triggers one claim, unless the screen is
			// destroyed before it is due.
			long deltaTime = System.currentTimeMillis() - returnFromMarketTime;
			long delay;
			if (deltaTime > 8000) {
				delay = 0;
			} else {
				delay = 8000 - deltaTime;
			}
			// The claim is posted on EarnHandler, so onDestroy can drop it. It builds a fresh ad
			// dialog and shows the loading view, which the comment result branch hides.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					WarningDialog warningDialog = buildAdDialog(
							EarnCallFareActivity.this, screenType,
							false);
					loadingView.showLoading();
					new CommentGetMinThread(warningDialog).start();
				}
			}, delay);
		}
	}

	/**
	 * Saves coinHintState, a static field in ActivityWo, so onRestoreInstanceState can put it
	 * back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("canThisChannelComment", ActivityWo.coinHintState.name());
	}

	/**
	 * Returns the last instance set by onCreate.
	 */
	public static EarnCallFareActivity getInstance() {
		return instance;
	}

	/**
	 * May be called from any thread. The update moves to the UI thread and is skipped when the
	 * state or the adapter is not ready.
	 */
	public void updateShareState(final int canShareGetMin, final String lastShareGetMinDate) {
		EarnCallFareActivity.this
				.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (availableActivities == null
								|| itemAdapter == null) {
							return;
						}
						availableActivities
								.setCanShareGetMin(canShareGetMin);
						availableActivities
								.setLastShareGetMinDate(lastShareGetMinDate);
						itemAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Rebinds all tiles. The lottery setters below change state without rebinding, so a refresh is
	 * needed for the tiles to show their values.
	 */
	public void refreshList() {
		itemAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates the cached counter only; nothing is saved or redrawn here.
	 */
	public void setLotteryMinBuyRemainTimes(int todayLotteryMinBuyRemainTimes) {
		availableActivities
				.setTodayLotteryMinBuyRemainTimes(todayLotteryMinBuyRemainTimes);

	}

	public void setLotteryRemainTimes(int todayLotteryRemainTimes) {
		availableActivities.setTodayLotteryRemainTimes(todayLotteryRemainTimes);

	}

	public void setLotteryShareRemainTimes(int todayLotteryShareRemainTimes) {
		availableActivities
				.setTodayLotteryShareRemainTimes(todayLotteryShareRemainTimes);

	}

	/**
	 * Receives the balance broadcast and stores the new minutes string as sent, without saving or
	 * redrawing.
	 */
	public class BalanceInfoChangeReceiver extends BroadcastReceiver {
		@Override
		public synchronized void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("com.obvetro.mythcall.ui.EarnCallFareActivity.BalanceInfoChangeFromMonthlyGivenAction")) {
				String balanceMinutes = intent
						.getStringExtra("ExtraBalanceMinutes");
				balanceInfo.setBalanceMinutes(balanceMinutes);
			}
		}
	}

	/**
	 * Receives the monthly-gift broadcast. A missing ExtraCanVipGetMin is treated as 0, which
	 * shows the monthly tile as already taken after the rebind.
	 */
	public class AvailableChangeReceiver extends BroadcastReceiver {
		@Override
		public synchronized void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("com.obvetro.mythcall.ui.EarnCallFareActivity.AvailableChangeFromMonthlyGiveAction")) {
				String lastVipGetMinDate = intent
						.getStringExtra("ExtraLastVipGetMinDate");
				int canVipGetMin = intent.getIntExtra("ExtraCanVipGetMin", 0);
				availableActivities.setCanVIPGetMin(canVipGetMin);
				availableActivities
						.setLasVIPGetMinDate(lastVipGetMinDate);
				itemAdapter.notifyDataSetChanged(); // 月月送入口可领
			}
		}
	}

	/**
	 * Downloads the float-ad image into the ImageLoader/IMG1 cache directory, under a file name
	 * hashed from the URL, so each image URL maps to one cache file. ImageDownloadCallback
	 * receives the view and the target link.
	 */
	public void loadFloatAdImage(ImageView view, String url,
			final String tagetUrl) {
		File destFile;
		File baseDir = FileStore.getOrCreateCacheDir(
				EarnCallFareActivity.this, "ImageLoader/IMG1");
		String fileName = FileNameUtils.hashFileName(url);
		destFile = new File(baseDir, fileName);
		Downloader downloader = Downloader.getInstance();
		downloader.download(url, destFile.getAbsolutePath(),
				new ImageDownloadCallback(this,view, tagetUrl));
	}

	/**
	 * Shows the float ad once a bitmap is ready. It sets the image, makes the view visible, tracks
	 * a show event for the chosen platform, installs the click handler and starts the animation
	 * loop. A null bitmap leaves the ad hidden.
	 */
	final void showFloatAd(ImageView view,final String url,Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		view.setImageBitmap(bitmap);
		floatAdView.setVisibility(View.VISIBLE);
		if (floatAdPlatform.equals("tuia")) {
			Map<String, Object> hasMap = new HashMap<String, Object>();
			hasMap.put("name", "float_show_time");
			EventTracker.track(EarnCallFareActivity.this, hasMap, "tuia170206");//用户行为-浮标广告-广告展示
		} else if (floatAdPlatform.equals("self")) {
			AppPreferences prefs = AppPreferences.getInstance();
			String icon = prefs.getString("AD_CHANNEL_FLOAT_AD_ICON");
			Map<String, Object> hasMap = new HashMap<String, Object>();
			hasMap.put("icon", icon);
			EventTracker.track(EarnCallFareActivity.this, hasMap, "EVENT_EARNMIN_FLOAT_AD_SHOW");
		}
		floatAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps open ThirdPartyActivity with the link only when a target URL exists; the
				// click event is tracked first.
				if (!TextUtils.isEmpty(url)) {
					if (floatAdPlatform.equals("tuia")) {
						Map<String, Object> hasMap = new HashMap<String, Object>();
						hasMap.put("name", "float_click_time");
						EventTracker.track(EarnCallFareActivity.this, hasMap, "tuia170206");//用户行为-浮标广告-广告点击
					} else if (floatAdPlatform.equals("self")) {
						AppPreferences prefs = AppPreferences.getInstance();
						String icon = prefs.getString("AD_CHANNEL_FLOAT_AD_ICON");
						Map<String, Object> hasMap = new HashMap<String, Object>();
						hasMap.put("icon", icon);
						EventTracker.track(EarnCallFareActivity.this, hasMap, "EVENT_EARNMIN_FLOAT_AD_CLICK");
					}
					Intent intent = new Intent(EarnCallFareActivity.this,
							ThirdPartyActivity.class);
					intent.putExtra("title", "");
					intent.putExtra("url", url);
					intent.putExtra("hideBottomAndroid", "0");
					intent.putExtra("hideTopAndroid", "0");
					intent.putExtra("icon_url", "");
					intent.putExtra("show_adds", true);
					intent.putExtra("change_font_size", false);
					startActivity(intent);
				}
			}
		});
		scheduleFloatAdAnim(0);
	}

	private final static int ANIM_DELAY_TIME = 2500;

	/**
	 * Posts one animation step after the given delay. If the ad is visible, the step plays the
	 * next animation and schedules MSG_FLOAT_AD_TICK after ANIM_DELAY_TIME, which calls back here.
	 * If the ad is hidden, the loop stops until the next call.
	 */
	public void scheduleFloatAdAnim(long delay){
		// Returns early when the view, animations or handler have not been created yet.
		if (floatAdView == null || scaleAnim == null || handler == null) {
			return;
		}
		floatAdView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (floatAdView.getVisibility() == View.VISIBLE) {
					if (floatAdTickCount % 2 == 0) {
						floatAdView.startAnimation(scaleAnim);
					} else {
						floatAdView.startAnimation(rotateAnim);
					}
					floatAdTickCount++;
					handler.removeMessages(MSG_FLOAT_AD_TICK);
					handler.sendEmptyMessageDelayed(MSG_FLOAT_AD_TICK,
							ANIM_DELAY_TIME);
				}
			}
		},delay);
	}

	/**
	 * Clears any running animation before hiding the view.
	 */
	final void hideFloatAd(){
		floatAdView.clearAnimation();
		floatAdView.invalidate();
		floatAdView.setVisibility(View.GONE);
	}

	/**
	 * Stores the string as given, without parsing or saving.
	 */
	public void setBalanceMinutes(String balanceMinutes) {
		if(balanceInfo != null)balanceInfo.setBalanceMinutes(balanceMinutes);
	}

	/**
	 * Adds to the stored minutes: "100" plus "20" stores "120". If either string is not a number,
	 * the balance is unchanged. Nothing is saved to disk here.
	 */
	public void addBalanceMinutes(String minutes) {
		int oldMinutes;
		try {
			oldMinutes = Integer.valueOf(balanceInfo.getBalanceMinutes()).intValue()
					+ Integer.valueOf(minutes).intValue();
			balanceInfo
					.setBalanceMinutes(String.valueOf(oldMinutes));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as addBalanceMinutes, applied to the score string.
	 */
	public void addScore(String score) {
		int oldScore;
		try {
			oldScore = Integer.valueOf(balanceInfo.getScore()).intValue()
					+ Integer.valueOf(score).intValue();
			balanceInfo.setScore(String.valueOf(oldScore));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * While sharing pays, the hint shows SHARE_GET_MIN_INTERVAL and the subtitle shows
	 * SHARE_GET_MIN; each shows "?" unless its config value is an Integer. After a claim the
	 * shared texts appear, but the tile stays tappable and opens the share menu either way.
	 */
	private void bindShareItem(ItemHolder holder) {
		holder.titleText.setText(getString(R.string.share));
		String share_hint;
		int canShareGetMin = availableActivities.getCanShareGetMin();
		if (canShareGetMin == 1) {
			Object oSecond = configMap.get("SHARE_GET_MIN_INTERVAL");
			String second = "?";
			if (oSecond instanceof Integer) {
				second = String.valueOf(((Integer) oSecond).intValue());
			}
			Object oShareGetMin = configMap.get("SHARE_GET_MIN");
			String shareGetMin = "?";
			if (oShareGetMin instanceof Integer) {
				shareGetMin = String.valueOf(((Integer) oShareGetMin).intValue());
			}
			share_hint = getString(R.string.share_notice1, second);
			holder.subTitleText.setText(getString(R.string.share_plus_what, shareGetMin));
		} else {
			holder.subTitleText.setText(getString(R.string.shared));
			share_hint = getString(R.string.share_notice2);
		}
		holder.titleText.setTextColor(getResources().getColor(R.color.Black));
		holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xffffffff);
		Bitmap bitmap = UiStyleUtils.createIconBitmap(
				this, R.drawable.thirdparty_share,
				getResources().getColor(R.color.Black), 1,
				0xffffffff);
		holder.iconView.setImageBitmap(bitmap);
		holder.hintText.setText(share_hint);
		ApiUtil.setBackground(holder.itemLayout, availableBackground);
		holder.itemLayout.setClickable(true);
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareMenu(v);
			}
		});
	}

	/**
	 * Draws the sign panel from availableActivities and configMap: the button state and text, the
	 * sign-day count and the SignInfoWidget.
	 */
	private void refreshSignState() {
		int canSignGetMin = availableActivities
				.getCanSignGetMin();
		int signAmount = availableActivities.getAlreadySeqSignDaysCount();
		if (canSignGetMin == 1) {
			// The ad dialog is built once, the first time signing is possible, and reused for
			// later claims.
			if (adDialog == null) {
				adDialog = buildAdDialog(this, screenType,
						false);
			}
			signLayout.setClickable(true);
			ApiUtil.setBackground(signLayout, signBackground);
			if(StringMatcher.isCheckinPlatformEnabled()){
				signStateText.setText(getString(R.string.tosign_video));
			}else{
				signStateText.setText(getString(R.string.tosign_normal));
			}
		} else {
			signLayout.setClickable(false);
			ApiUtil.setBackground(signLayout, signDisabledBackground);
			signStateText.setText(getString(R.string.signed));
		}
		// A count that is an exact multiple of 7 shows 7 while today's sign is still open and 0
		// once signed: 14 gives 7 before signing and 0 after. Counts up to 7 are shown unchanged.
		if (signAmount > 7) {
			signAmount = signAmount % 7;
			if (signAmount == 0) {
				if (canSignGetMin == 1) {
					signAmount = 7;
				} else {
					signAmount = 0;
				}
			}
		}
		String signDaysAmount = String.valueOf(signAmount);
		signDaysText.setText(getString(R.string.sign_notice, signDaysAmount));
		Object minNormalValue;
		// The normal reward shown is the video amount when check-in videos are enabled and the
		// plain amount otherwise. A missing value becomes -1.
		if(StringMatcher.isCheckinPlatformEnabled()){
			minNormalValue = configMap.get("SIGN_GET_MIN_NORMAL_VIDEO");
		}else {
			minNormalValue = configMap.get("SIGN_GET_MIN_NORMAL");
		}
		int minNormal;
		if (minNormalValue != null) {
			minNormal = ((Integer) minNormalValue).intValue();
		} else {
			minNormal = -1;
		}
		Object minMaxValue = configMap.get("SIGN_GET_MIN_MAX");
		int minMax;
		if (minMaxValue != null) {
			minMax = ((Integer) minMaxValue).intValue();
		} else {
			minMax = -1;
		}
		// The widget is updated only when the count and both reward values are non-negative, so a
		// missing config value leaves it as it was.
		if (signAmount >= 0 && minNormal >= 0 && minMax >= 0) {
			signInfoWidget.setSignInfo(signAmount, minNormal,
					minMax, canSignGetMin != 1);
		}
	}

	/**
	 * Task tile with static texts; a tap opens DoTaskActivity.
	 */
	private void bindTaskItem(ItemHolder holder) {
		holder.titleText.setText(getString(R.string.earn_task));
		holder.titleText.setTextColor(getResources().getColor(R.color.Black));
		holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xffffffff);
		Bitmap bitmap = UiStyleUtils.createIconBitmap(
				this, R.drawable.earncallfare_task,
				getResources().getColor(R.color.Black), 1,
				0xffffffff);
		holder.iconView.setImageBitmap(bitmap);
		holder.subTitleText.setText("");
		String taskHint = getString(R.string.dotask_toget_minutes);
		holder.hintText.setText(taskHint);
		ApiUtil.setBackground(holder.itemLayout, availableBackground);
		holder.itemLayout.setClickable(true);
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EarnCallFareActivity.this,
						DoTaskActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Custom tile built from the EARN_MIN_EXTRA_TITLE fields; empty fields show as blank text. The
	 * adapter lists this tile only when at least three fields exist, which the reads of indexes 0
	 * to 2 rely on.
	 */
	private void bindCustomTaskItem(ItemHolder holder,
			final String[] taskTitles) {
		final String title;
		final String subTitle;
		String hint;

		if (TextUtils.isEmpty(taskTitles[0])) {
			title = "";
		} else {
			title = taskTitles[0];
		}
		if (TextUtils.isEmpty(taskTitles[1])) {
			subTitle = "";
		} else {
			subTitle = taskTitles[1];
		}
		if (TextUtils.isEmpty(taskTitles[2])) {
			hint = "";
		} else {
			hint = taskTitles[2];
		}
			
		holder.titleText.setText(title);
		holder.titleText.setTextColor(getResources().getColor(R.color.Black));
		holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xffffffff);
		Bitmap bitmap = UiStyleUtils.createIconBitmap(
				this, R.drawable.earncallfare_customtask,
				getResources().getColor(R.color.Black), 1,
				0xffffffff);
		holder.iconView.setImageBitmap(bitmap);
		holder.subTitleText.setText(subTitle);
		holder.hintText.setText(hint.trim());
		ApiUtil.setBackground(holder.itemLayout, availableBackground);
		holder.itemLayout.setClickable(true);
		final String taskHint = hint;
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String target_url;
				// A fourth field is the target URL. Its user placeholders are replaced, it is
				// completed against the image base and opened in ThirdPartyActivity, and the click
				// is tracked. Without it, CustomTaskActivity opens with the title.
				if(taskTitles.length >= 4){
					target_url = taskTitles[3];
				}else{
					target_url = "";
				}
				if(TextUtils.isEmpty(target_url)){
					target_url = "";
				}
				if (!TextUtils.isEmpty(target_url)) {
					target_url = UiStyleUtils.completeUrl(
							UiStyleUtils.replaceUserPlaceholders(target_url),
							"http://images.example/resource/img/");
					Intent intentShowMsgInfo = new Intent(
							EarnCallFareActivity.this,
							ThirdPartyActivity.class);
					intentShowMsgInfo.putExtra("title", "");
					intentShowMsgInfo.putExtra("url", target_url);
					intentShowMsgInfo.putExtra("hideBottomAndroid", "0");
					intentShowMsgInfo.putExtra("hideTopAndroid", "0");
					intentShowMsgInfo.putExtra("icon_url", "");
					intentShowMsgInfo.putExtra("show_adds", true);
					intentShowMsgInfo.putExtra("change_font_size",
							StringMatcher.isTrimmedOrEmpty(taskHint));
					startActivity(intentShowMsgInfo);

					Map<String, Object> hasMap = new HashMap<String, Object>();
					hasMap.put("title_url", title+","+target_url);
					EventTracker.track(EarnCallFareActivity.this, hasMap, "EVENT_EARNMIN_EXTRA_CLICK");
				} else {
					Intent intent = new Intent(EarnCallFareActivity.this,
							CustomTaskActivity.class);
					intent.putExtra("title", title);
					startActivity(intent);
				}

			}
		});
	}

	/**
	 * Lottery tile. The subtitle shows the remaining draws, or the out-of-draws text at 0.
	 */
	private void bindLotteryItem(ItemHolder holder) {
		holder.titleText.setText(getString(R.string.choujiang));
		holder.titleText.setTextColor(getResources().getColor(R.color.Black));
		holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xffffffff);
		Bitmap bitmap = UiStyleUtils.createIconBitmap(
				this, R.drawable.earncallfare_lottery,
				getResources().getColor(R.color.Black), 1,
				0xffffffff);
		holder.iconView.setImageBitmap(bitmap);
		int lotteryAmount = availableActivities.getTodayLotteryRemainTimes();
		if (lotteryAmount == 0) {
			holder.subTitleText.setText(getString(R.string.lottery_time_out));
		} else {
			String lotteryAmountStr = String.valueOf(lotteryAmount);
			holder.subTitleText.setText(getString(R.string.remain_lottery_time, lotteryAmountStr));
		}
		holder.hintText.setText(getString(R.string.lotttery_hint));
		ApiUtil.setBackground(holder.itemLayout, availableBackground);
		holder.itemLayout.setClickable(true);
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The VIP level is reread from disk on each tap. A level that does not parse ends
				// the tap silently.
				String vip_level = FileStore.loadBalanceInfo(EarnCallFareActivity.this)
						.getVipLevel();
				int level = 0;
				try {
					level = Integer.parseInt(vip_level);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				List<String> lotteries = FileStore.loadVipGoodNames(level,
						EarnCallFareActivity.this);
				// No goods for the level means the cached data is not ready, so only a toast is
				// shown.
				if (lotteries.size() <= 0) {
					String msg = getString(R.string.earn_sd_no_inuse_refreshwo);
					WarningDialog.showToast(
							EarnCallFareActivity.this, msg, R.style.ToastAnim,
							1);
				} else {
					int todayLotteryRemainTimes = availableActivities
							.getTodayLotteryRemainTimes();
					int todayLotteryShareRemainTimes = availableActivities
							.getTodayLotteryShareRemainTimes();
					int todayLotteryMinBuyRemainTimes = availableActivities
							.getTodayLotteryMinBuyRemainTimes();
					// MIN_BUY_LOTTERY_COST is read as a String and parsed. Missing or invalid
					// values pass 0 to ShowPanActivity.
					String lotteryCostStr = (String) configMap
							.get("MIN_BUY_LOTTERY_COST");
					int MIN_BUY_LOTTERY_COST = 0;
					try {
						MIN_BUY_LOTTERY_COST = Integer
								.parseInt(lotteryCostStr);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A screenshot of this screen goes into BitmapCache under WEAK_BM_SCREEN_SHOOT
					// before ShowPanActivity starts with scale transitions.
					Bitmap originBitmap = UiStyleUtils
							.takeScreenshot(EarnCallFareActivity.this);
					BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT",
							originBitmap);

					Intent intent = new Intent(EarnCallFareActivity.this,
							ShowPanActivity.class);
					intent.putStringArrayListExtra("lotteries",
							(ArrayList<String>) lotteries);
					intent.putExtra("todayLotteryRemainTimes",
							todayLotteryRemainTimes);
					intent.putExtra("todayLotteryShareRemainTimes",
							todayLotteryShareRemainTimes);
					intent.putExtra("todayLotteryMinBuyRemainTimes",
							todayLotteryMinBuyRemainTimes);
					intent.putExtra("MIN_BUY_LOTTERY_COST", MIN_BUY_LOTTERY_COST);
					startActivity(intent);
					EarnCallFareActivity.this.overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);

				}
			}
		});
	}

	/**
	 * Comment tile with three states. If the reward is open and coin hints are not hidden, the
	 * tile shows the reward. If the reward is open but hints are hidden, it shows no amount. Once
	 * the reward is taken, it shows the commented text.
	 */
	private void bindCommentItem(ItemHolder holder) {
		holder.titleText.setText(getString(R.string.comment_todo));
		holder.titleText.setTextColor(getResources().getColor(R.color.Black));
		holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xffffffff);
		Bitmap bitmap = UiStyleUtils.createIconBitmap(
				this, R.drawable.earncallfare_comment,
				getResources().getColor(R.color.Black), 1,
				0xffffffff);
		holder.iconView.setImageBitmap(bitmap);
		int canCommentGetMin = availableActivities
				.getCanCommentGetMin();
		Object oMinutes = configMap.get("COMMENT_GET_MIN");
		String minutes = "?";
		if (oMinutes instanceof Integer) {
			minutes = String.valueOf(((Integer) oMinutes).intValue());
		}
		if (canCommentGetMin == 1
				&& ActivityWo.coinHintState != ActivityWo.CoinHintState.Hide) {
			holder.subTitleText.setText(getString(R.string.comment_plus_what, minutes));
			holder.hintText.setText(getString(R.string.comment_notice_havenot));
		} else if (canCommentGetMin == 1) {
			holder.subTitleText.setText("");
			holder.hintText.setText(getString(R.string.comment_notice_already));
		} else {
			holder.subTitleText.setText(getString(R.string.commented));
			holder.hintText.setText(getString(R.string.comment_notice_already));
		}
		holder.itemLayout.setClickable(true);
		ApiUtil.setBackground(holder.itemLayout, availableBackground);
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an eligible tap records returnFromMarket and the time, which makes onResume
				// claim the reward; other taps just open the store page. A device without a store
				// app raises an exception and gets a toast instead.
				if (availableActivities
						.getCanCommentGetMin() == 1
						&& ActivityWo.coinHintState != ActivityWo.CoinHintState.Hide) {
					String sign_positive  = getString(R.string.close);
					String sign_native = getString(R.string.goto_pick_up);
					String sign_msg = getString(R.string.message_goto_market);
					String sign_title =getString(R.string.lovely_expression);
					WarningDialog warningDialog = new WarningDialog(
							EarnCallFareActivity.this, sign_title, sign_msg,
							sign_native, sign_positive, true, true, true, 260,
							screenType, true, true);
					warningDialog
							.setOnClickOkBtnListener2(new WarningDialog.OnClickOkBtnListener2() {

								@Override
								public void onClickOkBtn(View view) {
									try {
										Uri uri = Uri.parse("market://details?id="
												+ getPackageName());
										Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
										myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(myIntent);
										returnFromMarket = true;
										returnFromMarketTime = System.currentTimeMillis();
									} catch (Exception e) {
										WarningDialog.showToast(
												EarnCallFareActivity.this,
												getString(R.string.install_app_store_to_give_comment),
												R.style.ToastAnim, 1);
									}
								}
							});
					warningDialog.showDialog();
				} else {
					try {
						Uri uri = Uri.parse("market://details?id="
								+ getPackageName());
						Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(myIntent);
					} catch (Exception e) {
						WarningDialog.showToast(
								EarnCallFareActivity.this,
								getString(R.string.install_app_store_to_give_comment),
								R.style.ToastAnim, 1);
					}
				}
			}
		});
	}

	/**
	 * Recharge tile with static texts; a tap opens FinalActivity.
	 */
	private void bindRechargeItem(ItemHolder holder) {
		holder.titleText.setText(getString(R.string.recharge));
		holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xffffffff);
		holder.titleText.setTextColor(getResources().getColor(R.color.Black));
		Bitmap bitmap = UiStyleUtils.createIconBitmap(
				this, R.drawable.earncallfare_recharge,
				getResources().getColor(R.color.Black), 1,
				0xffffffff);
		holder.iconView.setImageBitmap(bitmap);
		holder.subTitleText.setText("");
		String txtRecharge = getString(R.string.recharge_notice);
		holder.hintText.setText(txtRecharge);
		ApiUtil.setBackground(holder.itemLayout, availableBackground);
		holder.itemLayout.setClickable(true);
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intentMall = new Intent(EarnCallFareActivity.this,
						FinalActivity.class);
				startActivity(intentMall);
			}
		});
	}

	/**
	 * Invite tile. The subtitle shows INVITE_REG_GET_MIN, or "?" unless it is an Integer. A tap
	 * starts InviteCodeThread, with the tile as the anchor for the later popup.
	 */
	private void bindInviteItem(ItemHolder holder) {
		holder.titleText.setText(getString(R.string.invite));
		holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0x00ffffff);
		holder.titleText.setTextColor(getResources().getColor(R.color.Black));
		Bitmap bitmap = UiStyleUtils.createIconBitmap(
				this, R.drawable.earncallfare_invite,
				getResources().getColor(R.color.Black), 1,
				0xffffffff);
		holder.iconView.setImageBitmap(bitmap);
		Object oInviteMin = configMap.get("INVITE_REG_GET_MIN");
		String inviteMin = "?";
		if (oInviteMin instanceof Integer) {
			inviteMin = String.valueOf(((Integer) oInviteMin).intValue());
		}
		holder.subTitleText.setText(getString(R.string.invite_plus_what, inviteMin));
		holder.hintText.setText(getString(R.string.invite_notice));
		ApiUtil.setBackground(holder.itemLayout, availableBackground);
		holder.itemLayout.setClickable(true);
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new InviteCodeThread(view).start();
			}
		});
	}

	/**
	 * Monthly gift tile. It is open while canVIPGetMin is 1; otherwise it is greyed, not clickable
	 * and shows the last claim day.
	 */
	private void bindMonthlyDonateItem(ItemHolder holder) {
		holder.titleText.setText(getString(R.string.monthly_donate));
		String subTitle;
		final int canVIPGetMin = availableActivities.getCanVIPGetMin();
		// vipMin comes from the VIP map rather than configMap, and shows "?" when the entry is
		// missing.
		Object oVipMin = vipInfoMap.get("canVIPGetMin");
		String vipMin = "?";
		if (oVipMin instanceof Integer) {
			vipMin = String.valueOf(((Integer) oVipMin).intValue());
		}
		String hint = getString(R.string.monthly_donate_notice_toget, vipMin);
		if (canVIPGetMin == 1) {
			subTitle = getString(R.string.monthly_donate_toget,vipMin);
			holder.titleText.setTextColor(getResources().getColor(R.color.Black));
			holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xffffffff);
			Bitmap bitmap = UiStyleUtils.createIconBitmap(
					this, R.drawable.earncallfare_month,
					ApiUtil.getColor(R.color.Black), 1,
					0xffffffff);
			holder.iconView.setImageBitmap(bitmap);
			holder.subTitleText.setText(subTitle);
			holder.hintText.setText(hint);
			holder.itemLayout.setClickable(true);
			ApiUtil.setBackground(holder.itemLayout, availableBackground);
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap copies a fixed text to the clipboard and shows a dialog. Its OK button
					// opens the external messaging app if it is installed, setting
					// returnFromWeixin so onResume reloads data; otherwise it explains that the
					// app is missing.
					ApiUtil.copyToClipboard(EarnCallFareActivity.this,
							getString(R.string.weixin_weibo));
					String sign_positive  = getString(R.string.close);
					String sign_native = getString(R.string.goto_pick_up);
					String sign_msg = getString(R.string.message_goto_weixin);
					String sign_title =getString(R.string.lovely_expression);
					WarningDialog warningDialog = new WarningDialog(
							EarnCallFareActivity.this, sign_title, sign_msg,
							sign_native, sign_positive, true, true, true, 260,
							screenType, true, true);
					warningDialog
							.setOnClickOkBtnListener2(new WarningDialog.OnClickOkBtnListener2() {

								@Override
								public void onClickOkBtn(View view) {
									boolean wb_app_isinstalled = false;
									try {
										getPackageManager().getPackageInfo(
												"com.tencent.mm", 0);
										wb_app_isinstalled = true;
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									if (wb_app_isinstalled) {
										returnFromWeixin = true;
										Intent intentWeixin = getPackageManager()
												.getLaunchIntentForPackage(
														"com.tencent.mm");
										startActivity(intentWeixin);
									} else {
										int screenType = UiStyleUtils
												.getCurrentBaseColor(EarnCallFareActivity.this);
										String positive = getString(R.string.close);
										String nagative = getString(R.string.i_know);
										String msg = getString(R.string.wx_app_not_installed);
										String title = getString(R.string.hint);
										new WarningDialog(
												EarnCallFareActivity.this,
												title, msg, nagative, positive,
												true, false, true, 260, screenType,
												true, true).showDialog();
									}
								}
							});
					warningDialog.showDialog();
				}
			});
		} else {
			holder.titleText.setTextColor(getResources().getColor(R.color.White));
			holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xff000000);
			Bitmap bitmap = UiStyleUtils.createIconBitmap(
					this, R.drawable.earncallfare_month, 0x00ffffff,
					1, 0xff000000);
			holder.iconView.setImageBitmap(bitmap);
			String strVipGetMinDate = availableActivities
					.getLasVIPGetMinDate();
			String showVipGetMinDate = "?";
			// The last claim time is parsed with seconds and cut to characters 5 to 9, the MM-dd
			// part, with '-' turned into '.'. Any failure leaves "?".
			try {
				DateFormat sdfOriginDate = DateUtil
						.getFormat("yyyy-MM-dd HH:mm:ss");
				showVipGetMinDate = StringMatcher.getDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(sdfOriginDate.parse(strVipGetMinDate)).substring(5, 10)
						.replace("-", ".");
			} catch (Exception e) {
				e.printStackTrace();
			}
			subTitle = getString(R.string.monthly_donate_got);
			hint += getString(R.string.monthly_donate_notice_got,
					showVipGetMinDate);
			holder.subTitleText.setText(subTitle);
			holder.hintText.setText(hint);
			holder.itemLayout.setClickable(false);
			ApiUtil.setBackground(holder.itemLayout, unavailableBackground);
		}
	}

	/**
	 * Birthday tile with three states. The gift can be open. If it is not open and no birthday is
	 * saved, a tap opens a date picker. Otherwise the tile is greyed, with a reason mapped from
	 * the reason code.
	 */
	private void bindBirthdayGiftItem(ItemHolder holder) {
		holder.titleText.setText(getString(R.string.birthday_gift));
		int canGetBirthdayGift = availableActivities.getCanGetBirthdayGift();
		String birthday = FileStore.loadBalanceInfo(this).getBirthday();
		if (canGetBirthdayGift == 1) {
			holder.titleText.setTextColor(ApiUtil.getColor(R.color.Black));
			holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0x00ffffff);
			Bitmap bitmap = UiStyleUtils.createIconBitmap(
					this, R.drawable.earncallfare_birth,
					ApiUtil.getColor(R.color.Black), 1,
					0xffffffff);
			holder.iconView.setImageBitmap(bitmap);
			holder.subTitleText.setText("");
			holder.hintText.setText(getString(R.string.birthday_gift_notice));
			holder.itemLayout.setClickable(true);
			ApiUtil.setBackground(holder.itemLayout, availableBackground);
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WarningDialog giftDialog = buildAdDialog(
							EarnCallFareActivity.this, screenType, false);
					new BirthdayGiftThread(giftDialog).start();
				}
			});
		} else if (canGetBirthdayGift == 0 && birthday.equals("")) {
			holder.titleText.setTextColor(ApiUtil.getColor(R.color.Black));
			holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0x00ffffff);
			Bitmap bitmap = UiStyleUtils.createIconBitmap(
					this, R.drawable.earncallfare_birth,
					ApiUtil.getColor(R.color.Black), 1,
					0xffffffff);
			holder.iconView.setImageBitmap(bitmap);
			holder.subTitleText.setText("");
			holder.hintText.setText(getString(R.string.birthdaygiftnotice_shouldsetinfo));
			holder.itemLayout.setClickable(true);
			ApiUtil.setBackground(holder.itemLayout, availableBackground);
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Calendar calendar = Calendar.getInstance();
					int currentYear = Integer.valueOf(StringMatcher.getDateFormat("yyyy")
							.format(calendar.getTime()));
					// The picker spans 200 years back and 50 years forward. The chosen date is
					// sent as year-month-day without zero padding, and SetBirthdayThread
					// normalizes it.
					new WheelDatePicker(EarnCallFareActivity.this, currentYear - 200, currentYear + 50,
							new WheelDatePicker.OnDateSelectedListener() {
								@Override
								public void onDateSelected(int year, int month, int day) {
									String selectedBirthday = year + "-" + month + "-" + day;
									new SetBirthdayThread(selectedBirthday).start();
								}
							}, screenType).show();
				}
			});
		} else {
			holder.titleText.setTextColor(ApiUtil.getColor(R.color.White));
			holder.titleText.setShadowLayer(1.0F,0.0F,2.0F,0xff000000);
			Bitmap bitmap = UiStyleUtils.createIconBitmap(
					this, R.drawable.earncallfare_birth, 0xffffffff,
					1, 0xff000000);
			holder.iconView.setImageBitmap(bitmap);
			String reasonCode = availableActivities.getCanNotGetBirthdayGiftCode();
			String reason = availableActivities.getCanNotGetBirthdayGiftReason();
			if (TextUtils.isEmpty(reasonCode)) {
				onBackPressed();
				return;
			}
			// Known reason codes are replaced by local strings so the text follows the app
			// language; other codes show the stored reason.
			if (reasonCode.equals("30015")) {
				reason = getString(R.string.today_not_birthday);
			} else if (reasonCode.equals("30016")) {
				reason = getString(R.string.birthday_gift_achieved);
			} else if (reasonCode.equals("30017")) {
				reason = getString(R.string.vip_level_not_enough);
			}
			holder.subTitleText.setText(reason);
			holder.hintText.setText(getString(R.string.birthday_gift_notice));
			holder.itemLayout.setClickable(false);
			ApiUtil.setBackground(holder.itemLayout, unavailableBackground);
		}
	}

	/**
	 * Builds the ad dialog used for reward results, or returns null. One specific channel never
	 * shows ads, and any exception also gives null, so every caller must accept a null dialog.
	 */
	public static WarningDialog buildAdDialog(Activity activity,
			int screenType, boolean mIsReg) {
		boolean isXiaomi = MyApplication.getInstance().getChannel()
				.equals("小米");
		try {
			boolean showAd = !isXiaomi;
			Map<String, Object> map = FileStore.loadSysParams(activity);
			/**
			 * 配置
			 */
			AppPreferences prefs = AppPreferences.getInstance();
			String signPercentage = "";
			// Outside the "86" country code, the foreign percentage string is used. Inside it, a
			// matching entry in AD_CHANNEL_PERCENTAGE_MARKET wins over
			// AD_CHANNEL_PERCENTAGE_ANDROID. Example: for channel "abc" at version 12, the entry
			// "abc12=…" supplies the text after "abc12=".
			boolean isChina = prefs.getString("KEY_STR_COUNTRY_CODE").equals("86");
			if (!isChina) {
				if (map.containsKey("AD_CHANNEL_PERCENTAGE_ADR_FOREIGN")) {
					signPercentage = StringMatcher.pickByPercentage(
							(String) map.get("AD_CHANNEL_PERCENTAGE_ADR_FOREIGN"),
							StringMatcher.SIGN_AD_PLATFORMS);
				}
			} else {
				String aiApplePercentage = "";
				try {
					if (map.containsKey("AD_CHANNEL_PERCENTAGE_MARKET")) {
						String sign_str_percentage = (String) map.get("AD_CHANNEL_PERCENTAGE_MARKET");
						String[] strAdChannleCodes = sign_str_percentage.split(";");
						String channel = MyApplication.getInstance().getChannel();
						int version = MyApplication.getInstance().getVersionCode();
						for (int i = 0; i < strAdChannleCodes.length; i++) {
							String str = strAdChannleCodes[i];
							if (str.startsWith(channel + version + "=")) {
								aiApplePercentage = str.replace(channel+version+"=", "");
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (map.containsKey("AD_CHANNEL_PERCENTAGE_ANDROID")) {
						String androidPercentage = (String) map.get("AD_CHANNEL_PERCENTAGE_ANDROID");
						signPercentage = StringMatcher.pickByPercentage(
								TextUtils.isEmpty(aiApplePercentage) ? androidPercentage : aiApplePercentage,
								StringMatcher.SIGN_AD_PLATFORMS);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			// Each of the three platforms that needs a position id falls back to "news" when
			// AD_POS_ID has none; for one of them, a non-positive id also falls back.
			if (signPercentage.equals("gdt")) {
				String gdtPosId = StringMatcher.findValueByPrefix("gdtm",
						prefs.getString("AD_POS_ID"));
				if (TextUtils.isEmpty(gdtPosId)) {
					signPercentage = "news";
				}
			} else if (signPercentage.equals("tuia")) {
				String formatTuiaId = StringMatcher.findValueByPrefix("tuia",
						prefs.getString("AD_POS_ID"));
				int posId = 0;
				try {
					posId = Integer.parseInt(formatTuiaId);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (posId <= 0) {
					signPercentage = "news";
				}
			} else if (signPercentage.equals("toutiao")
					&& TextUtils.isEmpty(StringMatcher.nextTtPosId(false))) {
				signPercentage = "news";
			}
			// Foreign channels always get "news". The dialog is created only when ads are allowed
			// for the channel.
			String platform = !CallLogHelper.isForeignChannel() ? signPercentage : "news";
			return showAd ? new WarningDialog(activity, screenType, platform, mIsReg) : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
