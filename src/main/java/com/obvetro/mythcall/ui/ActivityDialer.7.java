package com.obvetro.mythcall.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.service.InitService;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.PhoneCallTask;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.CallNationalDialog;
import com.obvetro.mythcall.widget.DialKeyShadow;
import com.obvetro.mythcall.widget.DialMethodPopup;
import com.obvetro.mythcall.widget.Numpad;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.utils.FeatureFlags;
import com.obvetro.mythcall.utils.PrefKeys;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialer tab fragment. The static fields below are shared by every instance and outlive any single
 * one.
 */
public class ActivityDialer extends BaseFragment implements View.OnClickListener, AddressText.AddressTextListener {

	private static boolean isHangupShown = false;
	/**
	 * Set in onAttach; loadCallLogs uses it when it has to build a handler from its worker thread.
	 */
	private static ActivityDialer sInstance;
	private static int forceCallCount = 0;
	private static long callStartTime = 0;
	private static Timer autoScrollTimer;
	private static TimerTask autoScrollTask;

	private ListView contactList;
	private HorizontalScrollView dialpadScroll;
	private SearchContactAdapter contactAdapter;

	private TelephonyManager telephonyManager;

	private PhoneStateReceiver callStateReceiver;

	private DialerHandler uiHandler;

	private Numpad numpad;
	private Button callButton;
	private TextView countText;

	private DialPagerAdapter pagerAdapter;

	private MyOnPageChangeListener pageChangeListener;
	private TextView tipText;
	private int themeColor;
	private TextView digitLabel;
	private TextView letterLabel;
	private RelativeLayout searchLayout;
	private TextView durationText;
	private TextView newContactText;
	private RotateAnimation rotateAnimation;
	private TextView addContactText;
	private DialerActionReceiver actionReceiver;

	private AddressText addressText;
	private DialMethodPopup contactMenu;
	private TextView addressHint;
	private CallLogAdapter callLogAdapter;
	private View headerView;

	private EditText numberInput;

	private View adjustView;

	/**
	 * Whether the dialer page is the current page.
	 */
	protected boolean dialerSelected;

	public Activity hostActivity;
	private View contentView;
	private Bitmap avatarBitmap;
	private TextView bottomText;
	private DialKeyShadow dialKeyShadow;
	private Bitmap defaultBitmap;
	private RelativeLayout dialPanel;
	private Bitmap avatarBitmap2;
	private Drawable selectedBackground;
	private boolean compactLayout = false;
	private int animationCounter = 0;
	private List<CallLogViewHolder> items = new ArrayList<CallLogViewHolder>();
	private List<ContactItemHolder> itemHolders = new ArrayList<ContactItemHolder>();
	private List<View> pageViews = new ArrayList<View>();
	private int lastIndex = 0;
	private boolean hasLoaded = false;

	private TextView titleView;

