package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.Numpad;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityDialer extends BaseFragment implements View.OnClickListener, AddressText.OnInputChangedListener {

	private RelativeLayout searchLayout;
	private View headerView;
	private LinearLayout dotsLayout;//下会点
	private MyOnPageChangeListener pageChangeListener;
	private ScaleAnimation scaleAnimation;
	private RotateAnimation rotateAnimation;
	private int animationCounter=0;
	private RelativeLayout bottomBar;
	private ViewPager bannerPager;
	private List<View> pageViews = new ArrayList<View>();
	private DialPagerAdapter pagerAdapter;
	private IdleTimerTouchListener touchListener;
	private AuthorityClickListener authorityClickListener;
	private TextView countText;
	private Button callButton;
	private TextView addressHint;
	private TextView labelText;
	private int themeColor;
	private static Timer autoScrollTimer;
	private static TimerTask autoScrollTask;
	private HorizontalScrollView dialpadScroll;
	public Activity hostActivity;//Activity的上下问
	private AddressText addressText;
	private boolean compactLayout=false;
	private TextView digitLabel;
	private TextView letterLabel;
	private TextView titleView;
	private TextView newContactText;
	private TextView addContactText;
	private TextView durationText;
	private List<Map<String, Object>> callLogItems = new ArrayList<>();

	private static String currentNumber = "";




	/**
	 * Clears the colors and icons of the six entries first, then re-tints each icon with the
	 * current theme color. The icons are 20 dp in the compact layout and 23 dp otherwise.
	 */
	private void updateTabStyles() {
		// 重置颜色
		digitLabel.setTextColor(0xFF4E4D4D);
		letterLabel.setTextColor(0xFF4E4D4D);
		titleView.setTextColor(0xFF4E4D4D);
		durationText.setTextColor(0xFF4E4D4D);
		newContactText.setTextColor(0xFF4E4D4D);
		addContactText.setTextColor(0xFF4E4D4D);

		// 重置图标
		digitLabel.setCompoundDrawables(null, null, null, null);
		letterLabel.setCompoundDrawables(null, null, null, null);
		titleView.setCompoundDrawables(null, null, null, null);
		durationText.setCompoundDrawables(null, null, null, null);
		newContactText.setCompoundDrawables(null, null, null, null);
		addContactText.setCompoundDrawables(null, null, null, null);
		System.gc();

		// 使用主题色替换所有图标颜色
		int iconColor = UiStyleUtils.withAlpha(themeColor, 204);
		int iconSize = UiStyleUtils.dpToPixel(hostActivity, compactLayout ? 20.0F : 23.0F);
		Bitmap bitmapFacilities = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.contactdetail_duanxin, iconColor);
		Bitmap bitmapAccounts = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.contactdetail_dial_system, iconColor);
		Bitmap bitmapLanguage = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.contactdetail_wangluozhibo, iconColor);
		
		Bitmap bitmapList = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.contactdetail_wangluohuibo, iconColor);
		Bitmap bitmapLock = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.contactdetail_xinzenglianxiren, iconColor);
		Bitmap bitmapPrivacy = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.contactdetail_add2lianxiren, iconColor);

		Drawable topFacilities = new BitmapDrawable(getResources(), bitmapFacilities);
		Drawable topAccounts = new BitmapDrawable(getResources(), bitmapAccounts);
		Drawable topLanguage = new BitmapDrawable(getResources(), bitmapLanguage);

		Drawable topList = new BitmapDrawable(getResources(), bitmapList);
		Drawable topLock = new BitmapDrawable(getResources(), bitmapLock);
		Drawable topPrivacy = new BitmapDrawable(getResources(), bitmapPrivacy);

		// setCompoundDrawables draws each drawable at its current bounds, so without these
		// setBounds calls the icons would have zero size and not appear.
		topFacilities.setBounds(0, 0, iconSize, iconSize);
		topAccounts.setBounds(0, 0, iconSize, iconSize);
		topLanguage.setBounds(0, 0, iconSize, iconSize);

		topList.setBounds(0, 0, iconSize, iconSize);
		topLock.setBounds(0, 0, iconSize, iconSize);
		topPrivacy.setBounds(0, 0, iconSize, iconSize);

		digitLabel.setCompoundDrawables(topFacilities, null, null, null);
		letterLabel.setCompoundDrawables(topAccounts, null, null, null);
		titleView.setCompoundDrawables(topLanguage, null, null, null);

		durationText.setCompoundDrawables(topList, null, null, null);
		newContactText.setCompoundDrawables(topLock, null, null, null);
		addContactText.setCompoundDrawables(topPrivacy, null, null, null);
	}

	/**
	 * 按设置中选择的拨号方式拨打号码
	 *
	 * @param number
	 * @param activity
	 */
	public static void dialWithPreferredApp(String number, Activity activity){
		// Only "0", "1" and "3" dial anything, and any other value returns without dialing. For
		// "3" the call path follows the network type, and network types other than 0, 1, 2, 3 and
		// 5 also dial nothing.
		String type = AppPreferences.getInstance().getStringWithDefault("pref_choose_dial_key");
		if (type.equals("0")) {
			ActivityDialer.dialWithPermission(number, activity);
		} else if(type.equals("1")) {
			ActivityDialer.startCallback(number, activity);
		} else if(type.equals("3")) {
			int networkType = AppPreferences.getInstance().getNetworkType();
			switch (networkType) {
				case 0: ActivityDialer.dialNumber(activity, number);break;
				case 1: ActivityDialer.startCallback(number, activity);break;
				case 2: ActivityDialer.dialWithPermission(number, activity);break;
				case 3: ActivityDialer.startCallback(number, activity);break;
				case 5: ActivityDialer.startCallback(number, activity);break;
			}
		}
	}

	/**
	 * Clears the left icons of the six friend menu entries.
	 */
	private void resetFriendMenuStyles() {
		TextView tvFriendEdit = (TextView) dialpadScroll.findViewById(R.id.tv_friend_edit);
		TextView tvFriendDuplicate = (TextView) dialpadScroll.findViewById(R.id.tv_friend_duplicate);
		TextView tvFriendMessage = (TextView) dialpadScroll.findViewById(R.id.tv_friend_message);
		TextView tvFriendProtect = (TextView) dialpadScroll.findViewById(R.id.tv_friend_protect);
		TextView tvFriendDelete = (TextView) dialpadScroll.findViewById(R.id.tv_friend_delete);
		TextView tvQiuckDiarl = (TextView) dialpadScroll.findViewById(R.id.tv_friend_shortcut);
		tvFriendEdit.setCompoundDrawables(null, null, null, null);
		tvFriendDuplicate.setCompoundDrawables(null, null, null, null);
		tvFriendMessage.setCompoundDrawables(null, null, null, null);
		tvFriendProtect.setCompoundDrawables(null, null, null, null);
		tvFriendDelete.setCompoundDrawables(null, null, null, null);
		tvQiuckDiarl.setCompoundDrawables(null, null, null, null);
	}
	/**
	 * Returns the index of the first name not contained in the stored shown-names string, or -1
	 * when every name is found. The match is by substring, so "ab" counts as shown once "abc" is
	 * stored, and an empty name always counts as shown.
	 */
	private int indexOfUnseenName(String[] names) {
		String shown = (String) SharedPrefsHelper.get(MyApplication.getAppContext(), "h_showed_names", "");
		for (int i = 0; i < names.length; i++) {
			if (!shown.contains(names[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Does nothing when no dialer instance exists.
	 */
	public static void clearDialerInput() {
		ActivityDialer dialer = ActivityDialer.getInstance();
		if (dialer == null) {
			return;
		}
		TextView addressText = dialer.getAddressText();
		if (addressText != null) {
			addressText.setText("");
		}
	}

	private void hideBanner() {
		// The running pulse animation is cleared before the banner is hidden.
		searchLayout.clearAnimation();
		searchLayout.invalidate();
		searchLayout.setVisibility(View.GONE);
	}

	private List<String> getItemIds(int position) {
		List<String> itemIds = new ArrayList<String>();
		// The entry must hold an ArrayList under "item_ids" and the position must be in range, or
		// the cast or the get throws.
		itemIds = (ArrayList<String>) callLogItems.get(position).get("item_ids");
		return itemIds;
	}

	private DialerHandler uiHandler;

	private void initRemindPages() {
		bottomBar = (RelativeLayout) getView().findViewById(R.id.rl_remind);
		// The reference view is sized to one numpad key height.
		getView().findViewById(R.id.view_reference).getLayoutParams().height = Numpad.calcKeySize(getActivity());
		bannerPager = (ViewPager) getView().findViewById(R.id.vp_remind);
		dotsLayout = (LinearLayout) getView().findViewById(R.id.ll_dots);
		if(!com.obvetro.mythcall.utils.FeatureFlags.isEnabled()) {
			dotsLayout.setVisibility(View.GONE);
		}
		View remind1 = View.inflate(hostActivity, R.layout.viewpager_remind, null);
		ImageView iv_remind_remind1 = (ImageView) remind1.findViewById(R.id.iv_remind);
		iv_remind_remind1.setImageResource(R.drawable.dialer_emptycalllog_anti);
		iv_remind_remind1.setVisibility(View.VISIBLE);
		LinearLayout ll_solve_remind1 = (LinearLayout) remind1.findViewById(R.id.ll_solve);
		ll_solve_remind1.setVisibility(View.GONE);

		View remind2 = View.inflate(hostActivity, R.layout.viewpager_remind, null);
		ImageView iv_remind_remind2 = (ImageView) remind2.findViewById(R.id.iv_remind);
		iv_remind_remind2.setImageResource(R.drawable.dialer_emptycalllog_searchcontact);
		iv_remind_remind2.setVisibility(View.VISIBLE);
		LinearLayout ll_solve_remind2 = (LinearLayout) remind2.findViewById(R.id.ll_solve);
		ll_solve_remind2.setVisibility(View.GONE);

		View remind3 = View.inflate(hostActivity, R.layout.viewpager_remind, null);
		ImageView iv_remind_remind3 = (ImageView) remind3.findViewById(R.id.iv_remind);
		iv_remind_remind3.setImageResource(R.drawable.dialer_emptycalllog_earn);
		iv_remind_remind3.setVisibility(View.VISIBLE);
		LinearLayout ll_solve_remind3 = (LinearLayout) remind3.findViewById(R.id.ll_solve);
		ll_solve_remind3.setVisibility(View.GONE);

		View remind4 = View.inflate(hostActivity, R.layout.viewpager_remind, null);
		ImageView iv_remind_remind4 = (ImageView) remind4.findViewById(R.id.iv_remind);
		iv_remind_remind4.setVisibility(View.GONE);
		LinearLayout ll_solve_remind4 = (LinearLayout) remind4.findViewById(R.id.ll_solve);
		ll_solve_remind4.setVisibility(View.VISIBLE);
		countText = (TextView) remind4.findViewById(R.id.tv_problem);
		countText.setText(getString(R.string.your_calllog_priority_is_ban));
		callButton = (Button) remind4.findViewById(R.id.btn_solve);
		callButton.setText(getString(R.string.click_to_solve));
		int radius = UiStyleUtils.dpToPixel(hostActivity, 10.0F);
		// The pressed state uses the theme color at alpha 125, with corners of 10 dp.
		StateListDrawable stateListDrawable = UiStyleUtils.createPressedRoundSelector(themeColor, UiStyleUtils.withAlpha(themeColor, 125), radius);
		ApiUtil.setViewBackground(callButton, stateListDrawable);
		// 设置点击监听件
		authorityClickListener = new AuthorityClickListener();
		callButton.setOnClickListener(authorityClickListener);

		// The pages run anti, earn, searchcontact, then the permission page, which is not the
		// order in which they were built.
		pageViews.add(remind1);
		pageViews.add(remind3);
		pageViews.add(remind2);
		pageViews.add(remind4);
		pagerAdapter = new DialPagerAdapter();
		bannerPager.setAdapter(pagerAdapter);
		// 更新非活动指示点
		pageChangeListener = new MyOnPageChangeListener();
		bannerPager.addOnPageChangeListener(pageChangeListener);
		// 触摸时暂停延时消息，抬起后重新计时
		touchListener = new IdleTimerTouchListener();
		// The same listener on the pager and the button means either touch pauses auto-advance.
		bannerPager.setOnTouchListener(touchListener);
		callButton.setOnTouchListener(touchListener);
		callButton.setTextSize(compactLayout ? 13.0F : 15.0F);
		countText.setTextSize(compactLayout ? 13.0F : 15.0F);
	}

	/**
	 * Requires intent data. The call and sip prefixes are tested before tel, and a startsWith test
	 * also accepts longer schemes such as "sips". The data is cleared and the intent reset on the
	 * activity so that a later getIntent does not carry the number again.
	 */
	public void handleDialIntent(Intent intent) {
		String action = intent.getData().getScheme();
		if (action.startsWith("call") || action.startsWith("sip")) {
			String number = intent.getData().getSchemeSpecificPart();
			addressText.setText(number);

		} else if (action.startsWith("tel")) {

			// The tel branch clears the intent itself and returns early, so the common clearing at
			// the end runs only for the other schemes.
			final String number = intent.getData().getSchemeSpecificPart();
			intent.setData(null);
			hostActivity.setIntent(intent);
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addressText.setText(number);
					// Switching tabs needs the host to be a HomeActivity, or the cast fails.
					HomeActivity home = (HomeActivity) getActivity();
					home.selectTab(HomeTabType.DIALER);
					String numStr = addressText.getText().toString();
					if (!TextUtils.isEmpty(numStr)) {
						addressText.setSelection(numStr.length());
					}
				}
			});
			return;
		} else {
			AppLogger.error("Unknown scheme: ", action);
			addressText.setText(intent.getData().getSchemeSpecificPart());

		}
		intent.setData(null);
		hostActivity.setIntent(intent);
	}

	public void setDialerVisible(boolean visible) {
		LinearLayout dialerLayout = (LinearLayout) getView().findViewById(R.id.Dialer);
		if (visible) {
			dialerLayout.setVisibility(View.VISIBLE);
			HomeActivity.getInstance().getTabView().setDialerIcon(true);
		} else {
			dialerLayout.setVisibility(View.GONE);
			HomeActivity.getInstance().getTabView().setDialerIcon(false);
		}
	}

	/**
	 * Shows the first announcement whose name has not been shown yet, or hides the note bar when
	 * there is none.
	 */
	public void showAnnouncement() {
		LinearLayout noteLayout = (LinearLayout) headerView.findViewById(R.id.ll_note);

		AppPreferences instance = AppPreferences.getInstance();
		String names = instance.getStringValue("USER_ANNOUNCEMENT_TOP_NAMES");
		String titles = instance.getStringValue("USER_ANNOUNCEMENT_TOP_TITLES");
		String urls = instance.getStringValue("USER_ANNOUNCEMENT_TOP_URLS");

		names = TextUtils.isEmpty(names)?"":names;
		titles = TextUtils.isEmpty(titles)?"":titles;
		urls = TextUtils.isEmpty(urls)?"":urls;

		// An empty string splits into one empty element, and trailing empty entries are dropped,
		// so the three arrays can differ in length. For example, names "a;b" with titles "t1"
		// gives name "b" an empty title at index 1. The bounds checks below exist for this case.
		String[] noteNames = names.split(";");
		String[] noteTitles = titles.split(";");
		String[] noteUrls = urls.split(";");

		String noteName = "";
		String noteTitle = "";
		String noteUrl = "";

		int indexOfUnshow = indexOfUnseenName(noteNames);
		if (indexOfUnshow != -1 && indexOfUnshow < noteNames.length) {
			noteName = noteNames[indexOfUnshow];
		}
		if (indexOfUnshow != -1 && indexOfUnshow < noteTitles.length) {
			noteTitle = noteTitles[indexOfUnshow];
		}
		if (indexOfUnshow != -1 && indexOfUnshow < noteUrls.length) {
			noteUrl = noteUrls[indexOfUnshow];
		}
		if (!TextUtils.isEmpty(noteName)) {
			if (TextUtils.isEmpty(noteUrl)) {
				noteUrl = "";
			}
			Map<String, Object> map;
			// The show event is reported only when both a title and a URL are present.
			if (!TextUtils.isEmpty(noteTitle) && !TextUtils.isEmpty(noteUrl)) {
				map = new HashMap<String, Object>();
				map.put("title", noteTitle);
				EventTracker.reportEvent(hostActivity, map, "PHONE_TOP_ANNOUNCEMENT_SHOW");
			}

			TextView tv_noteName = (TextView) headerView.findViewById(R.id.tv_noteName);
			TextView tv_noteTitle = (TextView) headerView.findViewById(R.id.tv_noteTitle);
			if (noteLayout.getVisibility() != View.VISIBLE) {
				noteLayout.setVisibility(View.VISIBLE);
			}
			tv_noteName.setText(noteName);
			tv_noteTitle.setText(noteTitle.trim());
			ImageView iv_close = (ImageView) headerView.findViewById(R.id.iv_close);
			RelativeLayout rlRemind = (RelativeLayout) headerView.findViewById(R.id.rl_remind);
			// Once the announcement has been shown, the close icon replaces the remind area.
			boolean shown = instance.getBooleanOr("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", false);
			if (shown) {
				iv_close.setVisibility(View.VISIBLE);
				rlRemind.setVisibility(View.GONE);
			} else {
				iv_close.setVisibility(View.GONE);
				rlRemind.setVisibility(View.VISIBLE);
			}
		} else {
			noteLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Spaces and dashes are stripped before searching. Empty input shows the call log instead of
	 * lookup results.
	 */
	public void updateSearch() {
		String input;
		if (addressText != null) {
			input = addressText.getText().toString();
			input = StringMatcher.removeSpacesAndDashes(input);
		} else {
			input = "";
		}

		// 输入为空时加载通话记录，否则按输入查找
		if (TextUtils.isEmpty(input)) {
			loadCallLogs();

			
			return;
		}

		startLookup(input);

	}

	public void toggleDialer() {
		LinearLayout dialerLayout = (LinearLayout) getView().findViewById(R.id.Dialer);
		if (dialerLayout.getVisibility() == View.GONE) {
			dialerLayout.setVisibility(View.VISIBLE);
			AnimationSet set = new AnimationSet(true);
			// Slides in from one full height below over 80 ms.
			Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
					Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
			slideIn.setDuration(80L);
			set.addAnimation(slideIn);
			dialerLayout.startAnimation(set);
			HomeActivity.getInstance().getTabView().setDialerIcon(true);
		} else {
			AnimationSet set = new AnimationSet(true);
			Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
					Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
			slideOut.setDuration(80L);
			set.addAnimation(slideOut);
			dialerLayout.startAnimation(set);
			dialerLayout.setVisibility(View.GONE);
			HomeActivity.getInstance().getTabView().setDialerIcon(false);
		}
	}

	@Override
	public void onInputChanged(String content) {

		refreshCallLogVisibility();
		// Locking on a string literal shares the lock with any other code that locks the same
		// interned literal. The search runs only after the T9 contacts have loaded.
		synchronized ("t9ContactsLoaded") {
			if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
				InputMethodManager imm = (InputMethodManager) hostActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(addressText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				updateSearch();
			}
		}

		if (!TextUtils.isEmpty(content)) {
			// The text size steps down as the input grows. Up to 11 characters uses 28 (compact
			// 26), and 17 or more uses 20 (compact 18). Empty input leaves both the size and the
			// hint unchanged.
			if (content.length() <= 11) {
				addressText.setTextSize(compactLayout ? 26 : 28);
			} else if (content.length() == 12) {

				addressText.setTextSize(compactLayout ? 25 : 27);
			} else if (content.length() == 13) {

				addressText.setTextSize(compactLayout ? 24 : 26);
			} else if (content.length() == 14) {

				addressText.setTextSize(compactLayout ? 23 : 25);
			} else if (content.length() == 15) {

				addressText.setTextSize(compactLayout ? 21 : 23);
			} else if (content.length() == 16) {

				addressText.setTextSize(compactLayout ? 19 : 21);
			} else if (content.length() >= 17) {

				addressText.setTextSize(compactLayout ? 18 : 20);
			}

			// The address lookup starts only from 2 characters. Shorter input clears the hint.
			if (content.length() >= 2) {
				AddressLookupTask addressLookupTask = new AddressLookupTask(addressHint, addressText, content);
				addressLookupTask.execute();
			} else {
				addressHint.setText("");
			}

		}
	}

	/**
	 * Does nothing until the views, animations and handler exist, or once the top icon has been
	 * clicked.
	 */
	public void scheduleBannerPulse(long delayMillis) {
		if (searchLayout == null || scaleAnimation == null || uiHandler == null) {
			return;
		}
		if (AppPreferences.getInstance().getBooleanOr("KEY_CLICKED_PHONE_TOP_ICON", false)) {
			return;
		}
		searchLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Visibility is checked when the runnable runs rather than when it is posted,
				// because the banner may be hidden during the delay.
				if (searchLayout.getVisibility() != View.VISIBLE) {
					return;
				}
				// Even counts play the scale animation and odd counts the rotate animation, so the
				// two alternate.
				if (animationCounter % 2 == 0) {
					searchLayout.startAnimation(scaleAnimation);
				} else {
					searchLayout.startAnimation(rotateAnimation);
				}
				animationCounter++;
				// Removing message 6 before sending keeps at most one pulse message pending.
				uiHandler.removeMessages(6);
				uiHandler.sendEmptyMessageDelayed(6, 2500L);
			}

		}, delayMillis);
	}

	/**
	 * DOWN cancels the pending message 2 and UP schedules it again after 8000 ms, so the pager
	 * does not advance while it is touched. Returning false still lets the view handle the touch
	 * itself.
	 */
	public class IdleTimerTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.performClick();
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (uiHandler.hasMessages(2)) {
						uiHandler.removeMessages(2);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!uiHandler.hasMessages(2)) {
						uiHandler.removeMessages(2);
						uiHandler.sendEmptyMessageDelayed(2, 8000L);
					}
					break;

			}
			return false;
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Taking the position modulo the page count keeps the dot index within 0..size-1. This
			// requires the dots layout to hold at least as many children as there are pages.
			dotsLayout.getChildAt(currentPage).setPressed(false);
			dotsLayout.getChildAt(arg0 % pageViews.size()).setPressed(true);
			currentPage = arg0 % pageViews.size();
		}

	}

	private class AuthorityClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			Intent i = new Intent(hostActivity, AuthoritySettersActivity.class);
			i.putExtra("type", 0);
			// Request code 1 with type 0 opens the permission settings page.
			startActivityForResult(i, 1);
		}

	}

}
