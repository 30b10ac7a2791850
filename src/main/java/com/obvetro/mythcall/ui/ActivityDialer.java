package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Contacts;
import com.obvetro.mythcall.receiver.ReceiverForSipService;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.BlackWhiteListDialog;
import com.obvetro.mythcall.widget.DialKeyShadow;
import com.obvetro.mythcall.widget.DialMethodPopup;
import com.obvetro.mythcall.widget.HangupDialog;
import com.obvetro.mythcall.widget.Numpad;
import com.obvetro.mythcall.widget.WindowToast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialer tab fragment. It reacts to changes in the AddressText number input and handles clicks for
 * its own views.
 */
public class ActivityDialer extends BaseFragment implements
		AddressText.AddressTextListener, View.OnClickListener {

	// 打开权限设置页面
	private class AuthorityClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(hostActivity, AuthoritySettersActivity.class);
			// Opens the permission settings page with type 0 and request code 1.
			intent.putExtra("type", 0);
			startActivityForResult(intent, 1);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// currentPage always holds the wrapped index of the previously selected dot, so the
			// dot un-pressed here is always in range.
			dotsLayout.getChildAt(currentPage).setPressed(false);
			// The pager position can exceed the page count, so it is wrapped onto a dot index. For
			// example, with 3 pages, position 7 selects dot 1.
			dotsLayout.getChildAt(position % pageViews.size()).setPressed(true);
			currentPage = position % pageViews.size();
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	}

	// 按下时取消延时消息，抬起时重新开始计时
	public class IdleTimerTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.performClick();
			}
			int action = event.getAction();
			if (action != MotionEvent.ACTION_DOWN) {
				// On release, the hide timer is restarted only when no hide message is pending.
				// Together with the ACTION_DOWN branch, the note hides IDLE_TIMEOUT_MS after the
				// last release, and never while a finger is down.
				if (action == MotionEvent.ACTION_UP && !uiHandler.hasMessages(MSG_HIDE_NOTE)) {
					uiHandler.removeMessages(MSG_HIDE_NOTE);
					uiHandler.sendEmptyMessageDelayed(MSG_HIDE_NOTE, IDLE_TIMEOUT_MS);
				}
			} else if (uiHandler.hasMessages(MSG_HIDE_NOTE)) {
				uiHandler.removeMessages(MSG_HIDE_NOTE);
			}
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs after the timer bookkeeping.
			return false;
		}
	}

	/**
	 * Caches the row views of one call-log item so each row's child views are looked up only once.
	 */
	private static class CallLogViewHolder {
		private ImageView photoView;
		private TextView nameView;
		private TextView numberView;
		private TextView areaView;
		private TextView dateView;
		private TextView countView;
		private ImageView typeView;
		private HorizontalScrollView actionScroll;
		private TextView callAction;
		private TextView smsAction;
		private TextView contactAction;
		private TextView copyAction;
		private TextView blockAction;
		private TextView deleteAction;
	}

	private class ContactItemHolder {
		private TextView nameView;
		private TextView numberView;
		private TextView areaView;
		private ImageView photoView;
	}

	private static final int STATE_NONE = 0;
	public static final int STATE_DIALING = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_RINGING = 3;
	public static final int STATE_ACTIVE = 5;
	public static final int STATE_ENDED = 6;

	public static final int MODE_NORMAL = 0;
	public static final int DIAL_MODE = 1;
	public static final int MODE_SEARCH = 3;
	public static final int ITEM_LIMIT = 5;

	protected static final int MSG_HIDE_NOTE = 2;
	protected static final int MSG_REFRESH = 4;
	private static final int MSG_UPDATE_TIME = 6;
	public static final int MSG_CLOSE_DIALOG = 7;

	public static final String ACTION_RECEIVER_FROM_IN_CALL = "com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity";
	public static final String ACTION_SHOW_USER_NOTE = "com.obvetro.mythcall.ui.ActivityDialer.ShowUserNote";
	public static final String ACTION_UPDATE_TOUTIAO = "com.obvetro.mythcall.ui.ActivityDialer.UpdateTouTiao";
	public static final String ACTION_CALL_LOG_CHANGED = "com.obvetro.mythcall.ui.ActivityDialer.CALL_LOG_CHANGED";

	public static final String EXTRA_DURATION = "duration";
	public static final String EXTRA_HINT = "hint";

	public static final int TAB_DIAL = 0;
	public static final int TAB_CONTACTS = 1;
	public static final int TAB_RECENT = 2;

	private static Handler mainHandler;
	public static final String LOCK_CALLBACK_AD_KEY = "lock_callback_ad";
	private static boolean callbackAdLocked;
	public static final String KEY_IS_RECORD = "key_is_record";
	private static HangupDialog hangupDialog;
	private static ActivityDialer instance;
	private static ReceiverForSipService sipServiceReceiver;
	private static boolean sipReceiverRegistered;
	private static String lastDialNumber = "";
	private static boolean inCall;
	private static int callState;
	private static int callSeconds;
	private static long callStartTime;
	private static Timer callTimer;
	private static TimerTask callTimerTask;

	/**
	 * 8000 ms, which is 8 seconds between the last touch release and the MSG_HIDE_NOTE message.
	 */
	private static final int IDLE_TIMEOUT_MS = 8000;
	private static final String ON_INPUT_CHANGED_EVENT = "oninputnumberchanged";
	public static final String LOCK_ADDRESS_TEXT_KEY = "lock_addresstext";

	private Drawable callTypeDrawable;
	private ListView contactList;
	private HorizontalScrollView dialpadScroll;
	private SearchContactAdapter contactAdapter;
	private TelephonyManager telephonyManager;
	private PhoneStateReceiver callStateReceiver;
	private Vibrator vibrator;
	private DialerHandler uiHandler;
	private Numpad numpad;
	private TextView tipTextView;
	private RelativeLayout bottomBar;
	private ViewPager bannerPager;
	private Button callButton;
	private TextView bottomBarTip;
	private DialPagerAdapter pagerAdapter;
	private LinearLayout dotsLayout;
	private MyOnPageChangeListener pageChangeListener;
	private IdleTimerTouchListener touchListener;
	private AuthorityClickListener authorityClickListener;
	private LinearLayout emptyContactLayout;
	private TextView emptyTextView;
	private int themeColor;
	private TextView newContactText;
	private TextView durationText;
	private TextView addContactText;
	private RelativeLayout dialPanel;
	private TextView addressHint;
	private ScaleAnimation scaleAnimation;
	private TextView bottomText;
	private RotateAnimation rotateAnimation;
	private TextView hintTextView;
	private DialerActionReceiver actionReceiver;
	private AddressText addressText;
	private WindowToast dialerKeyboard;
	private TextView countText;
	private DialMethodPopup contactMenu;
	private CallLogAdapter callLogAdapter;
	private View headerView;
	private EditText numberInput;
	protected boolean dialerSelected;
	public Activity hostActivity;
	private ListView recentList;
	private View adjustView;
	private Bitmap avatarBitmap;
	private Bitmap avatarBitmap2;
	private TextView digitLabel;
	private Bitmap dialOutIcon;
	private DialKeyShadow dialKeyShadow;
	private Bitmap defaultBitmap;
	private RelativeLayout searchLayout;
	private Bitmap dialInIcon;
	private View contentView;
	private Dialog dialog;
	private BlackWhiteListDialog blockDialog;
	private Drawable answerDrawable;
	private CallDatabase blacklistDb;
	private Drawable muteDrawable;
	private SharedPreferences preferences;
	private Drawable normalDrawable;
	private Drawable pressedDrawable;
	private Drawable selectedBackground;
	private Drawable deleteIcon;
	private boolean compactLayout = false;
	private int animationCounter = 0;
	private List<Map<String, Object>> callLogItems = new ArrayList<Map<String, Object>>();
	private List<CallLogViewHolder> callLogHolders = new ArrayList<CallLogViewHolder>();
	private List<Contacts> contacts = new ArrayList<Contacts>();
	private List<ContactItemHolder> itemHolders = new ArrayList<ContactItemHolder>();
	private List<View> pageViews = new ArrayList<View>();
	private int currentPage = 0;
	private int lastIndex = 0;
	private boolean hasLoaded = false;
	private ArrayList<String> announcementNames = new ArrayList<>();
	String searchKey = "";

	private void setupNoteBanner() {
		View noteView = (LinearLayout) headerView.findViewById(com.obvetro.mythcall.R.id.ll_note);
		ApiUtil.setViewBackground(noteView, UiStyleUtils.createPressedRoundSelector(Color.WHITE, 301989887, 0));
		noteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences appPreferences = AppPreferences.getInstance();
				String content = appPreferences.getStringValue("USER_ANNOUNCEMENT_TOP_URLS");
				String title = appPreferences.getStringValue("USER_ANNOUNCEMENT_TOP_TITLES");
				// Null or empty preferences become "", so split always has a string. Splitting ""
				// gives one empty element, so index 0 yields an empty URL and nothing is launched.
				content = TextUtils.isEmpty(content) ? "" : content;
				title = TextUtils.isEmpty(title) ? "" : title;
				String[] split = content.split(";");
				String contentUrl = ""; // 公告点击的跳转链接
				String[] split_title = title.split(";");
				// An index of -1 means no announcement position was stored. URLs and titles are
				// checked against their own arrays because the two ";"-separated lists may differ
				// in length. With 3 URLs and 2 titles, index 2 opens a link but gets an empty
				// title.
				int index = appPreferences.getInt("KEY_USER_ANNOUNCEMENT_TOP_POS", -1);
				if (index != -1 && index < split.length) {
					contentUrl = split[index];
				}
				String f_title = "";// 点的那一条的标题
				if (index != -1 && index < split_title.length) {
					f_title = split_title[index];
				}
				// Nothing opens without a URL. The click is only reported when a title is also
				// present.
				if (!TextUtils.isEmpty(contentUrl)) {
					if (!TextUtils.isEmpty(f_title)) {
						Map<String, Object> event = new HashMap<String, Object>();
						event.put("title", f_title);
						EventTracker.reportEvent(hostActivity, event, "PHONE_TOP_ANNOUNCEMENT_CLICK");
					}
					contentUrl = UiStyleUtils.ensureAbsoluteUrl(contentUrl);
					Intent intent = new Intent(hostActivity, ThirdPartyActivity.class);
					intent.putExtra("title", f_title);
					intent.putExtra("url", contentUrl);
					intent.putExtra("hideBottomAndroid", "0");
					intent.putExtra("hideTopAndroid", "0");
					intent.putExtra("icon_url", "");
					intent.putExtra("show_adds", true);
					intent.putExtra("change_font_size", StringMatcher.isTrimmedOrEmpty(f_title));
					hostActivity.startActivity(intent);
				}
				// Only the first click on any announcement runs this block. It records that one
				// was seen, shows the close button and hides the red reminder.
				boolean isClick = appPreferences.getBooleanOr("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", false);
				if (!isClick) {
					appPreferences.setBooleanObject("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", Boolean.TRUE);
					ImageView iv_close = (ImageView) headerView.findViewById(com.obvetro.mythcall.R.id.iv_close);
					RelativeLayout rl_remind = (RelativeLayout) headerView.findViewById(com.obvetro.mythcall.R.id.rl_remind);
					iv_close.setVisibility(View.VISIBLE);
					rl_remind.setVisibility(View.GONE);
				}
				// Untitled announcements are not added to the clicked-title history.
				if (TextUtils.isEmpty(f_title))
					return;

				// Final copy so the background thread can capture the title.
				final String clickedTitle = f_title;

				// 保存点击过的公告标题，最新的在最前面
				new Thread() {
					@Override
					public void run() {
						super.run();
						String path = hostActivity.getFilesDir() + "/" + "USER_ANNOUNCEMENT_TOP_NAME";
						List<String> oldValue = (List<String>) FileStore.readObjectAtPath(hostActivity, path);
						if (oldValue != null) {
							// Removing an existing copy first means a re-clicked title moves to
							// the front instead of appearing twice.
							if (oldValue.contains(clickedTitle)) {
								oldValue.remove(clickedTitle);
							}
							// Caps the saved history at 200 titles. A list already holding 200
							// drops its oldest (last) entry here, then the add below brings it
							// back to 200. Only one entry is dropped per click, so a longer stored
							// list shrinks by one each time.
							if (oldValue.size() > 199) {
								oldValue.remove(oldValue.size() - 1);
							}
						}
						if (oldValue == null) {
							oldValue = new ArrayList<String>();
						}
						// Newest title goes to index 0, so the list stays ordered from most to
						// least recent.
						oldValue.add(0, clickedTitle);
						FileStore.writeObjectToPrivateFile(hostActivity, oldValue, "USER_ANNOUNCEMENT_TOP_NAME");
					}
				}.start();
			}
		});

		ImageView iv_close = (ImageView) headerView.findViewById(com.obvetro.mythcall.R.id.iv_close);
		TextView tvReminder = (TextView) headerView.findViewById(com.obvetro.mythcall.R.id.tv_remind);
		ApiUtil.setViewBackground(tvReminder, UiStyleUtils.createOvalDrawable(Color.RED));
		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences appPreferences = AppPreferences.getInstance();
				String content = appPreferences.getStringValue("USER_ANNOUNCEMENT_TOP_NAMES");
				content = TextUtils.isEmpty(content) ? "" : content;
				String[] names = content.split(";");
				// Appends the name at the index returned by indexOfUnseenName to "h_showed_names",
				// then hides the banner.
				int index = indexOfUnseenName(names);
				String content1 = (String) SharedPrefsHelper.get(MyApplication.getAppContext(), "h_showed_names", "");
				content1 += names[index];
				SharedPrefsHelper.put(MyApplication.getAppContext(), "h_showed_names", content1);
				LinearLayout ll_note = (LinearLayout) headerView.findViewById(com.obvetro.mythcall.R.id.ll_note);
				ll_note.setVisibility(View.GONE);
			}
		});
		TextView tv_noteName = (TextView) headerView.findViewById(com.obvetro.mythcall.R.id.tv_noteName);
		tv_noteName.getPaint().setFakeBoldText(true);
		TextView tv_noteTitle = (TextView) headerView.findViewById(com.obvetro.mythcall.R.id.tv_noteTitle);
		// Compact layouts use smaller text: 14/10 instead of 15/12 for the announcement name and
		// title.
		tv_noteName.setTextSize(compactLayout ? 14 : 15);
		tv_noteTitle.setTextSize(compactLayout ? 10 : 12);
	}
}