	public class InitThread extends Thread {
		/**
		 * Runs the search update off the main thread. Every exception is caught and printed, so a
		 * failed update cannot end the process.
		 */
		@Override
		public void run() {
			super.run();
			try {
				updateSearch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private static class CallLogViewHolder {
		private HorizontalScrollView friendPanel;
		private TextView dateText;
		private ImageView avatarView;
		private TextView nameText;
		private TextView numberText;
		private ImageView avatar;
		private TextView actionText;
		private TextView callText;
		private TextView detailText;
		private TextView messageView;
		private TextView badgeText;
		private TextView localView;
		private TextView durationView;
		private TextView deleteView;
	}

	@Override
	public void onSuccess() {
		super.onSuccess();
		// Does nothing until onCreate has finished building the views, or while the fragment is
		// detached.
		if (hasLoaded && isAdded()) {
			// lastIndex works as a once-only guard. It leaves 0 on the first pass, so the search
			// thread and the permission request start at most once per fragment instance.
			if (lastIndex == 0) {
				lastIndex = 1;
				new InitThread().start();
				lastIndex = 2;
				MyApplication.getInstance().getChannel();
				String[] permissions;
				String[] permissionNames;
				// Foreign channels ask only for the microphone. Other channels also ask for call
				// log read and write, with one rationale string per permission, in the same order.
				if (CallLogHelper.isForeignChannel()) {
					permissions = new String[] { Manifest.permission.RECORD_AUDIO };
					permissionNames = new String[] { getString(R.string.warning_micro_permis) };
				} else {
					permissions = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALL_LOG,
							Manifest.permission.WRITE_CALL_LOG };
					permissionNames = new String[] { getString(R.string.warning_micro_permis),
							getString(R.string.your_calllog_priority_is_ban), getString(R.string.warning_permis) };
				}
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				String todayStr = f.format(new Date());
				String dateStr = AppPreferences.getInstance()
						.getStringWithDefault("KEY_STR_PERMISSION_DIALER_DATE");
				// The request is limited to once per calendar day. With "yyyy-MM-dd", a stored
				// "2020-01-01" differs from today's string on any later day, so the prompt appears
				// again.
				if (TextUtils.isEmpty(dateStr) || !todayStr.equals(dateStr)) {
					Runnable callback = new Runnable() {
						@Override
						public void run() {
							// 发送广播
							String[] permissions2 = { Manifest.permission.READ_CALL_LOG };
							// The refresh broadcast goes out only if call log reading was granted.
							// The explicit component limits delivery to ContactInfoChangeReceiver
							// in this package.
							if (PermissionUtils.checkPermissions(getActivity(), permissions2)) {
								Intent changedIntent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
								changedIntent.setComponent(new ComponentName(getActivity().getPackageName(),
										ContactInfoChangeReceiver.class.getName()));
								getActivity().sendBroadcast(changedIntent);
							}
						}
					};
					PermissionCallbacks.requestPermissionsWithRationale(getActivity(), 106, permissionNames, callback,
							null, permissions);
					// The date is stored as soon as the request is made, whatever the user
					// answers, so a refusal is not asked again the same day.
					AppPreferences.getInstance().setString("KEY_STR_PERMISSION_DIALER_DATE", todayStr);
				}
			}
			refreshDialer();
		}
	}

	public void onHideDialer() {
		super.onFailure();
		if (hasLoaded && isAdded()) {
			hideSuggestions();
			// Drops pending messages 2 and 6 so they do not act on the dialer after it has been
			// hidden.
			if (uiHandler != null && uiHandler.hasMessages(2)) {
				uiHandler.removeMessages(2);
			}
			if (uiHandler != null && uiHandler.hasMessages(6)) {
				uiHandler.removeMessages(6);
			}
		}
	}

	public void applyStrings() {
		bottomText.setText(R.string.dialer_dianhua);

		if (callLogAdapter != null) {
			callLogAdapter.notifyDataSetChanged();
		}

		tipText.setText(R.string.short_message);
		digitLabel.setText(R.string.system_call);
		letterLabel.setText(R.string.set_dial_way_freecall);
		durationText.setText(R.string.net_call_back);
		newContactText.setText(R.string.xinzenglianxiren);
		addContactText.setText(R.string.add2lianxiren);

		if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		}

		if (countText != null) {
			countText.setText(R.string.your_calllog_priority_is_ban);
		}
		if (callButton != null) {
			callButton.setText(R.string.click_to_solve);
		}

		if (numpad != null) {
			numpad.refreshTexts();
		}

		String text = addressText.getText().toString();
		// Number lookup starts only from two characters. Anything shorter clears the hint so it
		// does not show a stale result.
		if (text.length() >= 2) {
			new AddressLookupTask(addressHint, addressText, text).execute();
		} else {
			addressHint.setText("");
		}

		if (contactMenu != null) {
			contactMenu.refreshTexts();
		}

		numberInput.setText(R.string.search_call_log);
	}

	public void applyTheme(int theme) {
		themeColor = theme;
		// The panel and adjust view keep their own background when the status bar styling is
		// skipped.
		if (!UiStyleUtils.statusBarSkipped) {
			dialPanel.setBackgroundColor(themeColor);
			adjustView.setBackgroundColor(themeColor);
		}
		avatarBitmap2 = UiStyleUtils.tintBitmap(hostActivity, R.drawable.dialer_notification, themeColor);
		ImageView contactAvatarIcon = (ImageView) headerView.findViewById(R.id.iv_note);
		contactAvatarIcon.setImageBitmap(avatarBitmap2);
		dialKeyShadow.refreshColor();

		// The bitmaps are rebuilt before the adapters are notified, so redrawn rows use the new
		// theme color.
		defaultBitmap = UiStyleUtils.tintBitmap(hostActivity, R.drawable.searchcontact_detail, theme);
		avatarBitmap = UiStyleUtils.tintBitmap(hostActivity, R.drawable.dialer_missed, theme);

		if (callLogAdapter != null) {
			callLogAdapter.notifyDataSetChanged();
		}

		if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		}

		if (callButton != null) {
			int radius = UiStyleUtils.dpToPx(hostActivity, 10f);
			// The pressed state uses the theme color at alpha 125 of 255, roughly half opacity,
			// with 10dp corners.
			StateListDrawable backgroundSelector = UiStyleUtils.createSelector(themeColor,
					UiStyleUtils.adjustAlpha(themeColor, 125), radius);
			ApiUtil.setBackground(callButton, backgroundSelector);
		}

		updateTabStyles();
		if (contactMenu != null) {
			contactMenu.setThemeColor(theme);
		}
	}

	public void onNumberClick(View v) {
		final String number = addressText.getText().toString();
		setDialerVisible(false);
		if (StringMatcher.isInternationalNumber(number) || !FeatureFlags.isDomesticEnabled()) {
			// If the first launch has never succeeded, the user is sent to EntryActivity and no
			// dial menu is shown.
			if (!AppPreferences.getInstance().getBooleanWithDefault("first_launch_suceeded_once_key")) {
				Intent i = new Intent(getActivity(), EntryActivity.class);
				getActivity().startActivity(i);
				getActivity().overridePendingTransition(R.anim.welcome_gradually_appear,
						R.anim.welcome_fade_away);
				return;
			}
			// The popup is built once with the first number and reused. The current number is
			// passed to show on every call.
			if (contactMenu == null) {
				contactMenu = new DialMethodPopup(hostActivity, number, themeColor);
			}
			contactMenu.show(v, number);
		} else {
			boolean notshow = (Boolean) SharedPrefsHelper.get(getActivity(), PrefKeys.Dialer.REMIND_CALL_NATIONAL,
					Boolean.FALSE);
			// The domestic-call reminder is skipped when the user turned it off or the feature
			// flag is off.
			if (notshow || !FeatureFlags.isNationalRemindEnabled()) {
				dialNumber(getActivity(), number);
			} else {
				CallNationalDialog dialog = new CallNationalDialog(getActivity(),
						new CallNationalDialog.OnOkListener() {
							@Override
							public void onOk() {
								dialNumber(getActivity(), number);
							}
						});
				dialog.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);
		switch (requestCode) {
		// Code 0 refreshes contact info only on RESULT_OK. Codes 1, 2, 3 and 5 refresh whatever
		// the result. Codes 3 and 5 are the add-contact requests started in onClick.
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// 发送广播
				Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
				intent.setComponent(
						new ComponentName(getActivity().getPackageName(), ContactInfoChangeReceiver.class.getName()));
				hostActivity.sendBroadcast(intent);
			}
			break;
		case 1:
		case 2:
		case 5:
		case 3:
			// 发送广播
			Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
			intent.setComponent(
					new ComponentName(getActivity().getPackageName(), ContactInfoChangeReceiver.class.getName()));
			hostActivity.sendBroadcast(intent);
			break;

		case 6:
			// 发送广播
			Intent intent2 = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
			intent2.setComponent(
					new ComponentName(getActivity().getPackageName(), ContactInfoChangeReceiver.class.getName()));
			hostActivity.sendBroadcast(intent2);

			if (uiHandler != null) {
				// Code 6 also posts message 7 to the UI handler after the broadcast.
				uiHandler.sendEmptyMessage(7);
			}
			break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		hostActivity = (Activity) context;
		ActivityDialer.sInstance = this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.rl_more:
			// The numpad reminder is cleared the first time the more button is used.
			if (AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_NUMPAD")) {
				AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_NUMPAD", false);
			}
			Intent intent = new Intent(hostActivity, SetsActivity.class);
			// The screenshot is cached before SetsActivity starts, so it is already there when
			// that screen opens.
			Bitmap bm = UiStyleUtils.takeScreenshot(hostActivity);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bm);
			startActivity(intent);
			hostActivity.overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
			break;

		case R.id.rl_bohao:
			onNumberClick(v);
			break;

		case R.id.tv_dial_system:
			String dn1 = addressText.getText().toString();
			dn1 = PhoneCallTask.normalizeDialNumber(dn1, true);
			dialNumber(hostActivity, dn1);
			break;

		case R.id.tv_wangluozhibo:
			String dn3 = addressText.getText().toString();
			boolean removePrefix = false;
			String dialKey = AppPreferences.getInstance().getStringWithDefault("pref_choose_dial_key");
			// The prefix is removed only when dial key "3" is chosen and the network type is 0.
			if (dialKey.equals("3")) {
				if (AppPreferences.getInstance().getNetworkType() == 0) {
					removePrefix = true;
				}
			}
			dn3 = PhoneCallTask.normalizeDialNumber(dn3, removePrefix);
			// Either check failing cancels the call. Those checks handle any feedback to the user.
			if (!DialMethodPopup.checkNumber(hostActivity, dn3, themeColor)) {
				return;
			}
			if (!DialMethodPopup.checkDialAllowed(hostActivity, dn3, themeColor, 0)) {
				return;
			}

			if (getInstance() != null) {
				// The channel flag decides between a callback call and the preferred dialing app.
				if (FileStore.contains("CHANNEL_ONLY_YOU_ZHI")) {
					startCallback(dn3, hostActivity);
				} else {
					dialWithPreferredApp(dn3, hostActivity);
				}
			}
			break;

		case R.id.tv_duanxin:
			String dn2 = addressText.getText().toString();
			dn2 = StringMatcher.removeSpacesAndDashes(dn2);
			if (ContactsWrapper.getInstance() != null) {
				ContactsWrapper.getInstance().startSmsActivity(hostActivity, dn2, "");
			}
			break;

		case R.id.tv_xinzenglianxiren:
			try {
				String dn4 = addressText.getText().toString();
				dn4 = StringMatcher.removeSpacesAndDashes(dn4);
				Intent addNewContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addNewContact.putExtra("phone", dn4);
				// Request code 3 makes onActivityResult send the contact refresh broadcast.
				startActivityForResult(addNewContact, 3);
			} catch (ActivityNotFoundException e) {
				String text = getString(R.string.phonebook_fail_to_calladd);
				WarningDialog.showAnimatedToast(hostActivity, text, R.style.ToastAnim, 0);
			}

			break;

		case R.id.tv_add2lianxiren:
			try {
				String dn5 = addressText.getText().toString();
				dn5 = StringMatcher.removeSpacesAndDashes(dn5);
				Intent intent2 = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent2.setType("vnd.android.cursor.item/person");
				intent2.setType("vnd.android.cursor.item/contact");
				intent2.setType("vnd.android.cursor.item/raw_contact");
				intent2.putExtra("phone", dn5);
				intent2.putExtra("phone_type", 3);
				startActivityForResult(intent2, 5);
			} catch (Exception e) {
				e.printStackTrace();
				String text = getString(R.string.dialer_not_support_function);
				WarningDialog.showToast(text);

			}
			break;

		case R.id.iv_add_contact:
			try {
				Intent intent2 = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent2.putExtra("phone", "");
				startActivityForResult(intent2, 3);
			} catch (ActivityNotFoundException e) {
				String text = getString(R.string.phonebook_fail_to_calladd);
				WarningDialog.showAnimatedToast(hostActivity, text, R.style.ToastAnim, 0);
			}
			break;

		case R.id.iv_delete:
			startActivity(new Intent(getActivity(), BulkDeleteActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = View.inflate(hostActivity, R.layout.activity_dialer, null);
		// A string literal is interned, so every block that locks on "t9ContactsLoaded" shares
		// this one lock. Reading loaded and loading under it keeps InitService from being started
		// again while a load is running.
		synchronized ("t9ContactsLoaded") {
			boolean loaded = ContactsHelper.getInstance().isT9ContactsLoaded();
			boolean loading = ContactsHelper.getInstance().isT9ContactsLoading();
			// 如果联系人未载入，开始载入全部联系人
			if (!loaded && !loading) {
				Intent intent = new Intent(hostActivity, InitService.class);
				hostActivity.startService(intent);
			}
		}
		StringMatcher.logCurrentTime("ActivityDialer--after inflate:");

		setupViews(contentView);

		final HomeActivity activity = (HomeActivity) getActivity();
		if (activity != null) {
			Intent intent = activity.getIntent();
			// A dial intent is handled only once contacts are loaded. Its data is then cleared so
			// the same intent is not handled a second time.
			if (intent.getData() != null) {
				synchronized ("t9ContactsLoaded") {
					if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
						handleDialIntent(intent);
						intent.setData(null);
					}
				}
			}
		}

		// Set last, so onSuccess and onHideDialer cannot reach views that are not built yet.
		hasLoaded = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (actionReceiver != null) {
			hostActivity.unregisterReceiver(actionReceiver);
		}
		// callStateReceiver is unregistered only when telephonyManager was set.
		if (telephonyManager != null) {
			hostActivity.unregisterReceiver(callStateReceiver);
			callStateReceiver = null;
		}
		// Bitmaps and compound drawables are detached from every cached row so the views no longer
		// hold them once the fragment is gone.
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				CallLogViewHolder holder = items.get(i);
				holder.avatarView.setImageBitmap(null);
				holder.avatar.setImageBitmap(null);
				holder.deleteView.setCompoundDrawables(null, null, null, null);
				holder.callText.setCompoundDrawables(null, null, null, null);
				holder.actionText.setCompoundDrawables(null, null, null, null);
				holder.detailText.setCompoundDrawables(null, null, null, null);
				holder.messageView.setCompoundDrawables(null, null, null, null);
				holder.badgeText.setCompoundDrawables(null, null, null, null);
			}
		}
		hideSuggestions();
		if (itemHolders != null) {
			for (int i = 0; i < itemHolders.size(); i++) {
				itemHolders.get(i).avatarView.setImageBitmap(null);
			}
		}
		if (tipText != null) {
			tipText.setCompoundDrawables(null, null, null, null);
			digitLabel.setCompoundDrawables(null, null, null, null);
			letterLabel.setCompoundDrawables(null, null, null, null);
			durationText.setCompoundDrawables(null, null, null, null);
			newContactText.setCompoundDrawables(null, null, null, null);
			addContactText.setCompoundDrawables(null, null, null, null);
		}
		if (pageViews != null) {
			for (int i = 0; i < pageViews.size(); i++) {
				ImageView avatarView = (ImageView) pageViews.get(i).findViewById(R.id.iv_remind);
				avatarView.setImageBitmap(null);
			}
		}
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The lifecycle is forwarded to the dialer logic only when the dialer tab is the current
		// page.
		dialerSelected = ((HomeActivity) getActivity()).getCurrentPageIndex() == HomeTabType.DIALER.index;
		if (dialerSelected) {
			this.onHideDialer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		dialerSelected = ((HomeActivity) getActivity()).getCurrentPageIndex() == HomeTabType.DIALER.index;
		if (dialerSelected) {
			this.onSuccess();
		}
	}

	public void hideSuggestions() {
		// Only acts when the suggestion strip is visible, so calling it again costs nothing.
		if (dialpadScroll != null && dialpadScroll.getVisibility() == View.VISIBLE) {
			dialpadScroll.setVisibility(View.GONE);
			resetFriendMenuStyles();
			System.gc();
		}
	}

	public void loadCallLogs() {
		new Thread() {
			@Override
			public void run() {
				// The query and grouping run on a worker thread. The grouped list reaches the UI
				// thread as message 3.
				List<Map<String, String>> originalData = CallLogHelper.queryCallLogMaps(hostActivity);
				ArrayList<Map<String, Object>> list = CallLogHelper.groupCallLogMaps(hostActivity, originalData, 100);
				if (uiHandler == null) {
					uiHandler = new DialerHandler(ActivityDialer.sInstance);
				}
				Message msg = uiHandler.obtainMessage();
				msg.what = 3;
				msg.obj = list;
				uiHandler.sendMessage(msg);
			}
		}.start();
	}

	public static void setSdialerVisible(boolean visible) {
		isHangupShown = visible;
	}

	private void startLookup(String number) {
		new DialerThread(number).start();
	}

}
