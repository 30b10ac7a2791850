/*
 * Runs the dialer tab of the home screen as a fragment: a number pad whose input drives T9 contact
 * search, a grouped recent-call list with an action strip per row, a banner pager shown when the
 * log is empty, and an announcement header. Every edit reaches onInputChanged, which calls
 * updateSearch. An empty input reloads the call log on a worker thread and hands the list to
 * DialerHandler as message 3. Other input runs DialerThread, which copies matches into contacts
 * under the "SearchContacts" lock. The static dial helpers choose a system call, a callback
 * through the waiting screen, or a SIP network call, and they share static flags such as
 * sHangupDialog, isHangupShown and the SIP call state with handleCallEnd and showCallbackReminder.
 * onAttach must run first because it stores hostActivity and sInstance, and onCreate builds the
 * whole view that onCreateView later returns.
 */
package com.obvetro.mythcall.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.csipsimple.api.SipProfile;
import com.csipsimple.service.SipService;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Contacts;
import com.obvetro.mythcall.models.IFSinContact;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.receiver.ReceiverForSipService;
import com.obvetro.mythcall.service.BlockService;
import com.obvetro.mythcall.service.FloatingBoxService;
import com.obvetro.mythcall.service.InitService;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.CrashHandler;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.DobberUtil;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.FeatureFlags;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.PhoneCallTask;
import com.obvetro.mythcall.utils.PrefKeys;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.SipAccountConfig;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.ThreadManager;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.utils.contacts.ViewUtil;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.BlackWhiteListDialog;
import com.obvetro.mythcall.widget.BlackWhiteListDialog.OnBlockTypeChangedListener;
import com.obvetro.mythcall.widget.CallNationalDialog;
import com.obvetro.mythcall.widget.DialKeyShadow;
import com.obvetro.mythcall.widget.DialMethodPopup;
import com.obvetro.mythcall.widget.HangupDialog;
import com.obvetro.mythcall.widget.MiddleMenuDialog;
import com.obvetro.mythcall.widget.MiddleMenuDialog.MenuItemListener;
import com.obvetro.mythcall.widget.Numpad;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;
import com.obvetro.mythcall.widget.WindowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AddressText change listener, so every edit of the dialed number reaches
 * onInputChanged. It is also the click handler for the action row and the title-bar buttons wired
 * in setupViews.
 */
public class ActivityDialer extends BaseFragment implements
		AddressText.InputNumberChangedListener, View.OnClickListener {

	// 打开权限设置页面
	private class AuthorityClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Request code 1 comes back through onActivityResult, which then broadcasts
			// CONTACT_INFO_CHANGED whatever the result code was.
			Intent intent = new Intent(hostActivity, AuthoritySettersActivity.class);
			intent.putExtra("type", 0);
			startActivityForResult(intent, 1);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// The old dot is cleared before currentPage is overwritten; reversing the two steps
			// would leave the previous dot pressed. The modulo maps the virtual index from
			// DialPagerAdapter onto the real pages, so with four pages position 9 lights dot 1.
			dotsLayout.getChildAt(currentPage).setPressed(false);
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
			// MSG_HIDE_NOTE is 2, the code DialerHandler handles by moving the banner pager one
			// page on and re-arming itself. Pressing down therefore stops the auto-advance, and
			// lifting the finger restarts it after IDLE_TIMEOUT_MS (8000 ms).
			if (action != MotionEvent.ACTION_DOWN) {
				if (action == MotionEvent.ACTION_UP && !uiHandler.hasMessages(MSG_HIDE_NOTE)) {
					uiHandler.removeMessages(MSG_HIDE_NOTE);
					uiHandler.sendEmptyMessageDelayed(MSG_HIDE_NOTE, IDLE_TIMEOUT_MS);
				}
			} else if (uiHandler.hasMessages(MSG_HIDE_NOTE)) {
				uiHandler.removeMessages(MSG_HIDE_NOTE);
			}
			// Returning false leaves the event to the pager or button, so swiping and clicking
			// still work.
			return false;
		}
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

	/**
	 * These are what codes that DialerHandler switches on: 2 advances the banner, 4 applies the
	 * freshly tinted icons, 6 repeats the banner pulse and 7 starts the contact auto-backup on a
	 * worker thread.
	 */
	protected static final int MSG_HIDE_NOTE = 2;
	protected static final int MSG_REFRESH = 4;
	private static final int MSG_UPDATE_TIME = 6;
	public static final int MSG_CLOSE_DIALOG = 7;

	/**
	 * setupViews registers actionReceiver for these actions. DialerActionReceiver compares against
	 * the same text built by concatenation, so renaming only one side stops delivery.
	 */
	public static final String ACTION_RECEIVER_FROM_IN_CALL = "com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity";
	public static final String ACTION_SHOW_USER_NOTE = "com.obvetro.mythcall.ui.ActivityDialer.ShowUserNote";
	public static final String ACTION_UPDATE_TOUTIAO = "com.obvetro.mythcall.ui.ActivityDialer.UpdateTouTiao";
	public static final String ACTION_CALL_LOG_CHANGED = "com.obvetro.mythcall.ui.ActivityDialer.CALL_LOG_CHANGED";

	/**
	 * DialerActionReceiver reads the in-call result with the literals "duration" and "hint", which
	 * equal these constants.
	 */
	public static final String EXTRA_DURATION = "duration";
	public static final String EXTRA_HINT = "hint";

	public static final int TAB_DIAL = 0;
	public static final int TAB_CONTACTS = 1;
	public static final int TAB_RECENT = 2;

    /**
     * Replaced by every showShareDialog call; the share listeners post to whichever handler is
     * current when they fire.
     */
    private static Handler sHandler;
	public static final String LOCK_CALLBACK_AD_KEY = "lock_callback_ad";
	private static boolean callbackAdLocked;
	public static final String KEY_IS_RECORD = "key_is_record";
	/**
	 * Pending end-of-call dialog registered through setHangupDialog. showCallbackReminder and
	 * handleCallEnd each dismiss or show it and then set it to null.
	 */
	private static HangupDialog sHangupDialog;
	/**
	 * Set in onAttach and read by the static helpers to reach the live fragment; nothing in this
	 * class resets it.
	 */
	private static ActivityDialer sInstance;
	/**
	 * Only one SIP status receiver is kept: placeSipCall unregisters the previous one before
	 * registering a new one on the application context.
	 */
	private static ReceiverForSipService sipReceiver;
	private static boolean sipReceiverRegistered;
	/**
	 * Number of the SIP call in progress. It is static so the polling task and the receiver
	 * callbacks in placeSipCall can later dial it through placeSipCall2.
	 */
	private static String currentNumber = "";
	private static boolean inCall;
	private static int callState;
	private static int callSeconds;
	/**
	 * Start of the current SIP attempt; the polling task forces the call once more than 5000 ms
	 * have passed since this time.
	 */
	private static long callStartTime;
	/**
	 * Despite its name, this timer polls every 500 ms during a SIP call attempt; placeSipCall
	 * cancels any older timer and task before it creates new ones.
	 */
	private static Timer autoScrollTimer;
	private static TimerTask autoScrollTask;

	private static final int IDLE_TIMEOUT_MS = 8000;
	/**
	 * The literal "oninputnumberchanged" is also used directly as a lock in DialerHandler case 3
	 * and in DialerThread. Equal string literals are one interned object, so those blocks share a
	 * single monitor.
	 */
	private static final String ON_INPUT_CHANGED_EVENT = "oninputnumberchanged";
	/**
	 * AddressLookupTask locks on this string before it rewrites the pad input with the formatted
	 * number.
	 */
	public static final String LOCK_ADDRESS_TEXT_KEY = "lock_addresstext";

	private Drawable callTypeDrawable;
	private ListView contactList;
	private HorizontalScrollView dialpadScroll;
	private SearchContactAdapter contactAdapter;
	private TelephonyManager telephonyManager;
	private PhoneStateReceiver callStateReceiver;
	private Vibrator vibrator;
	/**
	 * Created in setupViews before the icon thread starts, because that thread posts message 4 to
	 * it; loadCallLogs creates one from sInstance if it is still null.
	 */
	private DialerHandler uiHandler;
	private Numpad numpad;
	private TextView tipText;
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
	private TextView hintText;
	private DialerActionReceiver actionReceiver;
	private AddressText addressText;
	/**
	 * Progress toast shown by DialerHandler case 3 when InitService is still running as the
	 * call-log adapter is first created. The first call-log row lookup in AddressLookupTask
	 * dismisses it.
	 */
	private WindowToast dialerKeyboard;
	private TextView countText;
	/**
	 * Created on the first dial that needs a method choice and reused afterwards. Each show call
	 * passes the current number, so one instance serves the pad, the call log and the search
	 * results.
	 */
	private DialMethodPopup contactMenu;
	private CallLogAdapter callLogAdapter;
	private View headerView;
	private EditText numberInput;
	protected boolean dialerSelected;
	public Activity hostActivity;
	private ListView recentList;
	private View adjustView;
	/**
	 * Missed-call icon tinted with themeColor; avatarBitmap2 holds the tinted notification icon
	 * for the header. Both are built on a worker thread in setupViews and rebuilt by applyTheme.
	 */
	private Bitmap avatarBitmap;
	private Bitmap avatarBitmap2;
	private TextView digitLabel;
	/**
	 * Outgoing icon tinted a fixed grey once in setupViews, like dialInIcon; applyTheme does not
	 * rebuild either.
	 */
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
	/**
	 * Taken from UiStyleUtils.isHighDensity; every setTextSize and icon size in this class picks
	 * the smaller of its two values when this is true.
	 */
	private boolean compactLayout = false;
	/**
	 * Counts banner pulses: even values play scaleAnimation and odd values play rotateAnimation,
	 * so the two alternate.
	 */
	private int animationCounter = 0;
	/**
	 * Grouped call-log rows, each a map with item_name, item_number, item_type, item_count,
	 * item_date_max and item_ids. DialerHandler case 3 replaces the whole list. CallLogAdapter
	 * reads this field directly, so the new list shows after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> callLogItems = new ArrayList<Map<String, Object>>();
	/**
	 * Every row holder CallLogAdapter creates, kept so onDestroy can detach their bitmaps and
	 * drawables.
	 */
	private List<CallLogViewHolder> items = new ArrayList<CallLogViewHolder>();
	/**
	 * T9 search results, written by DialerThread and read by SearchContactAdapter, both under the
	 * "SearchContacts" lock.
	 */
	private List<Contacts> contacts = new ArrayList<Contacts>();
	private List<ContactItemHolder> itemHolders = new ArrayList<ContactItemHolder>();
	/**
	 * The four banner pages built by initRemindPages; DialPagerAdapter and the dot listener index
	 * them modulo their count.
	 */
	private List<View> pageViews = new ArrayList<View>();
	private int currentPage = 0;
	/**
	 * Steps from 0 to 1 to 2 inside the first onSuccess, so the initial search and the daily
	 * permission request run once per fragment instance.
	 */
	private int lastIndex = 0;
	/**
	 * Set at the end of onCreate; onSuccess and onHideDialer do nothing before the views exist.
	 */
	private boolean hasLoaded = false;
	/**
	 * Duplicate contact names the user chose to ignore during auto-backup; passed to
	 * InitService.queryContacts on each backup run.
	 */
	private ArrayList<String> announcementNames = new ArrayList<>();
	/**
	 * Number of the row whose block dialog was opened last; the block-type listener reads this
	 * field when the choice changes.
	 */
	String searchKey = "";
	/**
	 * Static flag meaning the end-of-call dialog has been dealt with. While it is true,
	 * showCallbackReminder leaves sHangupDialog alone and handleCallEnd does not show it. It is
	 * written through setSdialerVisible.
	 */
	private static boolean isHangupShown = false;
	/**
	 * Limits one SIP attempt to a single placeSipCall2 call, whichever of the timer, onRegistered
	 * or onBoundSuccess gets there first.
	 */
	private static int forceCallCount = 0;
	/**
	 * Set when the SIP service is bound, or by the timer when it forces the call; together with
	 * isRegistered it gates placeSipCall2.
	 */
	private static boolean dialerFlag;
    private static boolean isRegistered;
    /**
     * Lets onServiceStartSuccess switch the SIP account and bind the service only on the first
     * start notice of each call attempt.
     */
    private static int sRetryCount;
    /**
     * Same value as MSG_HIDE_NOTE, so the empty-log timer armed in updateCallLogView and the touch
     * timer in IdleTimerTouchListener share one message code on uiHandler.
     */
    private static final int NOTIFY_UPATE_PPD_PAGE = 2;
    private static String savedText = "";
	private TextView titleView;
	private TextView letterLabel;
	private TextView labelText;
	private TextView statusText;
	private Drawable defaultAvatarDrawable;
	private Bitmap pressedBitmap;
    private Drawable iconDrawable;
    private Drawable pressedIconDrawable;
    private Drawable backgroundDrawable;
	private RelativeLayout contentLayout;

	/**
	 * Wires the announcement header. A tap opens the URL stored at KEY_USER_ANNOUNCEMENT_TOP_POS,
	 * marks the first tap as seen, and records the tapped title in a most-recent-first list on
	 * disk. The close icon adds the shown name to h_showed_names so showAnnouncement skips it next
	 * time.
	 */
	private void setupNoteBanner() {
		View noteView = (LinearLayout) headerView.findViewById(com.obvetro.mythcall.R.id.ll_note);
		ApiUtil.setViewBackground(noteView, UiStyleUtils.createPressedRoundSelector(Color.WHITE, 301989887, 0));
		noteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences appPreferences = AppPreferences.getInstance();
				String content = appPreferences.getStringValue("USER_ANNOUNCEMENT_TOP_URLS");
				String title = appPreferences.getStringValue("USER_ANNOUNCEMENT_TOP_TITLES");
				content = TextUtils.isEmpty(content) ? "" : content;
				title = TextUtils.isEmpty(title) ? "" : title;
				// URLs and titles are parallel lists joined with ';' and picked by the same stored
				// index. An empty preference becomes "", whose split yields one empty element, so
				// contentUrl stays empty and nothing opens.
				String[] split = content.split(";");
				String contentUrl = ""; // 公告点击的跳转链接
				String[] split_title = title.split(";");
				// -1 is the default when no position was saved, and it leaves both contentUrl and
				// f_title empty.
				int index = appPreferences.getInt("KEY_USER_ANNOUNCEMENT_TOP_POS", -1);
				if (index != -1 && index < split.length) {
					contentUrl = split[index];
				}
				String f_title = "";// 点的那一条的标题
				if (index != -1 && index < split_title.length) {
					f_title = split_title[index];
				}
				if (!TextUtils.isEmpty(contentUrl)) {
					if (!TextUtils.isEmpty(f_title)) {
						Map<String, Object> event = new HashMap<String, Object>();
						event.put("title", f_title);
						EventTracker.reportEvent(hostActivity, event, "PHONE_TOP_ANNOUNCEMENT_CLICK");
					}
					// ensureAbsoluteUrl is applied before the URL goes into the extras that
					// ThirdPartyActivity receives.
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
				// On the first tap the red reminder is swapped for the close icon;
				// showAnnouncement reads the same flag to restore this state later.
				boolean isClick = appPreferences.getBooleanOr("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", false);
				if (!isClick) {
					appPreferences.setBooleanObject("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", Boolean.TRUE);
					ImageView iv_close = (ImageView) headerView.findViewById(com.obvetro.mythcall.R.id.iv_close);
					RelativeLayout rl_remind = (RelativeLayout) headerView.findViewById(com.obvetro.mythcall.R.id.rl_remind);
					iv_close.setVisibility(View.VISIBLE);
					rl_remind.setVisibility(View.GONE);
				}
				// Untitled announcements are not recorded in the clicked-title file.
				if (TextUtils.isEmpty(f_title))
					return;

				final String clickedTitle = f_title;

				// 保存点击过的公告标题，最新的在最前面
				new Thread() {
					@Override
					public void run() {
						super.run();
						String path = hostActivity.getFilesDir() + "/" + "USER_ANNOUNCEMENT_TOP_NAME";
						List<String> oldValue = (List<String>) FileStore.readObjectAtPath(hostActivity, path);
						if (oldValue != null) {
							// An existing copy is removed before the insert at index 0, so a title
							// tapped again moves to the front instead of being stored twice.
							if (oldValue.contains(clickedTitle)) {
								oldValue.remove(clickedTitle);
							}
							// Drops the oldest entry once the list reaches 200: a list of 200
							// shrinks to 199 here and returns to 200 after the new title is added.
							if (oldValue.size() > 199) {
								oldValue.remove(oldValue.size() - 1);
							}
						}
						if (oldValue == null) {
							oldValue = new ArrayList<String>();
						}
						oldValue.add(0, clickedTitle);
						// checkUserAnnouncement reads this list back and skips the titles in it
						// when it chooses the next announcement.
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
				// Hides the first announcement whose name is not yet recorded. Names are appended
				// with no separator and indexOfUnseenName tests by substring, so the stored string
				// only grows.
				int index = indexOfUnseenName(names);
				String shownNames = (String) SharedPrefsHelper.get(MyApplication.getAppContext(), "h_showed_names", "");
				shownNames += names[index];
				SharedPrefsHelper.put(MyApplication.getAppContext(), "h_showed_names", shownNames);
				LinearLayout ll_note = (LinearLayout) headerView.findViewById(com.obvetro.mythcall.R.id.ll_note);
				ll_note.setVisibility(View.GONE);
			}
		});
		TextView tv_noteName = (TextView) headerView.findViewById(com.obvetro.mythcall.R.id.tv_noteName);
		tv_noteName.getPaint().setFakeBoldText(true);
		TextView tv_noteTitle = (TextView) headerView.findViewById(com.obvetro.mythcall.R.id.tv_noteTitle);
		// Same compact and normal sizes as the call-log rows: 14/15 for the name and 10/12 for the
		// title.
		tv_noteName.setTextSize(compactLayout ? 14 : 15);
		tv_noteTitle.setTextSize(compactLayout ? 10 : 12);
	}

    /**
     * Holds the fragment through a WeakReference so queued and delayed messages do not keep it
     * alive. Each message first checks that the fragment is still usable before it touches views.
     */
    private static class DialerHandler extends Handler {
        WeakReference<ActivityDialer> dialerRef;

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ActivityDialer dialer = dialerRef.get();
            if (ApiUtil.isFragmentUnusable(dialer)) {
                return;
            }
            // Codes 0 and 1 come from PhoneStateReceiver when the phone goes idle. Codes 2 and 6
            // drive the banner loops, 3 carries the call-log list and 4 follows icon preparation.
            // Code 5 follows the UpdateTouTiao broadcast, and 7 follows the contacts screen opened
            // from the backup dialog.
            switch (msg.what) {
                case 1:
                    // Asks the floating call box service to close, then shows the area-code prompt
                    // or closes the pending hangup dialog.
                    Intent t9Intent1 = new Intent("com.obvetro.mythcall.services.FloatingBoxService.ACTION_CLOSE_SERVICE");
                    dialer.hostActivity.sendBroadcast(t9Intent1);
                    showCallbackReminder(dialer.hostActivity, dialer.themeColor);
                    break;
                case 2:
                    int position = dialer.bannerPager.getCurrentItem();
                    // Moves to the next page and re-queues itself after 8000 ms, which makes the
                    // empty-log banner scroll on its own; DialPagerAdapter wraps the index.
                    dialer.bannerPager.setCurrentItem(position + 1);
                    dialer.uiHandler.sendEmptyMessageDelayed(2, 8000);
                    break;
                case 3:
                    // msg.obj is the grouped list from loadCallLogs; it replaces callLogItems
                    // before the adapter is created or notified.
                    dialer.callLogItems = (List<Map<String, Object>>) msg.obj;
                    synchronized ("oninputnumberchanged") {
                        if (dialer.callLogAdapter == null) {
                            // The loading toast appears only on the first list load, and only
                            // while InitService is still running and no toast exists yet.
                            if (PermissionUtils.isServiceRunning(dialer.hostActivity, InitService.class.getName())
                                    && dialer.dialerKeyboard == null) {
                                String msgStr = dialer.getString(R.string.loading_local);
                                dialer.dialerKeyboard = new WindowToast(dialer.hostActivity, msgStr);
                                dialer.dialerKeyboard.showWithProgress();
                            }
                            dialer.callLogAdapter = dialer.new CallLogAdapter(dialer.hostActivity);
                            dialer.recentList.setAdapter(dialer.callLogAdapter);
                        } else {
                            dialer.callLogAdapter.notifyDataSetChanged();
                        }
                        dialer.updateCallLogView();
                        // After 500 ms the list is scrolled so the header row starts 52 dp above
                        // the top, which partly hides the search box, and the banner pulse starts.
                        dialer.recentList.postDelayed(new Runnable() {
                            public void run() {
                                int padding = UiStyleUtils.dpToPixel(dialer.hostActivity, 52.0F);
                                dialer.recentList.setSelectionFromTop(0, -padding);
                                dialer.scheduleBannerPulse(0L);
                            }
                        }, 500);
                    }
                    break;
                case 4:
                    ((ImageView) dialer.headerView.findViewById(R.id.iv_note)).setImageBitmap(dialer.avatarBitmap2);
                    if (dialer.callLogAdapter != null) {
                        dialer.callLogAdapter.notifyDataSetChanged();
                    }
                    break;
                case 5:
                    String code = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
                    // The dobber is reloaded only when the stored country code is "86", the same
                    // condition under which setupViews builds the search banner.
                    if (code.equals("86")) {
                        DobberUtil.loadDobber(dialer.hostActivity, "", dialer.searchLayout);
                    }
                    break;
                case 6:
                    // Plays one pulse and re-queues itself every 2500 ms. scheduleBannerPulse also
                    // queues code 6, and removeMessages keeps only one of them pending.
                    dialer.scheduleBannerPulse(0L);
                    dialer.uiHandler.removeMessages(6);
                    dialer.uiHandler.sendEmptyMessageDelayed(6, 2500);
                    break;
                case 7:
                    new Thread() {
                        @Override
                        public void run() {
                            // Runs off the UI thread because the backup reads contacts and uploads
                            // them.
                            dialer.autoBackupContacts("");
                        }
                    }.start();
                    break;
                case 0:
                    new Thread() {
                        @Override
                        public void run() {
                            // After the call ends the balance is marked for reload and fetched,
                            // and the call log is reloaded so the new call appears.
                            AppPreferences.getInstance().setBooleanObject("should_reload_balance", Boolean.TRUE);
                            ActivityLauncher.reloadBalance(dialer.hostActivity);
                            dialer.loadCallLogs();
                        }
                    }.start();
                    break;
            }
        }

        private DialerHandler(ActivityDialer fragment) {
            dialerRef = new WeakReference<ActivityDialer>(fragment);
        }
    }

    public static void setHangupDialog(HangupDialog dialog) {
        sHangupDialog = dialog;
    }

    /**
     * Runs on the UI thread under the "lock_callback_ad" monitor, the same literal that
     * handleCallEnd locks, so the two never decide about sHangupDialog at the same time. It shows
     * the area-code prompt when a call set KEY_REMIND_TO_SET_AREACODE to 2, otherwise it dismisses
     * a still-open hangup dialog, and then it refreshes the dialer.
     */
    public static void showCallbackReminder(final Activity activity, final int color) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized ("lock_callback_ad") {
                    AppPreferences prefs = AppPreferences.getInstance();
                    // The dial helpers store 2 when the dialed number starts with a single 0; it
                    // is reset to 0 here so the prompt appears once.
                    if (prefs.getInt("KEY_REMIND_TO_SET_AREACODE") == 2) {
                        prefs.setInt("KEY_REMIND_TO_SET_AREACODE", 0);
                        String cancelText = activity.getString(R.string.cancel);
                        String setCodeText = activity.getString(R.string.set_areacode);
                        String meText = activity.getString(R.string.tab_me);
                        String settingText = activity.getString(R.string.setting_set);
                        String callSetupText = activity.getString(R.string.call_setup);
                        String strictNumText = activity.getString(R.string.strict_num_set);
                        String content = activity.getString(R.string.set_areacode_hint, meText, settingText,
                                callSetupText, strictNumText);
                        String title = activity.getString(R.string.hint);
                        WarningDialog dialog = new WarningDialog(activity, title, content, setCodeText, cancelText,
                                true, true, true, 260, color, true, true);
                        dialog.showDialog();
                        dialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {
                            @Override
                            public void onClickOkBtn() {
                                Intent intent = new Intent(activity, ActivitySetCode.class);
                                activity.startActivity(intent);
                            }
                        });
                        // Marks the end-of-call dialog as handled, so the dismissal below and the
                        // dialog in handleCallEnd are both skipped.
                        isHangupShown = true;
                    }
                    if (!isHangupShown) {
                        try {
                            if (sHangupDialog != null && !sHangupDialog.isClosed()) {
                                // Closes the pending hangup dialog with result 0 and empty text,
                                // and marks it handled before the reference is dropped.
                                setHangupHandled(true);
                                sHangupDialog.setResult(0, "");
                                sHangupDialog.dismissDialog();
                                sHangupDialog = null;
                            }
                        } catch (Exception e) {
                            CrashHandler.saveCrashLog(CrashHandler.buildCrashReport(activity, e), activity);
                        }
                    }
                }
                // Goes through the static instance because this method can be called from another
                // screen.
                if (ActivityDialer.getInstance() != null) {
                    ActivityDialer.getInstance().refreshDialer();
                }
            }
        });
    }

    /**
     * Recomputes visibility on the UI thread from three inputs: the digits typed, the title text
     * and the current home tab. With no input on the dialer tab the title and search banner show;
     * with input, the number and its location hint replace them; on the phonebook tab only a
     * non-empty title stays.
     */
    private void updateViewVisibility() {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String input = StringMatcher.removeSpacesAndDashes(addressText.getText().toString());
                String title = titleView.getText().toString();
                int currentTab = ((HomeActivity) getActivity()).getCurrentTab();
                // The hint shows only when both the title and the input are empty.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(input)) {
                    hintText.setVisibility(View.VISIBLE);
                } else {
                    hintText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(input) && currentTab == HomeTabType.DIALER.index) {
                    addressText.setVisibility(View.VISIBLE);
                    addressHint.setVisibility(View.VISIBLE);
                } else {
                    addressText.setVisibility(View.GONE);
                    addressHint.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(title) && (currentTab == HomeTabType.DIALER.index && TextUtils.isEmpty(input)
                        || currentTab == HomeTabType.PHONEBOOK.index)) {
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                if (currentTab == HomeTabType.DIALER.index && TextUtils.isEmpty(input)) {
                    // The banner needs the stored country code "86" and a channel other than the
                    // one excluded below; on that channel with code "86" its visibility is left as
                    // it was.
                    if (AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")) {
                        // not shown on Xiaomi builds
                        if (!MyApplication.getInstance().getChannel().equals("\u5c0f\u7c73")) {
                            searchLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        searchLayout.setVisibility(View.GONE);
                    }
                } else {
                    hideSearchLayout();
                }
            }
        });
    }

    public static ActivityDialer getInstance() {
        return sInstance;
    }

    /**
     * Positions here index callLogItems; the list listeners have already subtracted one for the
     * header row.
     */
    private String getItemName(int index) {
        return (String) callLogItems.get(index).get("item_name");
    }

    private String getItemNumber(int index) {
        return (String) callLogItems.get(index).get("item_number");
    }

	/**
	 * Runs updateSearch on a worker thread for the first onSuccess; any exception is printed and
	 * dropped.
	 */
	public class InitThread extends Thread {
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

    /**
     * Views of one call-log row, including the hidden action strip whose six buttons
     * CallLogAdapter wires on every bind.
     */
    private static class CallLogViewHolder {
        private TextView nameText;
        private TextView numberText;
        private TextView dateText;
        private TextView localView;
        private TextView durationView;  //show 07/05
        private TextView actionText;    // used edit
        private TextView callText;
        private TextView messageView;
        private TextView detailText;
        private TextView deleteView;
        private TextView badgeText;

        private ImageView avatarView;
        private ImageView avatar;

        private HorizontalScrollView friendPanel;
    }

    /**
     * The layout is inflated in onCreate, before this runs, so the same view is returned each time
     * the fragment asks for it.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public AddressText getAddressText() {
        return addressText;
    }

    public DialMethodPopup getContactMenu() {
        return contactMenu;
    }

    /**
     * Reads callLogItems directly, so it follows whatever list DialerHandler case 3 stored; the
     * context argument is not kept.
     */
    private class CallLogAdapter extends BaseAdapter {
        public CallLogAdapter(Context context) {
        }

        public int getCount() {
            return callLogItems.size();
        }

        public Object getItem(int position) {
            return callLogItems.get(position);
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Binds one grouped call-log row: the type icon, the name with its repeat count, a today,
         * yesterday or month-day date, an HH:mm time, the action strip listeners, and an
         * asynchronous location lookup that fills the number or name line.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            CallLogViewHolder holder;
            if (convertView == null) {
                view = View.inflate(hostActivity, R.layout.listview_dialer_call_log, null);
                holder = new CallLogViewHolder();
                holder.avatarView = (ImageView) view.findViewById(R.id.call_log_type_icon);
                holder.nameText = (TextView) view.findViewById(R.id.call_log_name);
                holder.numberText = (TextView) view.findViewById(R.id.call_log_number);
                holder.localView = (TextView) view.findViewById(R.id.tv_local);
                holder.durationView = (TextView) view.findViewById(R.id.call_log_duration);
                holder.dateText = (TextView) view.findViewById(R.id.call_log_date);
                holder.avatar = (ImageView) view.findViewById(R.id.v_call);
                holder.friendPanel = (HorizontalScrollView) view.findViewById(R.id.in_friend);
                holder.actionText = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_edit);
                holder.callText = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_duplicate);
                holder.messageView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_message);
                holder.detailText = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_protect);
                holder.deleteView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_delete);
                holder.badgeText = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_shortcut);
                view.setTag(holder);
                // Only newly inflated holders are recorded, so each holder appears once in items.
                items.add(holder);

                holder.nameText.getPaint().setFakeBoldText(true);
            } else {
                view = convertView;
                holder = (CallLogViewHolder) view.getTag();
            }

            {
                ApiUtil.setViewBackground(view, UiStyleUtils.createPressedRoundSelector(-1, 0x11000000, 0));
            }

            Map<String, Object> callLogItem = callLogItems.get(position);
            // item_type holds a drawable id; the incoming and outgoing ids pick the grey icons,
            // and any other value gets the tinted missed-call icon.
            int typeRes = (Integer) callLogItem.get("item_type");
            if (typeRes == R.drawable.dialer_dialin) {
                holder.avatarView.setImageBitmap(null);
                holder.avatarView.setImageBitmap(dialInIcon);
            } else if (typeRes == R.drawable.dialer_dialout) {
                holder.avatarView.setImageBitmap(null);
                holder.avatarView.setImageBitmap(dialOutIcon);
            } else {
                holder.avatarView.setImageBitmap(null);
                holder.avatarView.setImageBitmap(avatarBitmap);
            }

            final String name = (String) callLogItem.get("item_name");
            int count = (Integer) callLogItem.get("item_count");
            // A group of one call shows no count; a group of 3 shows "(3)" after the name.
            String countText = (count == 1) ? "" : "(" + String.valueOf(count) + ")";
            final String number = (String) callLogItem.get("item_number");
            // When the name contains the number the row is an unsaved number: the number line is
            // hidden, and the lookup below writes the formatted number and count into the name
            // line instead.
            if (!name.contains(number) || TextUtils.isEmpty(number)) {
                holder.nameText.setText(name + " " + countText);
            }
            if (name.contains(number)) {
                holder.numberText.setVisibility(View.GONE);
            } else {
                holder.numberText.setVisibility(View.VISIBLE);
            }
            // item_date_max is read as text whose first ten characters are the date in yyyy/MM/dd
            // form and whose characters 11 to 15 are the HH:mm time.
            String dateText = ((String) callLogItem.get("item_date_max")).substring(0, 10);
            DateFormat format = StringMatcher.newDateFormat("yyyy/MM/dd");
            Calendar calendar = Calendar.getInstance();

            String todayText = format.format(calendar.getTime());
            // Setting the day to one less relies on a lenient Calendar: on the first of a month,
            // day 0 rolls back to the last day of the previous month.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
            String yestodyText = format.format(calendar.getTime());
            if (dateText.equals(todayText)) {
                dateText = getString(R.string.today);
            } else if (dateText.equals(yestodyText)) {
                dateText = getString(R.string.yestoday);
            } else {
                // Other dates drop the year and keep the MM/dd part from character 5.
                dateText = dateText.substring(5);
            }
            holder.durationView.setText(dateText);
            dateText = ((String) callLogItem.get("item_date_max")).substring(11, 16);
            holder.dateText.setText(dateText);

            final ArrayList<String> ids = (ArrayList<String>) callLogItem.get("item_ids");

            holder.friendPanel.setBackgroundColor(themeColor);
            // Listeners are rebuilt on every bind, so a recycled row acts on the position it now
            // shows.
            holder.actionText.setOnClickListener(new EditClickListener(position));
            holder.callText.setOnClickListener(new CopyNumberClickListener(position));
            holder.messageView.setOnClickListener(new SendSmsClickListener(position));
            holder.detailText.setOnClickListener(new BlockNumberClickListener(position));
            holder.deleteView.setOnClickListener(new CallLogOptionsClickListener(position));
            holder.badgeText.setOnClickListener(new ShortcutClickListener(position));

            holder.actionText.setText(R.string.edit);
            holder.callText.setText(R.string.duplicate);
            holder.messageView.setText(R.string.message);
            holder.detailText.setText(R.string.protect);
            holder.deleteView.setText(R.string.delete);
            holder.badgeText.setText(R.string.shortcut);

            holder.avatar.setImageBitmap(null);
            holder.avatar.setImageBitmap(defaultBitmap);
            holder.avatar.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // The detail screen opens only once T9 contacts are loaded, because
                    // getContactId depends on them; its result returns as request 0.
                    synchronized ("t9ContactsLoaded") {
                        if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
                            Intent detailIntent = new Intent(hostActivity, ActivityContactDetail.class);
                            int color = themeColor;
                            String contactId = String.valueOf(ContactsHelper.getInstance().getContactId(name, number));
                            Bundle bundle = new Bundle();
                            bundle.putString(BroadcastKeys.EXTRA_CONTACT_ID, contactId);
                            bundle.putInt(BroadcastKeys.EXTRA_CONTACT_COLOR, color);
                            bundle.putString(BroadcastKeys.EXTRA_CONTACT_NUMBER, number);
                            bundle.putStringArrayList(BroadcastKeys.EXTRA_CALLLOG_IDS, ids);
                            detailIntent.putExtras(bundle);
                            startActivityForResult(detailIntent, 0);
                        }
                    }
                }
            });

            // For an unsaved number the formatted number goes into the name line with the count;
            // otherwise it fills the number line with no suffix.
            if (name.contains(number) && !TextUtils.isEmpty(number)) {
                AddressLookupTask task = new AddressLookupTask(holder.localView, holder.nameText, number, countText);
                task.execute();
            } else {
                AddressLookupTask task = new AddressLookupTask(holder.localView, holder.numberText, number, null);
                task.execute();
            }

            //for dynamic font size
            holder.nameText.setTextSize(compactLayout ? 14 : 15);
            holder.numberText.setTextSize(compactLayout ? 10 : 12);
            holder.localView.setTextSize(compactLayout ? 10 : 12);
            holder.durationView.setTextSize(compactLayout ? 10 : 12);
            holder.dateText.setTextSize(compactLayout ? 10 : 12);

            holder.actionText.setTextSize(compactLayout ? 11 : 14);
            holder.callText.setTextSize(compactLayout ? 11 : 14);
            holder.messageView.setTextSize(compactLayout ? 11 : 14);
            holder.detailText.setTextSize(compactLayout ? 11 : 14);
            holder.deleteView.setTextSize(compactLayout ? 11 : 14);
            holder.badgeText.setTextSize(compactLayout ? 11 : 14);

            return view;
        }
    }

	/**
	 * Runs when the dialer becomes the visible tab, from onResume and onTabShown. The first run
	 * starts the initial search and, at most once per calendar day, asks for the microphone
	 * permission and, outside the foreign channel, the call-log permissions. Every run ends with
	 * refreshDialer.
	 */
	@Override
	public void onSuccess() {
		super.onSuccess();
		if (hasLoaded && isAdded()) {
			if (lastIndex == 0) {
				lastIndex = 1;
				new InitThread().start();
				lastIndex = 2;
				MyApplication.getInstance().getChannel();
				String[] permissions;
				String[] permissionNames;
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
				// The saved date is compared as text with today's yyyy-MM-dd string, so the
				// request repeats only on a new day; the date is stored right after asking,
				// whatever the answer.
				if (TextUtils.isEmpty(dateStr) || !todayStr.equals(dateStr)) {
					Runnable callback = new Runnable() {
						@Override
						public void run() {
							// 发送广播
							String[] permissions2 = { Manifest.permission.READ_CALL_LOG };
							// The grant callback broadcasts CONTACT_INFO_CHANGED to
							// ContactInfoChangeReceiver only when reading the call log is actually
							// allowed.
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
					AppPreferences.getInstance().setString("KEY_STR_PERMISSION_DIALER_DATE", todayStr);
				}
			}
			refreshDialer();
		}
	}

	/**
	 * Stops what runs only while the dialer is visible: the row action strip, the banner
	 * auto-advance (code 2) and the pulse loop (code 6).
	 */
	public void onHideDialer() {
		super.onFailure();
		if (hasLoaded && isAdded()) {
			hideSuggestions();
			if (uiHandler != null && uiHandler.hasMessages(2)) {
				uiHandler.removeMessages(2);
			}
			if (uiHandler != null && uiHandler.hasMessages(6)) {
				uiHandler.removeMessages(6);
			}
		}
	}

	/**
	 * Re-applies every string after a language change, including the list rows through
	 * notifyDataSetChanged.
	 */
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
		// With two or more characters the location hint is looked up again so it returns in the
		// new language; shorter input clears it.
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

	/**
	 * Stores the new theme color and rebuilds every tinted resource from it: the title bar, the
	 * header icon, the row bitmaps, the solve button and the action-row icons.
	 */
	public void applyTheme(int theme) {
		themeColor = theme;
		// When status-bar styling is skipped the title bar keeps its own background.
		if (!UiStyleUtils.statusBarSkipped) {
			dialPanel.setBackgroundColor(themeColor);
			adjustView.setBackgroundColor(themeColor);
		}
		avatarBitmap2 = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_notification, themeColor);
		ImageView contactAvatarIcon = (ImageView) headerView.findViewById(R.id.iv_note);
		contactAvatarIcon.setImageBitmap(avatarBitmap2);
		dialKeyShadow.refreshColor();

		defaultBitmap = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.searchcontact_detail, theme);
		avatarBitmap = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_missed, theme);

		if (callLogAdapter != null) {
			callLogAdapter.notifyDataSetChanged();
		}

		if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		}

		if (callButton != null) {
			int radius = UiStyleUtils.dpToPx(hostActivity, 10f);
			// The pressed state uses the same color at alpha 125 of 255, about half opacity, with
			// 10 dp corners.
			StateListDrawable backgroundSelector = UiStyleUtils.createPressedRoundSelector(themeColor,
					UiStyleUtils.withAlpha(themeColor, 125), radius);
			ApiUtil.setBackground(callButton, backgroundSelector);
		}

		updateTabStyles();
		if (contactMenu != null) {
			contactMenu.setThemeColor(theme);
		}
	}

	/**
	 * Handles the pad's call key. International numbers, or any number while domestic calling is
	 * off, need a completed first launch and then go through the dial-method popup. Other numbers
	 * become system calls, after CallNationalDialog unless the user chose not to be reminded or
	 * the reminder is off.
	 */
	public void onNumberClick(View v) {
		final String number = addressText.getText().toString();
		setDialerVisible(false);
		if (StringMatcher.isInternationalNumber(number) || !FeatureFlags.isDomesticEnabled()) {
			// Until a first launch has succeeded, the entry screen opens instead and no call is
			// placed.
			if (!AppPreferences.getInstance().getBooleanWithDefault("first_launch_suceeded_once_key")) {
				Intent i = new Intent(getActivity(), EntryActivity.class);
				getActivity().startActivity(i);
				getActivity().overridePendingTransition(R.anim.welcome_gradually_appear,
						R.anim.welcome_fade_away);
				return;
			}
			if (contactMenu == null) {
				contactMenu = new DialMethodPopup(hostActivity, number, themeColor);
			}
			contactMenu.show(v, number);
		} else {
			boolean notshow = (Boolean) SharedPrefsHelper.get(getActivity(), PrefKeys.Dialer.REMIND_CALL_NATIONAL,
					Boolean.FALSE);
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
		// Every request code handled below makes ContactInfoChangeReceiver reload contact data;
		// the explicit component limits the broadcast to that one receiver.
		switch (requestCode) {
		// Request 0 is the contact detail screen and counts only when it returns RESULT_OK.
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// 发送广播
				Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
				intent.setComponent(
						new ComponentName(getActivity().getPackageName(), ContactInfoChangeReceiver.class.getName()));
				hostActivity.sendBroadcast(intent);
			}
			break;
		// Codes 1, 2, 3 and 5 are the permission screen, the contact editor, contact insert and
		// insert-or-edit; they broadcast whatever the result.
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

		// Request 6 is the contacts screen opened from the duplicate-name backup dialog; message 7
		// runs the auto-backup again afterwards.
		case 6:
			// 发送广播
			Intent intent2 = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
			intent2.setComponent(
					new ComponentName(getActivity().getPackageName(), ContactInfoChangeReceiver.class.getName()));
			hostActivity.sendBroadcast(intent2);

			if (uiHandler != null) {
				uiHandler.sendEmptyMessage(7);
			}
			break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// hostActivity must be set here, before onCreate, which uses it to inflate the layout and
		// start services.
		hostActivity = (Activity) context;
		ActivityDialer.sInstance = this;
	}

	@Override
	public void onClick(View v) {
		// Buttons of the action row and title bar; most of them act on the number currently typed
		// on the pad.
		switch (v.getId()) {

		case R.id.rl_more:
			// Opening settings clears the numpad reminder flag that refreshDialer shows as a
			// badge.
			if (AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_NUMPAD")) {
				AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_NUMPAD", false);
			}
			Intent intent = new Intent(hostActivity, SetsActivity.class);
			// The screenshot is cached under WEAK_BM_SCREEN_SHOOT for the opened screen to read.
			Bitmap bm = UiStyleUtils.takeScreenshot(hostActivity);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bm);
			startActivity(intent);
			hostActivity.overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
			break;

		case R.id.rl_bohao:
			onNumberClick(v);
			break;

		case R.id.tv_dial_system:
			String systemNumber = addressText.getText().toString();
			// true asks the normalizer to remove the prefix for a plain system call.
			systemNumber = PhoneCallTask.normalizeDialNumber(systemNumber, true);
			dialNumber(hostActivity, systemNumber);
			break;

		case R.id.tv_wangluozhibo:
			String callNumber = addressText.getText().toString();
			boolean removePrefix = false;
			String dialKey = AppPreferences.getInstance().getStringWithDefault("pref_choose_dial_key");
			// The prefix is removed only for dial key "3" with network type 0, the same case that
			// dialWithPreferredApp routes to a system call.
			if (dialKey.equals("3")) {
				if (AppPreferences.getInstance().getNetworkType() == 0) {
					removePrefix = true;
				}
			}
			callNumber = PhoneCallTask.normalizeDialNumber(callNumber, removePrefix);
			// Both checks can show their own dialog; a false result ends the click without
			// dialing.
			if (!DialMethodPopup.checkNumberValid(hostActivity, callNumber, themeColor)) {
				return;
			}
			if (!DialMethodPopup.canDial(hostActivity, callNumber, themeColor, 0)) {
				return;
			}

			if (getInstance() != null) {
				// On the callback-only channel the callback path is used directly, and the
				// dial-method preference is skipped.
				if (FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI")) {
					startCallback(callNumber, hostActivity);
				} else {
					dialWithPreferredApp(callNumber, hostActivity);
				}
			}
			break;

		case R.id.tv_duanxin:
			String smsNumber = addressText.getText().toString();
			smsNumber = StringMatcher.removeSpacesAndDashes(smsNumber);
			if (ContactsWrapper.getInstance() != null) {
				ContactsWrapper.getInstance().startSmsActivity(hostActivity, smsNumber, "");
			}
			break;

		case R.id.tv_xinzenglianxiren:
			try {
				String newContactNumber = addressText.getText().toString();
				newContactNumber = StringMatcher.removeSpacesAndDashes(newContactNumber);
				Intent addNewContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				addNewContact.putExtra("phone", newContactNumber);
				startActivityForResult(addNewContact, 3);
			} catch (ActivityNotFoundException e) {
				String text = getString(R.string.phonebook_fail_to_calladd);
				WarningDialog.showToastWithAnim(hostActivity, text, R.style.ToastAnim, 0);
			}

			break;

		case R.id.tv_add2lianxiren:
			try {
				String editContactNumber = addressText.getText().toString();
				editContactNumber = StringMatcher.removeSpacesAndDashes(editContactNumber);
				Intent intent2 = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				// Each setType replaces the one before, so the intent goes out with the
				// raw_contact type only.
				intent2.setType("vnd.android.cursor.item/person");
				intent2.setType("vnd.android.cursor.item/contact");
				intent2.setType("vnd.android.cursor.item/raw_contact");
				intent2.putExtra("phone", editContactNumber);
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
				WarningDialog.showToastWithAnim(hostActivity, text, R.style.ToastAnim, 0);
			}
			break;

		case R.id.iv_delete:
			startActivity(new Intent(getActivity(), BulkDeleteActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the view here rather than in onCreateView, starts loading contacts if needed, and
	 * handles a dial intent from the launch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = View.inflate(hostActivity, R.layout.activity_dialer, null);
		// The "t9ContactsLoaded" monitor is held while both flags are read, so InitService is
		// started only when contacts are neither loaded nor loading.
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
			// A launch intent with data is handled only when contacts are loaded, and its data is
			// cleared so a later pass does not dial it again.
			if (intent.getData() != null) {
				synchronized ("t9ContactsLoaded") {
					if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
						handleDialIntent(intent);
						intent.setData(null);
					}
				}
			}
		}

		// Set last, so onSuccess and onHideDialer only act once every view exists.
		hasLoaded = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both receivers were registered on hostActivity in setupViews and are removed from the
		// same context.
		if (actionReceiver != null) {
			hostActivity.unregisterReceiver(actionReceiver);
		}
		// callStateReceiver is unregistered only when it was registered.
		if (callStateReceiver != null) {
			hostActivity.unregisterReceiver(callStateReceiver);
			callStateReceiver = null;
		}
		// Detaches bitmaps and compound drawables from every holder ever created, so the shared
		// bitmaps are no longer held by row views.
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
		// The pause work runs only when the dialer page is current, mirroring onResume.
		dialerSelected = ((HomeActivity) getActivity()).getCurrentPageIndex() == HomeTabType.DIALER.index;
		if (dialerSelected) {
			this.onHideDialer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onSuccess runs only when the dialer page is current, so other tabs do not start the
		// banner loops.
		dialerSelected = ((HomeActivity) getActivity()).getCurrentPageIndex() == HomeTabType.DIALER.index;
		if (dialerSelected) {
			this.onSuccess();
		}
	}

	/**
	 * dialpadScroll is the action strip of the last long-pressed row; hiding it also removes its
	 * icons, and nothing happens when no strip is open.
	 */
	public void hideSuggestions() {
		if (dialpadScroll != null && dialpadScroll.getVisibility() == View.VISIBLE) {
			dialpadScroll.setVisibility(View.GONE);
			resetFriendMenuStyles();
			System.gc();
		}
	}

	/**
	 * Queries and groups the call log on a worker thread, passing 100 to the grouping helper, and
	 * hands the list to the UI thread as message 3.
	 */
	public void loadCallLogs() {
		new Thread() {
			@Override
			public void run() {
				List<Map<String, String>> originalData = CallLogHelper.queryCallLogMaps(hostActivity);
				ArrayList<Map<String, Object>> list = CallLogHelper.groupCallLogMaps(hostActivity, originalData, 100);
				if (uiHandler == null) {
					// The handler is created from sInstance when setupViews has not done so yet.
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
		// Despite the name, this only writes isHangupShown.
		isHangupShown = visible;
	}

	private void startLookup(String number) {
		new DialerThread(number).start();
	}

	/**
	 * Plain BounceInterpolator subclass used by scaleAnimation.
	 */
	public class DefaultBounceInterpolator extends BounceInterpolator {
	}

	/**
	 * Finds and styles every view, builds the tinted icons on a worker thread, wires the list and
	 * button listeners, and registers both receivers. The order matters: uiHandler is created
	 * before the icon thread that posts to it, and the header view is added before DialerHandler
	 * sets the list adapter.
	 */
	private void setupViews(View view)
	{
		compactLayout = UiStyleUtils.isHighDensity(hostActivity);
		themeColor = UiStyleUtils.getCurrentBaseColor(hostActivity);
		numpad = (Numpad) view.findViewById(R.id.Dialer);
		dialPanel = (RelativeLayout) view.findViewById(R.id.rl_title);
		adjustView = view.findViewById(R.id.v_adjust);
		adjustView.setBackgroundColor(themeColor);
		dialPanel.getLayoutParams().height = UiStyleUtils.dpToPixel(hostActivity, 50);
		bottomText = (TextView) dialPanel.findViewById(R.id.tv_title);
		UiStyleUtils.applyTitleBarStyle(this.getActivity(), dialPanel, bottomText, null,
				null);
		titleView = (TextView) dialPanel.findViewById(R.id.tv_progress);
		titleView.setText("");

		addressText = (AddressText) dialPanel.findViewById(R.id.addressText);
		addressText.setInputNumberChangedListener(this);
		addressText.getPaint().setFakeBoldText(true);
		numpad.onAddressSelected(addressText, hostActivity);

		searchLayout = (RelativeLayout) dialPanel.findViewById(R.id.rl_toutiao);
		// The search banner, its badge and its animations exist only when the stored country code
		// is "86"; otherwise scaleAnimation stays null and scheduleBannerPulse returns at once.
		if (AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")) {
			if (!MyApplication.getInstance().getChannel().equals("小米")) {
				searchLayout.setVisibility(View.VISIBLE);
			} else {
				searchLayout.setVisibility(View.GONE);
			}
			final ImageView icon = (ImageView) dialPanel.findViewById(R.id.iv_remind_toutiao);
			icon.setVisibility(View.GONE);
			if (!UiStyleUtils.statusBarSkipped) {
				ApiUtil.setViewBackground(icon, UiStyleUtils.createOvalStrokeDrawable(Color.rgb(0xff, 0x3e, 0x3e), Color.WHITE, UiStyleUtils.dpToPixel(getActivity(), 1)));
			} else {
				ApiUtil.setViewBackground(icon, UiStyleUtils.createOvalDrawable(Color.rgb(0xff, 0x3e, 0x3e)));
			}


			// Scales from half size to full size in 500 ms with a bounce, centred on the view.
			scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setInterpolator(new DefaultBounceInterpolator());
			scaleAnimation.setDuration(500);

			// Swings between -30 and 30 degrees in 125 ms; repeat count 4 in reverse mode plays it
			// five times, 625 ms in all.
			rotateAnimation = new RotateAnimation(-30f, 30f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			rotateAnimation.setDuration(125);
			rotateAnimation.setRepeatMode(Animation.REVERSE);
			rotateAnimation.setRepeatCount(4);

			DobberUtil.loadDobber(hostActivity, "", searchLayout);
		} else {
			searchLayout.setVisibility(View.GONE);
		}


		addressHint = (TextView) dialPanel.findViewById(R.id.tv_guishudi);

		if (UiStyleUtils.statusBarSkipped) {
			addressText.setTextColor(ApiUtil.getAppColor(R.color.Black));
			addressHint.setTextColor(ApiUtil.getAppColor(R.color.Black));
		} else {
			addressText.setTextColor(Color.WHITE);
			addressHint.setTextColor(Color.WHITE);
		}

		// Created before the icon thread below, which ends by sending message 4 to it.
		uiHandler = new DialerHandler(this);
		// 在后台线程中准备图标，完成后通知界面刷新
		new Thread() {
			@Override
			public void run()
			{
				// Icons are 15 dp square and drawn 5 dp down, with bounds (0, 5dp, 15dp, 20dp); at
				// density 2 that is (0, 10, 30, 40) pixels.
				final int iconPadding = UiStyleUtils.dpToPixel(hostActivity, 5), iconSize = UiStyleUtils.dpToPixel(hostActivity, 15);
				avatarBitmap2 = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_notification, themeColor);
				avatarBitmap = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_missed, themeColor);
				dialOutIcon = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_dialout, 0xffcccccc);
				dialInIcon = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.dialer_dialin, 0xffcccccc);
				defaultBitmap = UiStyleUtils.tintResourceBitmap(hostActivity, R.drawable.searchcontact_detail, themeColor);
				pressedDrawable = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_edit);
				pressedDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				normalDrawable = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_save);
				normalDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				selectedBackground = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_duplicate);
				selectedBackground.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				answerDrawable = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_message);
				answerDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				muteDrawable = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_protect);
				muteDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				deleteIcon = ApiUtil.getCompatDrawable(hostActivity,
						R.drawable.dialer_delete);
				deleteIcon.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				defaultAvatarDrawable = ApiUtil.getCompatDrawable(hostActivity, R.drawable.dialer_shortcut);
				defaultAvatarDrawable.setBounds(0, iconPadding, iconSize, iconPadding + iconSize);
				// Code 4 puts the header icon in place and redraws the rows with the new bitmaps.
				uiHandler.sendEmptyMessage(4);
			};
		}.start();

		RelativeLayout bohaoLayout = (RelativeLayout) view.findViewById(R.id.rl_bohao);
		bohaoLayout.setOnClickListener(this);
		dialKeyShadow = (DialKeyShadow) view.findViewById(R.id.dialKeyShadow);

		hintText = (TextView) view.findViewById(R.id.tv_more_new);

		view.findViewById(R.id.rl_more).setOnClickListener(this);

		recentList = (ListView) view.findViewById(R.id.dialoldcalllist);

		headerView = View.inflate(hostActivity, R.layout.header_dialer_searchbox, null);
		numberInput = (EditText) headerView.findViewById(R.id.edit_input_number);

		final GradientDrawable inputBackground = UiStyleUtils.createRoundedRect(Color.WHITE, UiStyleUtils.dpToPixel(hostActivity, 5));
		ApiUtil.setViewBackground(numberInput, inputBackground);

		setupNoteBanner();

		showAnnouncement();

		// TYPE_NULL plus a touch listener that consumes every event keeps the keyboard away, so
		// the field works as a button that opens the call-log search screen.
		numberInput.setInputType(InputType.TYPE_NULL);
		numberInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				// Consuming the touch stops the EditText from taking focus; performClick on
				// ACTION_UP still fires the click listener below.
				return true;
			}
		});

		numberInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Bitmap source = UiStyleUtils.getBlurredBottomBar(hostActivity);
				BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", source);

				Intent intent = new Intent(hostActivity, SearchCalllogActivity.class);
				startActivity(intent);
				hostActivity.overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
			}
		});

		// The header occupies list position 0, so the list listeners subtract one before they
		// index callLogItems.
		recentList.addHeaderView(headerView);
		recentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
					long id)
			{
				position = position - 1;
				/* 如果弹框已经出来，点击其他地方就消失 */
				if (dialpadScroll != null && dialpadScroll.getVisibility() == View.VISIBLE)
				{
					hideSuggestions();
				}
				else if (position >= 0)
				{
					// getContactId needs the loaded T9 contacts. -1 means the number is not in
					// contacts and the strip offers Save, -2 shows nothing, and any other id
					// offers Edit.
					synchronized ("t9ContactsLoaded") {
						if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
							String name = getItemName(position);
							String number = getItemNumber(position);
							final int contactId = ContactsHelper.getInstance().getContactId(name, number);

							if (contactId == -1) { // 通讯录中找不到
								// 显示并构造底部编辑地址薄的tab
								dialpadScroll = (HorizontalScrollView) view
										.findViewById(R.id.in_friend);
								dialpadScroll.setVisibility(View.VISIBLE);
								final TextView editButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_edit);
								TextView duplicateButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_duplicate);
								TextView answerButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_message); // 撰写短信
								TextView muteButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_protect);
								TextView deleteButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_delete);
								TextView shortcutButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_shortcut); // 极速拨号

								// 保存
								editButton.setCompoundDrawables(null, normalDrawable, null, null);
								editButton.setText(R.string.save);
								duplicateButton.setCompoundDrawables(null, selectedBackground,
										null, null);
								answerButton.setCompoundDrawables(null, answerDrawable, null, null);
								muteButton.setCompoundDrawables(null, muteDrawable, null, null);
								deleteButton.setCompoundDrawables(null, deleteIcon, null, null);
								shortcutButton.setCompoundDrawables(null, defaultAvatarDrawable, null, null);

								// When the pressed row is the last or second-to-last visible one,
								// the list jumps to firstPos + 2 so the strip below it comes into
								// view; with rows 10 to 16 visible and row 16 pressed, the
								// selection becomes 12.
								int lastPos = recentList.getLastVisiblePosition();
								int firstPos = recentList.getFirstVisiblePosition();
								if (lastPos == position || lastPos - 1 == position) {
									recentList.setSelection(firstPos + 2);
								}

							} else if (contactId != -2) { // 通讯录中查到
								// 显示并构建底部编辑地址薄的tab，已经存在就显示编辑
								dialpadScroll = (HorizontalScrollView) view
										.findViewById(R.id.in_friend);
								dialpadScroll.setVisibility(View.VISIBLE);
								final TextView editButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_edit);
								TextView duplicateButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_duplicate);
								TextView answerButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_message); // 撰写短信
								TextView muteButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_protect);
								TextView deleteButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_delete);
								TextView shortcutButton = (TextView) dialpadScroll
										.findViewById(R.id.tv_friend_shortcut); // 极速拨号

								// 编辑
								editButton.setCompoundDrawables(null, pressedDrawable, null, null);
								editButton.setText(R.string.edit);
								duplicateButton.setCompoundDrawables(null, selectedBackground,
										null, null);
								answerButton.setCompoundDrawables(null, answerDrawable, null, null);
								muteButton.setCompoundDrawables(null, muteDrawable, null, null);
								deleteButton.setCompoundDrawables(null, deleteIcon, null, null);
								shortcutButton.setCompoundDrawables(null, defaultAvatarDrawable, null, null);

								int lastPos = recentList.getLastVisiblePosition();
								int firstPos = recentList.getFirstVisiblePosition();
								if (lastPos == position || lastPos - 1 == position) {
									recentList.setSelection(firstPos + 2);
								}

							}
						}
					}
				}
				return true;
			}
		});
		// Any change of scroll state closes the open action strip.
		recentList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				hideSuggestions();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
			}
		});
		recentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			{
				position = position - 1;
				// A tap while a strip is open only closes the strip and does not dial.
				if (dialpadScroll != null && dialpadScroll.getVisibility() == View.VISIBLE)
				{
					hideSuggestions();
				}
				else if (position >= 0)
				{
					final String number = getItemNumber(position);
					setDialerVisible(false);

					// Same choice as onNumberClick, but gated by isCallbackEnabled,
					// isNationalDialEnabled and the NOT_REMIND preference instead of its flags.
					if (!StringMatcher.isInternationalNumber(number) && FeatureFlags.isCallbackEnabled())
					{
						if ((Boolean) SharedPrefsHelper.get(getActivity(), PrefKeys.NationalDialogKeys.NOT_REMIND, false)
								|| !FeatureFlags.isNationalDialEnabled())
						{
							dialNumber(getActivity(), number);
						}
						else
						{
							new CallNationalDialog(getActivity(), new CallNationalDialog.OnOkListener()
							{
								@Override
								public void onOk()
								{
									dialNumber(getActivity(), number);
								}
							}).show();
						}
					}
					else
					{
						// 首次启动尚未成功时，先进入引导页
						if (!AppPreferences.getInstance().getBooleanWithDefault("first_launch_suceeded_once_key"))
						{
							getActivity().startActivity(new Intent(getActivity(), EntryActivity.class));
							getActivity().overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
							return;
						}

						// 弹出拨号方式选择框
						if (contactMenu == null) {
							contactMenu = new DialMethodPopup(hostActivity, number, themeColor);
						}
						contactMenu.show(view, number);
					}
				}
			}
		});
		recentList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				// Touching either list hides the number pad.
				setDialerVisible(false);
				return false;
			}
		});

		contactList = (ListView) view.findViewById(R.id.dial_contactlist);
		contactList.setVisibility(View.GONE);
		contactList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					view.performClick();
				}

				setDialerVisible(false);
				return false;
			}
		});
		emptyContactLayout = (LinearLayout) view.findViewById(R.id.ll_stranger_menu);
		emptyContactLayout.setVisibility(View.GONE);

		tipText = (TextView) view.findViewById(R.id.tv_duanxin);
		tipText.setOnClickListener(this);

		digitLabel = (TextView) view.findViewById(R.id.tv_dial_system);
		digitLabel.setOnClickListener(this);

		letterLabel = (TextView) view.findViewById(R.id.tv_wangluozhibo);
		// The network call button is hidden when callback is enabled, though its listener is still
		// set.
		if (FeatureFlags.isCallbackEnabled()) {
			letterLabel.setVisibility(View.GONE);
		}
		letterLabel.setOnClickListener(this);

		durationText = (TextView) view.findViewById(R.id.tv_wangluohuibo);
		durationText.setOnClickListener(this);

		newContactText = (TextView) view.findViewById(R.id.tv_xinzenglianxiren);
		newContactText.setOnClickListener(this);

		addContactText = (TextView) view.findViewById(R.id.tv_add2lianxiren);
		addContactText.setOnClickListener(this);

		actionReceiver = new DialerActionReceiver();
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity");

		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.ShowUserNote");
		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.UpdateTouTiao");

		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.CALL_LOG_CHANGED");
		// Priority 0 matters for the in-call result, which the receiver ends with abortBroadcast;
		// that only has an effect on ordered broadcasts.
		filter.setPriority(0);
		hostActivity.registerReceiver(actionReceiver, filter);

		vibrator = (Vibrator) hostActivity.getSystemService(Context.VIBRATOR_SERVICE);

		callStateReceiver = new PhoneStateReceiver();
		IntentFilter stateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
		hostActivity.registerReceiver(callStateReceiver, stateFilter);

		// Resets the flag that PhoneStateReceiver uses to vibrate on answer after a callback.
		AppPreferences.getInstance().setBooleanObject(
				"From_Callback", false);
		updateTabStyles();
		updateTextSizes();
	}

	/**
	 * Clears the colors and icons of the action row, then gives six labels a left icon tinted with
	 * the theme color.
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

		topFacilities.setBounds(0, 0, iconSize, iconSize);
		topAccounts.setBounds(0, 0, iconSize, iconSize);
		topLanguage.setBounds(0, 0, iconSize, iconSize);

		topList.setBounds(0, 0, iconSize, iconSize);
		topLock.setBounds(0, 0, iconSize, iconSize);
		topPrivacy.setBounds(0, 0, iconSize, iconSize);

		tipText.setCompoundDrawables(topFacilities, null, null, null);
		digitLabel.setCompoundDrawables(topAccounts, null, null, null);
		letterLabel.setCompoundDrawables(topLanguage, null, null, null);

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
		// Dial key "0" takes the SIP path and "1" the callback. "3" picks by network type: 0 is a
		// system call, 2 is SIP, and 1, 3 and 5 are callbacks. Any other key or network type
		// places no call.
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
	 * Removes the action strip icons; callers must first make sure dialpadScroll is not null, as
	 * hideSuggestions does.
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
	 * Returns the first index whose name is not a substring of h_showed_names, or -1 when every
	 * name is. An empty name counts as seen, because any string contains the empty string, so an
	 * unset preference yields -1.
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
	 * Clears the pad input of the live fragment; the static dial helpers call it so the number
	 * does not stay after dialing. It does nothing when no fragment has attached.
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
		// clearAnimation comes first so a running pulse stops before the view is hidden.
		searchLayout.clearAnimation();
		searchLayout.invalidate();
		searchLayout.setVisibility(View.GONE);
	}

	private List<String> getItemIds(int position) {
		List<String> itemIds = new ArrayList<String>();
		itemIds = (ArrayList<String>) callLogItems.get(position).get("item_ids");
		return itemIds;
	}

	/**
	 * Builds the four empty-log banner pages on first need, through getView, so it must run after
	 * the fragment view exists. The pages are added in the order 1, 3, 2, 4, and the fourth
	 * carries the call-log permission prompt and its button.
	 */
	private void initRemindPages() {
		bottomBar = (RelativeLayout) getView().findViewById(R.id.rl_remind);
		// The spacer takes the height of one pad key.
		getView().findViewById(R.id.view_reference).getLayoutParams().height = Numpad.calcKeySize(getActivity());
		bannerPager = (ViewPager) getView().findViewById(R.id.vp_remind);
		dotsLayout = (LinearLayout) getView().findViewById(R.id.ll_dots);
		// The dots are hidden when the flag is off, though the page listener still presses them.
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
		StateListDrawable stateListDrawable = UiStyleUtils.createPressedRoundSelector(themeColor, UiStyleUtils.withAlpha(themeColor, 125), radius);
		ApiUtil.setViewBackground(callButton, stateListDrawable);
		// 设置点击监听件
		authorityClickListener = new AuthorityClickListener();
		callButton.setOnClickListener(authorityClickListener);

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
		bannerPager.setOnTouchListener(touchListener);
		callButton.setOnTouchListener(touchListener);
		callButton.setTextSize(compactLayout ? 13.0F : 15.0F);
		countText.setTextSize(compactLayout ? 13.0F : 15.0F);
	}

	/**
	 * Fills the pad from a launch intent by scheme. Schemes starting with call or sip only fill
	 * the number. tel also switches to the dialer tab and puts the cursor at the end. Other
	 * schemes are logged and filled as well. The data is cleared and the intent put back in every
	 * branch, so it is not handled twice.
	 */
	public void handleDialIntent(Intent intent) {
		String action = intent.getData().getScheme();
		// startsWith also matches longer schemes, so "sips" takes this branch; "tel:123" gives the
		// number "123" below.
		if (action.startsWith("call") || action.startsWith("sip")) {
			final String number = intent.getData().getSchemeSpecificPart();
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addressText.setText(number);
				}
			});

		} else if (action.startsWith("tel")) {

			final String number = intent.getData().getSchemeSpecificPart();
			intent.setData(null);
			hostActivity.setIntent(intent);
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addressText.setText(number);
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

	/**
	 * Shows or hides the number pad and keeps the tab icon in step with it.
	 */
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
	 * Chooses the first unseen name from USER_ANNOUNCEMENT_TOP_NAMES and takes the title and URL
	 * at the same index from their own ';' lists. The header shows only for a non-empty name, and
	 * the shown event is reported only when both title and URL exist.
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

		String[] noteNames = names.split(";");
		String[] noteTitles = titles.split(";");
		String[] noteUrls = urls.split(";");

		String noteName = "";
		String noteTitle = "";
		String noteUrl = "";

		int indexOfUnshow = indexOfUnseenName(noteNames);
		// Each list is bounds-checked on its own, since the three lists may differ in length.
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
			// Once the announcement has been tapped, the close icon replaces the red reminder,
			// matching setupNoteBanner.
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
	 * Spaces and dashes are removed before the empty test, so "1-2" searches "12" and a lone space
	 * reloads the call log.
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

	/**
	 * Showing slides the pad up from its own height in 80 ms; hiding starts the slide down but
	 * sets GONE at once.
	 */
	public void toggleDialer() {
		LinearLayout dialerLayout = (LinearLayout) getView().findViewById(R.id.Dialer);
		if (dialerLayout.getVisibility() == View.GONE) {
			dialerLayout.setVisibility(View.VISIBLE);
			AnimationSet set = new AnimationSet(true);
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

	/**
	 * Called by AddressText on every edit. It updates visibility, runs the search once contacts
	 * are loaded, shrinks the text as the number grows and looks up the location hint.
	 */
	@Override
	public void onInputChanged(String content) {

		refreshCallLogVisibility();
		synchronized ("t9ContactsLoaded") {
			if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
				InputMethodManager imm = (InputMethodManager) hostActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(addressText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				updateSearch();
			}
		}

		if (!TextUtils.isEmpty(content)) {
			// Font steps by length: up to 11 characters 28 (compact 26), then 27, 26, 25, 23 and
			// 21 for 12 to 16 characters, and 20 (18) from 17 on; a 14-character number gets 25,
			// or 23 on compact screens.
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

			// The location lookup needs at least two characters, and one character clears the
			// hint; empty input changes neither the size nor the hint.
			if (content.length() >= 2) {
				AddressLookupTask addressLookupTask = new AddressLookupTask(addressHint, addressText, content);
				addressLookupTask.execute();
			} else {
				addressHint.setText("");
			}

		}
	}

	/**
	 * Plays one pulse on the search banner after delayMillis and queues code 6, which calls back
	 * here with no delay every 2500 ms. It stops for good once KEY_CLICKED_PHONE_TOP_ICON is set,
	 * and skips a turn while the banner is hidden.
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
				if (searchLayout.getVisibility() != View.VISIBLE) {
					return;
				}
				if (animationCounter % 2 == 0) {
					searchLayout.startAnimation(scaleAnimation);
				} else {
					searchLayout.startAnimation(rotateAnimation);
				}
				animationCounter++;
				uiHandler.removeMessages(6);
				uiHandler.sendEmptyMessageDelayed(6, 2500L);
			}

		}, delayMillis);
	}

    /**
     * Callback call: normalizes the number, updates the area-code reminder and opens
     * ActivityWaiting with it. The overload dialNumber(Activity, String) is the system call
     * instead, so the order of the arguments picks the path.
     */
    public static void dialNumber(final String number, final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread so the network request does not block the UI; a
                    // failure is only printed.
                    ApiClient.getErrorHelper().openSettings(activity);
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // Numbers become digits with an optional '+'. A leading '+' becomes "00", then a leading
        // "0086" is dropped, so "+86123" becomes "0086123" and then "123".
        String phoneNumber = StringMatcher.digitsOnlyWithPlus(number);
        clearDialerInput();
        Intent intent = new Intent(activity, ActivityWaiting.class);
        Bundle bundle = new Bundle();
        if (phoneNumber.startsWith("+"))
            phoneNumber = "00" + phoneNumber.substring(1);
        if (phoneNumber.startsWith("0086"))
            phoneNumber = phoneNumber.substring(4);
        AppPreferences preferences = AppPreferences.getInstance();
        // The reminder is updated only while it is non-zero: 2 for a number with a single leading
        // 0, which makes showCallbackReminder or handleCallEnd show the area-code prompt,
        // otherwise 1.
        if (preferences.getIntWithDefault("KEY_REMIND_TO_SET_AREACODE") != 0) {
            if (phoneNumber.startsWith("0") && !phoneNumber.startsWith("00")) {
                preferences.setInt("KEY_REMIND_TO_SET_AREACODE", 2);
            } else {
                preferences.setInt("KEY_REMIND_TO_SET_AREACODE", 1);
            }
        }
        bundle.putString(BroadcastKeys.EXTRA_CONTACT_NUMBER, phoneNumber);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Starts a SIP network call as a small state machine kept in static fields. The service is
     * started, a receiver follows its status broadcasts, and placeSipCall2 dials once both binding
     * (dialerFlag) and registration (isRegistered) have been reported. A 500 ms timer forces the
     * call when registration has arrived but binding has not after 5 seconds.
     */
    private static void placeSipCall(final String sipCallNumber, final Activity activity) {
        System.out.println("ActivityDialer--placeCallWithOption--sipCallNumber:" + sipCallNumber);
        activity.startService(new Intent(activity, SipService.class));

        dialerFlag = false;
        isRegistered = false;
        callStartTime = System.currentTimeMillis();
        currentNumber = sipCallNumber;

        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            // Cancelling both the old timer and its task stops a previous attempt's polling before
            // the new one starts.
            autoScrollTask.cancel();
            autoScrollTimer = null;
            autoScrollTask = null;
        }
        autoScrollTimer = new Timer();
        autoScrollTask = new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - callStartTime > 5000 && isRegistered && !dialerFlag) {// 5秒钟未bound成功、但却已经register，需要强制拔打
                    AppLogger.info("slizp", "----------------------------ActivityDialer--TimerTask--force call"
                            + Thread.currentThread().getName());
                    dialerFlag = true;// force call
                    // forceCallCount lets the forced call fire once; it runs on the UI thread and
                    // only while InCallActivity exists.
                    if (forceCallCount == 0) {
                        forceCallCount++;
                        if (InCallActivity.getInstance() != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    placeSipCall2(currentNumber, activity);
                                }
                            });
                        }
                    }
                }
            }
        };
        autoScrollTimer.schedule(autoScrollTask, 0, 500);
        // Resetting after scheduling is enough, because the first poll cannot pass the 5000 ms
        // test.
        forceCallCount = 0;
        sRetryCount = 0;

        // The previous attempt's receiver is removed first; the exception for one already removed
        // is printed and ignored.
        if (sipReceiver != null) {
            try {
                activity.getApplicationContext().unregisterReceiver(sipReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sipReceiver = new ReceiverForSipService();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_REGISTERED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_REGISTERE_FAILED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_UNREGISTERED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_UNREGISTER_FAILED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_RESSTART_SIPSTACK_SUCCESS");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_RESSTART_SIPSTACK_FAIL");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_BOUND_SUCCESS");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_BOUND_FAILED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_SERVICE_START_SUCCESS");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_SERVICE_START_FAILED");
        // Registered on the application context so it is not tied to the calling activity. It is
        // unregistered again in onUnregistered, in onRegisterFailed or when the next call starts.
        activity.getApplicationContext().registerReceiver(sipReceiver, filter);
        sipReceiver.setListener(new ReceiverForSipService.SipServiceListener() {
            @Override
            public void onUnregisterFailed() {

            }

            @Override
            public void onUnregistered() {
                try {
                    if (HomeActivity.getInstance() != null && HomeActivity.getInstance().sipService != null) {
                        // When registration ends, a bound service is unbound and the polling timer
                        // cancelled.
                        if (dialerFlag) {
                            HomeActivity.getInstance().unbindService(HomeActivity.getInstance().sipServiceConnection);
                            dialerFlag = false;
                            autoScrollTimer.cancel();
                            autoScrollTask.cancel();
                            autoScrollTimer = null;
                            autoScrollTask = null;
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    if (sipReceiver != null) {
                        activity.getApplicationContext().unregisterReceiver(sipReceiver);
                        sipReceiver = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRegistered() {
                AppLogger.info("slizp", "ActivityDialer--onRegistered--bound:" + dialerFlag);
                isRegistered = true;
                // Dials when binding has already happened; forceCallCount keeps this from
                // repeating a call already placed by onBoundSuccess or the timer.
                if (dialerFlag && isRegistered && forceCallCount == 0) {
                    forceCallCount++;
                    InCallActivity inst = InCallActivity.getInstance();
                    if (inst != null) {
                        inst.showConnectedState();
                        placeSipCall2(currentNumber, activity);
                    }
                }
            }

            @Override
            public void onRegisterFailed() {
                if (HomeActivity.getInstance() != null && HomeActivity.getInstance().sipService != null) {
                    try {
                        if (dialerFlag) {
                            HomeActivity.getInstance().unbindService(HomeActivity.getInstance().sipServiceConnection);
                            dialerFlag = false;
                            autoScrollTimer.cancel();
                            autoScrollTask.cancel();
                            autoScrollTimer = null;
                            autoScrollTask = null;
                        }
                    } catch (Exception e) {
                    }
                }
                if (sipReceiver != null) {
                    activity.getApplicationContext().unregisterReceiver(sipReceiver);
                    sipReceiver = null;
                }
            }

            @Override
            public void onRestartSipStackSuccess() {

            }

            @Override
            public void onRestartSipStackFailed() {

            }

            @Override
            public void onBoundSuccess() {
                AppLogger.info("slizp", "ActivityDialer--onBoundSuccess--registered:" + isRegistered);
                dialerFlag = true;
                if (dialerFlag && isRegistered && forceCallCount == 0) {
                    forceCallCount++;
                    placeSipCall2(currentNumber, activity);
                }
            }

            @Override
            public void onBoundFailed() {

            }

            @Override
            public void onServiceStartSuccess() {
                // The first start notice switches to the SIP account and then binds, which leads
                // to onBoundSuccess; later notices in the same attempt are ignored.
                if (sRetryCount == 0) {
                    sRetryCount++;
                    AppLogger.info("slizp", "ActivityDialer--onStartServiceSuccess");
                    SipAccountConfig.switchSipAccount(activity, true);// 这里先切换过去
                    // 再bind服务(注册账号)
                    HomeActivity homeActivity = HomeActivity.getInstance();
                    if (homeActivity != null) {
                        Intent intent = new Intent(homeActivity, SipService.class);
                        HomeActivity.getInstance().bindService(intent, HomeActivity.getInstance().sipServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }

            @Override
            public void onServiceStartFailed() {

            }
        });
    }

    /**
     * Once per day, picks which announcement the header shows. Starting after the saved position,
     * it looks for a title found in neither the clicked-title file nor the read-names file,
     * wrapping round to the start. If there is none, it falls back to the first title not in the
     * read-names file, marked as already shown. The chosen position and flags are saved and
     * showAnnouncement refreshes the header.
     */
    private void checkUserAnnouncement() {
        SimpleDateFormat format = DateUtil.newChinaDateFormat("yyyy-MM-dd");
        long currentTime = System.currentTimeMillis();
        String date = format.format(new Date(currentTime));
        AppPreferences preferences = AppPreferences.getInstance();
        // Fixed-width yyyy-MM-dd strings sort the same way as their dates, so a greater value
        // means a new day.
        if (date.compareTo(preferences.getStringValue("KEY_DIALER_LAUNCH_TIME")) > 0) {
            // 新的一天开始，检查需要更新的内容
            preferences.setString("KEY_DIALER_LAUNCH_TIME", date);

            // 这里获取文件，遍历列表，然后遍历已读标识
            int name = preferences.getInt("KEY_USER_ANNOUNCEMENT_TOP_POS", -1);
            String titles = preferences.getStringValue("USER_ANNOUNCEMENT_TOP_TITLES");
            if (TextUtils.isEmpty(titles)) {
                titles = "";
            }
            String[] titleArr = titles.split(";");
            if (name != -1 && name < titleArr.length) {
                // 这里读取文件中缓存的名字
                String filePath = hostActivity.getFilesDir() + "/USER_ANNOUNCEMENT_TOP_NAME";
                List<String> nameLst = (List<String>) FileStore.readObjectAtPath(hostActivity, filePath);

                // 这里读取文件中已读的id
                filePath = hostActivity.getFilesDir() + "/USER_ANNOUNCEMENT_TOP_NAMES";
                List<String> namesLst = (List<String>) FileStore.readObjectAtPath(hostActivity, filePath);
                if (namesLst == null) {
                    namesLst = new ArrayList<String>();
                }
                if (nameLst == null) {
                    nameLst = new ArrayList<String>();
                }

                int show = -1;
                int firstUnreadPos = -1;
                String showTitle = null;// 第一个未读的公告的标题
                // Example: titles A, B, C with saved position 0 and B in the clicked file. At i =
                // 1, B is only in the clicked file, so it is kept as the fallback; at i = 2, C is
                // picked.
                for (int i = name + 1; i < titleArr.length; i++) {
                    String title = titleArr[i];
                    if (!TextUtils.isEmpty(title) && !namesLst.contains(title) && !nameLst.contains(title)) {
                        show = i;
                        break;
                    }
                    if (!TextUtils.isEmpty(title) && !namesLst.contains(title) && TextUtils.isEmpty(showTitle)) {
                        firstUnreadPos = i;
                        showTitle = title;
                    }
                }
                if (show != -1) {
                    preferences.setInt("KEY_USER_ANNOUNCEMENT_TOP_POS", show);
                    preferences.setBooleanObject("SHOW_USER_ANNOUNCEMENT_TOP", true);
                    preferences.setBooleanObject("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", false);
                    showAnnouncement();
                } else {
                    for (int i = 0; i <= name; i++) {
                        String title = titleArr[i];
                        if (!TextUtils.isEmpty(title) && !namesLst.contains(title) && !nameLst.contains(title)) {
                            show = i;
                            break;
                        }
                        if (!TextUtils.isEmpty(title) && !namesLst.contains(title) && TextUtils.isEmpty(showTitle)) {
                            firstUnreadPos = i;
                            showTitle = title;
                        }
                    }
                    if (show != -1) {
                        preferences.setInt("KEY_USER_ANNOUNCEMENT_TOP_POS", show);
                        preferences.setBooleanObject("SHOW_USER_ANNOUNCEMENT_TOP", true);
                        preferences.setBooleanObject("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", false);
                        showAnnouncement();
                    } else {
                        // No fully unseen title is left, so a clicked but unread one is shown with
                        // KEY_SHOWN_USER_ANNOUNCEMENT_TOP true, which puts the close icon in place
                        // of the red reminder.
                        if (!TextUtils.isEmpty(showTitle)) {
                            preferences.setInt("KEY_USER_ANNOUNCEMENT_TOP_POS", firstUnreadPos);
                            preferences.setBooleanObject("SHOW_USER_ANNOUNCEMENT_TOP", true);
                            preferences.setBooleanObject("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", true);
                            showAnnouncement();
                        } else {
                            preferences.setBooleanObject("SHOW_USER_ANNOUNCEMENT_TOP", false);
                            showAnnouncement();
                        }
                    }
                }
            }

        }
    }

    private void updateTextSizes() {
        titleView.setTextSize(compactLayout ? 15 : 18);
        titleView.getPaint().setFakeBoldText(true);
        addressText.setTextSize(compactLayout ? 26 : 28);
        float textSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
        int maxHintSize = compactLayout ? 10 : 12;
        // For font scales above 1.125 the hint shrinks to keep its size: 12 at scale 1.5 becomes
        // 12 / 1.5 * 1.125 = 9.
        if (textSize > 1.125f) {
            maxHintSize = (int) ((float) maxHintSize / textSize * 1.125);
        }
        addressHint.setTextSize(maxHintSize);
        tipText.setTextSize(compactLayout ? 14 : 16);
        digitLabel.setTextSize(compactLayout ? 14 : 16);
        letterLabel.setTextSize(compactLayout ? 14 : 16);
        durationText.setTextSize(compactLayout ? 14 : 16);
        newContactText.setTextSize(compactLayout ? 14 : 16);
        addContactText.setTextSize(compactLayout ? 14 : 16);
        numberInput.setTextSize(compactLayout ? 11 : 13);
    }

    /**
     * Offers sharing after a long enough call. As handleCallEnd passes them, the parameter named
     * title holds the share URL, originTitle the default URL and shareTitle the text title.
     */
    private static void showShareDialog(final Activity activity, final String rewardMins, final String callTime, final String hangUpText,
            final String title, final String originTitle,
            final String shareTitle, final String resShareImageUrl) {
        // Created for each dialog, so that its messages reach this activity. It moves share
        // callbacks onto this handler's thread. Code 0 starts the reward thread, 1 shows the
        // cancel toast, and 2 shows the failure text carried in msg.obj.
        sHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        new BaseActivity.RewardThread(activity, "11",
                                HomeTabType.DIALER.index).start();
                        break;
                    case 1:
                        WarningDialog.showToastWithAnim(activity, activity.getString(R.string.share_cancel), R.style.ToastAnim, 1);
                        break;
                    case 2:
                        String warning = (String) msg.obj;
                        WarningDialog.showToastWithAnim(activity, warning, R.style.ToastAnim, 1);
                        break;
                }
            }
        };

        final String content = activity.getString(R.string.congradulations);
        // The hint text carries the formatted call time and the reward minutes, and the OK button
        // repeats the reward.
        final String hint = activity.getString(R.string.hang_up_share_hint, callTime, rewardMins);
        final String okText = activity.getString(R.string.share_to_get_minutes, rewardMins);
        final String cancelText = activity.getString(R.string.cancel);

        int color = UiStyleUtils.getCurrentBaseColor(activity);
        WarningDialog shareDialog = new WarningDialog(activity, content, hint,
                okText, cancelText, true, false, true, 260, color,
                true, true);
        shareDialog.show();
        shareDialog.setOkWithViewListener(new WarningDialog.OnClickOkBtnListener2() {
            @Override
            public void onClickOkBtn(View view) {
                // A cached local share image is used when one exists; the remote image URL is set
                // in either case.
                File file = FileStore.findCacheFile(activity, "share_default_image");
                String path;
                if (file != null) {
                    path = file.getAbsolutePath();
                } else {
                    path = "";
                }
                ShareContent shareContent = new ShareContent();
                shareContent.setTitle(shareTitle);
                shareContent.setTitleUrl(title);
                shareContent.setOriginTitleUrl(originTitle);
                shareContent.setText(hangUpText);
                shareContent.setSite(activity.getString(R.string.app_name));
                shareContent.setSiteUrl(title);
                if (!TextUtils.isEmpty(path)) {
                    shareContent.setImagePath(path);
                }
                shareContent.setImageUrl(resShareImageUrl);
                SharePopup sharePopup = new SharePopup(activity,
                        1, shareContent);
                sharePopup.showAt(view);
                // SharePopup reports an error through onShareComplete(code, message), a finished
                // share through onCancel() and a cancelled one through onShareFailed().
                sharePopup.setListener(new SharePopup.OnShareListener() {

                    @Override
                    public void onShareComplete(String platform, String msg) {
                        Message message = sHandler.obtainMessage();
                        message.what = 2;
                        message.obj = activity.getString(R.string.share_failure, msg);
                        sHandler.sendMessage(message);
                    }

                    @Override
                    public void onCancel() {
                        sHandler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onPlatformSelected(String platform) {
                    }

                    @Override
                    public void onShareFailed() {
                        sHandler.sendEmptyMessage(1);
                    }

                });
            }
        });
    }

    /**
     * Shows the call list when it has rows, and otherwise the banner pages, which are built on
     * first use. The auto-advance (code 2) is armed only when none is pending, so repeated
     * refreshes do not restart its 8000 ms delay.
     */
    private void updateCallLogView() {
        if (emptyContactLayout != null) {
            emptyContactLayout.setVisibility(View.GONE);
        }
        if (callLogItems.size() <= 0) {
            // 显示提示页面
            recentList.setVisibility(View.GONE);
            contactList.setVisibility(View.GONE);
            if (bottomBar == null) {
                initRemindPages();
            }
            bottomBar.setVisibility(View.VISIBLE);
            countText.setText(getString(R.string.your_calllog_priority_is_ban));
            if (!uiHandler.hasMessages(NOTIFY_UPATE_PPD_PAGE)) {
                uiHandler.removeMessages(NOTIFY_UPATE_PPD_PAGE);
                uiHandler.sendEmptyMessageDelayed(NOTIFY_UPATE_PPD_PAGE, 8000);
            }
        } else {
            recentList.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
                if (uiHandler.hasMessages(NOTIFY_UPATE_PPD_PAGE)) {
                    uiHandler.removeMessages(NOTIFY_UPATE_PPD_PAGE);
                }
            }
        }
    }

    /**
     * Shows the search results or the no-match menu and creates the adapter once; later updates
     * notify it and return to the top. The banner is hidden and its auto-advance removed.
     */
    private void updateContactView() {
        if (contacts.size() <= 0) {
            recentList.setVisibility(View.GONE);
            contactList.setVisibility(View.GONE);
            emptyContactLayout.setVisibility(View.VISIBLE);
        } else {
            recentList.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
            emptyContactLayout.setVisibility(View.GONE);
        }

        if (contactAdapter == null) {
            contactAdapter = new SearchContactAdapter();
            contactList.setAdapter(contactAdapter);
        } else {
            contactAdapter.notifyDataSetChanged();
            contactList.setSelection(0);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
            uiHandler.removeMessages(NOTIFY_UPATE_PPD_PAGE);
        }
    }

	/**
	 * SIP path: asks for microphone and phone-state permission, plus SIP permission when
	 * KEY_BOL_NEED_SIP_HINT is set, then calls placeCall. The second callback still dials when the
	 * two required permissions are granted, so a refused SIP permission does not block the call.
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

		// The request code depends on the calling screen: 4 for contact detail, 5 for call-log
		// search and 1 for the rest.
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
				if (PermissionUtils.checkPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE })) {
					placeCall(activity, number);
				}
			}
		}, permissions);
	}

	/**
	 * Normalizes the number in the same way as the callback path, updates the area-code reminder,
	 * opens InCallActivity with the number and then starts the SIP attempt.
	 */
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
		if (areaCodeType != 0) {
			if (cleanNumber.startsWith("0") && !cleanNumber.startsWith("00")) {
				appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 2);
			} else {
				appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 1);
			}

		}

		clearDialerInput();
		Intent intent = new Intent(activity, InCallActivity.class);
		intent.putExtra("call_number", cleanNumber);
		activity.startActivity(intent);

		placeSipCall(cleanNumber, activity);
	}

	/**
	 * Callback path. While KEY_BOL_REMIND_CALLBACK is set, only a reminder is shown; its OK clears
	 * the flag and calls this method again. That second call asks for contacts, location and
	 * phone-state permissions before dialNumber opens the waiting screen.
	 */
	public static void startCallback(final String number, final Activity activity) {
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
		// The rationale texts line up by index with the four permissions. The fallback callback
		// dials when location and phone state are granted, even if contacts access was refused.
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
		// Starts the banner pulse after 100 ms, then the auto-advance when the log is empty and
		// the dots exist.
		scheduleBannerPulse(100);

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
				// Backup hint state: 0 asks the server, and a result code "0" with no
				// contactsCount sets 1. The UI step shows the hint for 1 and stores 2, so the hint
				// appears only once.
				int hintcontactbagValue = prefs.getIntWithDefault("KEY_INT_HINT_CONTACT_BAK");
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
							AppPreferences.getInstance().setInt("KEY_INT_HINT_CONTACT_BAK", 2);
						}
					}
				});
			};
		}.start();
		// The auto-backup only proceeds when KEY_BOL_CHECK_AUTOBACKUP is set, and it clears that
		// flag on entry.
		new Thread() {
			public void run() {
				autoBackupContacts("");
			};
		}.start();
		// The more-button badge follows KEY_REMIND_TO_CLICK_NUMPAD, which the backup dialog sets
		// and the more button clears.
		boolean visible = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_NUMPAD");
		UiStyleUtils.setBadgeStyle(hintText, hostActivity, compactLayout, visible);

	}

	/**
	 * Parses the call duration, decides between the share dialog, the area-code prompt, the hangup
	 * dialog and a callback offer, then toggles the dialer. Any exception ends the whole method
	 * through the outer catch, which logs it.
	 */
	public static void handleCallEnd(final Activity activity, String formattedDuration, final String number) {
		try {
			boolean showShareDialog = false;
			float durationMinute = 0;
			// Parses h:m:s from the right with units of 1/60, 1 and 60 minutes. For "1:05", 05
			// adds 0.083 and 1 adds 1, giving 1.083 minutes and the text "1", the minute unit,
			// "05" and the second unit; zero parts are left out of the text. A value with four
			// parts runs past the three units and ends in the outer catch.
			if (StringMatcher.matchesRegex("(\\d+:)*\\d+", formattedDuration)) {
				String[] timeParts = formattedDuration.split(":");
				if (timeParts.length > 0) {
					float[] unit = { 1 / 60f, 1, 60 };
					String[] unitDisplay = new String[] { activity.getString(R.string.unit_second), activity.getString(R.string.unit_minute),
							activity.getString(R.string.unit_hour) };
					String durationText = "";
					int u = 0;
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
							// The share dialog appears only when
							// SHARE_HUNGUP_PRAISE_CALL_DURATION_MIN is configured and the call
							// lasted at least that many minutes.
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
								// The #inviteCode# placeholder is filled in both URLs, and only
								// when an invite code exists.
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
			// Same monitor as showCallbackReminder, so the two end-of-call paths do not
			// interleave.
			synchronized ("lock_callback_ad") {
				if (showShareDialog) {
					setSdialerVisible(true);
				} else {

					// 是否展示绑定区号提示
					AppPreferences appPrefs = AppPreferences.getInstance();
					// The area-code prompt is shown only when no share dialog was, and it marks
					// the hangup dialog as handled.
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
						// Whole days since the account was created, truncated: 36 hours gives 1.
						accountCreateDays = (int) ((System.currentTimeMillis() - begin) / (24 * 60 * 60 * 1000));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 广告限制依据
				int limitDays, limitCallTime, vipLevel;
				boolean useJobVip;
				// These defaults apply when parameters are missing or unparsable. Parsing stops at
				// the first failure, which leaves the later values at their defaults, and
				// limitDays 10000 keeps the VIP callback off unless the parameter is set.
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
				// Passes 24 * 60 = 1440 minutes, the last day, with free type 1.
				int dailyTotalCallDuration = db.countRecentCallsByFreeType(24 * 60, 1);
				boolean isChargedVipCallback = false;
				// The VIP callback offer needs a call shorter than 10 seconds,
				// SHOW_CALLBACK_WHEN_FINISH "1", daily usage within the limit, an account old
				// enough, the VIP option on, a VIP level above 0 and an app locale equal to
				// Locale.CHINA.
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
							// Minutes are rounded up, so 1.083 becomes 2; the number is passed
							// only for the VIP callback, which is then not offered a second time
							// below.
							sHangupDialog.updateDialogContent((int) Math.ceil(durationMinute), isChargedVipCallback ? number : "");
							sHangupDialog.showDialog();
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
				// Every path through the method ends by flipping the pad's visibility.
				ActivityDialer.getInstance().toggleDialer();
			}
		} catch (Exception exception) {
			AppLogger.error("other", "", exception);
		}
	}

	public static void finishCallWithWarning(final Activity activity, final String duration,
			final String number, boolean prompt) {
		// With prompt set (a recorded call), a fixed backup notice comes first and handleCallEnd
		// runs when the notice is dismissed.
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
					handleCallEnd(activity, duration, number);
				}
			});
			dg.show();
		}
	}

	/**
	 * System call. Updates the area-code reminder, starts the floating caller box when it is
	 * enabled, puts the area code in front of short local numbers and fires ACTION_CALL through a
	 * PendingIntent when CALL_PHONE and its app-op allow it. Otherwise it requests CALL_PHONE with
	 * code 0 and places no call.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void dialNumber(final Activity activity, String number) {
		String finalNumber = StringMatcher.digitsOnlyWithPlus(number);
		ActivityDialer.clearDialerInput();
		AppPreferences appPrefs = AppPreferences.getInstance();
		if (appPrefs.getIntWithDefault("KEY_REMIND_TO_SET_AREACODE")!=0) {
			if (finalNumber.startsWith("0")
					&& !finalNumber.startsWith("00")) {
				appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 2);
			}else{
				appPrefs.setInt("KEY_REMIND_TO_SET_AREACODE", 1);
			}
		}
		boolean showFloat = AppPreferences.getInstance().getBooleanWithDefault(
				"KEY_SHOW_FLOATING");
		if (showFloat) {
			boolean canDrawOverlay = PermissionUtils.canDrawOverlay(activity);
			// Below API 25 the box starts without the overlay check. When the check fails, the
			// open-permission hint keeps appearing until the user taps its cancel button.
			if (canDrawOverlay
					|| android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
				Intent intent = new Intent(activity, FloatingBoxService.class);
				boolean checkPermissionAndOps = PermissionUtils
						.checkPermissionsAndOps(
								MyApplication.getAppContext(),
								new String[] { Manifest.permission.READ_CONTACTS },
								new String[] { ApiUtil.getReadContactsAppOp() });
				// The box gets the contact name only with contacts access; otherwise it shows the
				// number.
				if (checkPermissionAndOps) {
					//有联系人权限就给联系人名
					String contactsName = ContactsWrapper.getInstance()
							.getContactNameByNumber(activity, finalNumber);
					intent.putExtra("KEY_NAME", contactsName);
				} else {
					//没权限就给号码
					intent.putExtra("KEY_NAME", finalNumber);
				}
				activity.startService(intent);
			} else if(AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_OPEN_POPUP_HINT")) {
				//需要但没有权限
				String not_remind = activity.getString(R.string.not_remind);
				String go_to_open = activity.getString(R.string.go_to_open);
				String call_note_open_author = activity.getString(R.string.call_note_open_author);
				String hint = activity.getString(R.string.hint);
				WarningDialog dialog = new WarningDialog(activity, hint, call_note_open_author, go_to_open, not_remind);
				dialog.show();
				dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
					
					@Override
					public void onClickOkBtn() {
						PermissionUtils.requestOverlayPermission(activity,
								-1);
					}
				});
				dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
					
					@Override
					public void onClickCancelBtn() {
						AppPreferences.getInstance().setBooleanObject(
								"KEY_SHOW_OPEN_POPUP_HINT", false);
					}
				});
				
			}
		} 
		String phoneNumber = finalNumber;
		// Numbers of 5 to 8 digits that start with none of "400", "00" and "1" get the stored area
		// code in front: "56781234" becomes the area code followed by "56781234", while "12345"
		// stays as it is.
		if (finalNumber.length() > 4 && finalNumber.length() < 9 && !finalNumber.startsWith("400") && !finalNumber.startsWith("00") && !finalNumber.startsWith("1") ) {// 短号码前补上区号
			phoneNumber = AppPreferences.getInstance().getAreaCode()
					+ finalNumber;
		}
		String[] checkPermissions = new String[] { Manifest.permission.CALL_PHONE };
		String[] PermissionsOrOps = new String[] { ApiUtil.getCallPhoneAppOp() };
		boolean checkPermission = PermissionUtils.checkPermissionsAndOps(
				activity, checkPermissions, PermissionsOrOps);
		if (checkPermission) {
			try {
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.fromParts("tel",
						phoneNumber, null);
				intent.setData(data);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						activity, 0, intent, 0);
				pendingIntent.send();
			} catch (Exception e) {
				AppLogger.error("other", "", e);
			}
		} else {
			ActivityCompat.requestPermissions(activity, checkPermissions, 0);
		}
	}

	/**
	 * 添加拨号快捷方式
	 * @param dialNumber
	 * @param dialName
	 */
	private void addCallShortcut(String dialName, String dialNumber) {
		// Sends the launcher install-shortcut broadcast with the name, a call icon and a CALL
		// intent for the number; the duplicate extra set to false asks the launcher not to add it
		// twice.
		Intent shortcutIntent = new Intent();
		shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutIntent.putExtra("duplicate", false);
		// 需要现实的名称
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, dialName);
		// 快捷图片
		Bitmap dialbtn = BitmapFactory.decodeResource(getResources(),
				R.drawable.dialer_shortcut_call);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, dialbtn);
		// 点击快捷图片，运行的程序主入口
		
		Intent intent = new Intent();
		intent.setAction("android.intent.action.CALL");
		Uri data = Uri.parse("tel:" + dialNumber);
		intent.setData(data);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		
		// 发送广播
		hostActivity.sendBroadcast(shortcutIntent);

	}

	/**
	 * After the contacts and shortcut permissions (request 103), installs a launcher shortcut that
	 * opens the contact by its lookup URI. A contact id of -1 shows a dialog that leads to the app
	 * settings, and contacts not loaded yet only produce a loading toast.
	 */
	private void addContactShortcut(final String dialName,
			final String dialNumber) {

		String warning_contact_permis = getString(R.string.warning_contact_permis);
		String warning_shorcut_permis = getString(R.string.warning_shorcut_permis);
		PermissionCallbacks.requestPermissionsWithRationale(getActivity(), 103, 
				new String[]{warning_contact_permis,warning_shorcut_permis}, new Runnable() {
					@Override
					public void run() {
						synchronized ("t9ContactsLoaded") {
							if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
								Intent shortcutIntent = new Intent();
								shortcutIntent
										.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
								// 不允许重复创建
								shortcutIntent.putExtra("duplicate", false);
								// 需要现实的名称
								shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
										dialName);
								// 快捷图片
								Bitmap dialbtn = BitmapFactory.decodeResource(
										getResources(),
										R.drawable.dialer_shortcut_contact);
								shortcutIntent
										.putExtra(Intent.EXTRA_SHORTCUT_ICON, dialbtn);
								// 点击快捷图片，运行的程序主入口

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								int contactId=ContactsHelper.getInstance().getContactId(dialName, dialNumber);
								if (contactId==-1) {
										WarningDialog dialog = new WarningDialog(hostActivity, getString(R.string.hint), 
												getString((R.string.warning_contact_not_exist)), 
												getString((R.string.warning_open)), 
												getString((R.string.warning_cancel)), true, true, true, 260, UiStyleUtils.getCurrentBaseColor(hostActivity),false,false);
										dialog.show();
										dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
											@Override
											public void onClickOkBtn() {
												ApiUtil.openAppDetailSettings(hostActivity, hostActivity.getPackageName(), hostActivity.getString(R.string.app_name),-1);
											}
										});
										return;
									}
								Uri uri = ContentUris.withAppendedId(
										ContactsContract.Contacts.CONTENT_URI,
										contactId);

								intent.setData(ContactsContract.Contacts.getLookupUri(
										hostActivity.getContentResolver(), uri));
								shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
										intent);
								// 发送广播
								hostActivity.sendBroadcast(shortcutIntent);
							}else {
								WarningDialog.showToastWithAnim(hostActivity, getString(R.string.loading), R.style.ToastAnim, 1);	
							}
						}
					}
				}, new Runnable() {
					@Override
					public void run() {
					}
				}, 
				new String[]{Manifest.permission.READ_CONTACTS, ApiUtil.getInstallShortcutPermission()});
	}

	/**
	 * Dials through the bound SIP service with the first account id in the SIP account table,
	 * after adding a digit prefix. With country code "86", international numbers (00 or + but not
	 * 0086 or +86) get 7; the rest get 8 when pref_choose_tc_key is "1" or FORCE_SHOW_NUMBER is
	 * set, else 9, without doubling a digit already there. Other countries get 7 for international
	 * numbers and 9 otherwise. Without an account no call is made.
	 */
	private static void placeSipCall2(String number,final Activity activity) {
		AppLogger.info("slizp", "ActivityDialer--afterRegistered--number:" + number);

		if(HomeActivity.getInstance() == null) {
			WarningDialog.showToastWithAnim(activity, activity.getString(R.string.app_error), R.style.ToastAnim, 1);	
			return;
		}
		if(HomeActivity.getInstance().sipService == null) {
			WarningDialog.showToastWithAnim(activity, activity.getString(R.string.sip_not_start), R.style.ToastAnim, 1);	
			return;
		}
		
		Long accountId = -1L;

		// Only the first row is read, and the cursor is closed on both branches.
		Cursor sipProviderCursor = activity.getContentResolver().query(
				SipProfile.ACCOUNT_URI,
				new String[] { SipProfile.FIELD_ID },
				null, null, null);
		if (sipProviderCursor != null) {
			if (sipProviderCursor.getCount() > 0) {
				try {
					sipProviderCursor.moveToFirst();
					accountId = sipProviderCursor.getLong(sipProviderCursor
							.getColumnIndex(SipProfile.FIELD_ID));
				} catch (Exception e) {
				} finally {
					sipProviderCursor.close();
				}

			} else {
				sipProviderCursor.close();
			}

		}
		if(AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")){
			// For example "0044123" becomes "70044123", while "+86123" takes the else branch.
			if ((number.startsWith("00") || number.startsWith("+")) && !((number.startsWith("0086")||number.startsWith("+86")))) {
				number = "7" + number;
			}else {
				String pref_choose_tc_key = AppPreferences.getInstance().getStringWithDefault("pref_choose_tc_key");
				boolean bolShowNumber = AppPreferences.getInstance().getBooleanWithDefault("FORCE_SHOW_NUMBER");
				if (pref_choose_tc_key.equals("1") || bolShowNumber) {
					String Callin_number = "8";
					if (TextUtils.isEmpty(Callin_number)) {
						
					} else {
						if (number.startsWith("8")) {

						} else {
							number = Callin_number + number;
						}
					}
				} else {
					String Callback_number = "9";
					if (TextUtils.isEmpty(Callback_number)) {

					} else {
						if (number.startsWith("9")) {

						} else {
							number = Callback_number + number;
						}
					}
				}
			}
		} else {
			if ((number.startsWith("00") || number.startsWith("+")) && !((number.startsWith("0086")||number.startsWith("+86")))) {
				number = "7" + number;
			}else {
				number = "9" + number;
			}
		}
		
		if (accountId >= 0) {
			try {
				int accId = (int) (long) accountId;
				AppLogger.info("slizp", "ActivityDialer--before" +
						" makeCall--accountId:" + accId + ",toCall:"
						+ number);
				// The long id is narrowed to int for makeCall; a RemoteException is dropped.
				HomeActivity.getInstance().sipService.makeCall(number, accId);
			} catch (RemoteException e) {
			}

			return;
		}
	}

	/**
	 * Backs up contacts to the server when KEY_BOL_CHECK_AUTOBACKUP is set and auto-backup is on;
	 * the flag is cleared on entry, so each setting gives one run. A reported duplicate name stops
	 * the run with a dialog. Otherwise the whole list is uploaded in pages of 100 the first time,
	 * or when a full re-upload is flagged, and later runs send only new or changed contacts.
	 * lastNamedId goes to the contacts query so a run can continue past an ignored duplicate.
	 */
	private void autoBackupContacts(final String lastNamedId){
		synchronized (StringMatcher.AUTO_BACKUP_ACTION) {
			boolean checkAutoBackup = AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_CHECK_AUTOBACKUP"); 
			if (checkAutoBackup) {
				AppPreferences.getInstance().setBooleanObject("KEY_BOL_CHECK_AUTOBACKUP", false);
				boolean autoBackupContact = AppPreferences.getInstance().isAutoBackupContact();
				if (autoBackupContact) {
					String[] warning = {getString(R.string.warning_autoback_permis)};
					PermissionCallbacks.requestPermissionsWithRationale(getActivity(), 104, warning, new Runnable() {
						@Override
						public void run() {
							Thread thr = new Thread(){
								@Override
								public void run() {
									HashMap<String, IFSinContact> ownContentMap = null;
									// Local snapshot of the last successful upload; a missing file
									// or another type leaves it null, which forces the full
									// upload.
									Object readObjectFile = FileStore.readObjectFile(FileStore.getFilesDirFile("if", "contact", "", true));
									if (readObjectFile!=null&&(readObjectFile instanceof HashMap)) {
										ownContentMap = (HashMap<String, IFSinContact>) readObjectFile;
									}
									SparseArray<Object> contactsData = InitService.queryContacts(0, announcementNames, true, lastNamedId);
									Object object = contactsData.get(5);
									// Index 5 holding 0 with a name at index 6 means a duplicate
									// name was found; index 7 holds the id used to resume.
									if (object!=null&&(object instanceof Integer)&&(Integer)object == 0) {
										final String dupName =(String) contactsData.get(6);
										final String dupLastNamedId =(String) contactsData.get(7);
										if (!TextUtils.isEmpty(dupName)) {
											hostActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													String cancelText = getString(R.string.bakcontact_dup_contact_ignore);
													String okText = getString(R.string.bakcontact_dup_contact_go_handle);
													String infoText = getString(R.string.bakcontact_dup_contact_when_autobak, dupName);

													ApiUtil.copyToClipboard(hostActivity, dupName);
													WarningDialog dialog = new WarningDialog(hostActivity, getString(R.string.hint), 
															infoText, 
															okText, 
															cancelText, true, true, true, 260, UiStyleUtils.getCurrentBaseColor(hostActivity),true,true);
													dialog.show();
													// Handling it sets the flag again and opens contacts
													// as request 6; onActivityResult then sends message
													// 7, which starts the backup again.
													dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
														@Override
														public void onClickOkBtn() {
															AppPreferences.getInstance().setBooleanObject("KEY_BOL_CHECK_AUTOBACKUP", true);
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.setData(ContactsContract.Contacts.CONTENT_URI);
															startActivityForResult(intent, 6);
														}
													});
													dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
														@Override
														public void onClickCancelBtn() {
															// Ignoring adds the name to announcementNames and
															// resumes at once from the id before the duplicate,
															// so "120" becomes "119".
															announcementNames.add(dupName);
															AppPreferences.getInstance().setBooleanObject("KEY_BOL_CHECK_AUTOBACKUP", true);
															new Thread(){
																@Override
																public void run() {
																	String backupId="";
																	try {
																		int previousId = Integer.valueOf(dupLastNamedId)-1;
																		backupId = String.valueOf(previousId);
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																	autoBackupContacts(backupId);
																}
															}.start();
														}
													});
												}
											});
											return;
										}
									}
									@SuppressWarnings("unchecked")
									final HashMap<String, IFSinContact> contactsMap =(HashMap<String, IFSinContact>) contactsData.get(0);
									if (contactsMap==null) {
										return;
									}
									boolean wholeBackAgain = AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_NEW_VERSION_WHOLE_BACK_AGAIN"); 
									if (ownContentMap ==null || wholeBackAgain) {//本地没有ownContentMap或者wholeBackAgain标记为true则备份全部
										if(contactsMap.size() > 0) {
											final ArrayList<IFSinContact> contactList = new ArrayList<IFSinContact>();
											Collection<IFSinContact> values = contactsMap.values();
											int currentPage = 0;
											for (IFSinContact contact : values) {
												contactList.add(contact);
											}
											int pageSize=100;
											int total=contactsMap.size();
											// The page count is rounded up: 250 contacts give 3
											// pages, covering indexes 0-99, 100-199 and 200-249.
											int totalPageCount = (int) Math.ceil(total / ((pageSize * 1.0f)));
											while (currentPage < totalPageCount) {
												List<IFSinContact> subList = contactList.subList(currentPage * pageSize, Math.min(contactsMap.size(), (currentPage + 1) * pageSize));
												final ArrayList<IFSinContact> list = new ArrayList<IFSinContact>(subList);
												String jsonStr = ApiClient.getErrorHelper().mergeContacts(list, null);
												// An empty reply, or a result other than "0", ends
												// the run with no snapshot written, so the next run
												// uploads everything again.
												if (TextUtils.isEmpty(jsonStr)) {//返回的jsonStr为空 上传时出现错误
													return;
												}
												try {
													JSONObject jsonObject = new JSONObject(jsonStr);
													if (jsonObject.getString("resultCode").equals("0")) {//successfully
														// The snapshot is written and the full-upload flag
														// cleared only after the last page succeeds.
														if(currentPage != totalPageCount -1) {
															currentPage = currentPage + 1;
															continue;
														} 
														
														AppPreferences.getInstance().setBooleanObject("KEY_BOL_NEW_VERSION_WHOLE_BACK_AGAIN", false);
														FileStore.writeObjectToFile(contactsMap, FileStore.getFilesDirFile("if", "contact", "", true));
														currentPage = currentPage + 1;

													}else {//上传失败
														String reason = jsonObject.getString("reason");
														return;
													}
												} catch (Exception e) {
													e.printStackTrace();
													//未上传成功
													return;
												}
											}
										}
									}else {//本地已有备份记录
										//只上传新增或有变化的联系人
										ArrayList<IFSinContact> contactList =new ArrayList<IFSinContact>();
										ArrayList<IFSinContact> oldContactList =new ArrayList<IFSinContact>();
										Set<String> keySet = contactsMap.keySet();
										for (String contactKey : keySet) {
											IFSinContact contentDetail = contactsMap.get(contactKey);
											IFSinContact contentDetailFromLocal = ownContentMap.get(contactKey);
											if (contentDetailFromLocal==null) {//本地不存在，作为新联系人上传
												contactList.add(contentDetail);
											}else {
												// Changed contacts are detected by comparing
												// toString output; the old version is sent alongside
												// the new one.
												if (contentDetailFromLocal.toString().equals(contentDetail.toString())) {//本地已经存在，且内容相同，不操作
													continue;
												}else {
													oldContactList.add(contentDetailFromLocal);
													contactList.add(contentDetail);
													ownContentMap.remove(contactKey);
												}
											}
										}
										//没有需要上传的联系人则不上传
										if(contactList.size() > 0) {
											String jsonStr = ApiClient.getErrorHelper().mergeContacts(contactList, oldContactList);
											try {
												if(!TextUtils.isEmpty(jsonStr)){
													JSONObject jsonObject = new JSONObject(jsonStr);
													if (jsonObject.getString("resultCode").equals("0")) {//上传成功
														FileStore.writeObjectToFile(contactsMap, FileStore.getFilesDirFile("if", "contact", "", true));
														// Counts for the toast: changed contacts are the
														// size of the old list, new ones are the rest, and
														// count is the server total; the toast stays for
														// 4000 ms.
														final int upgradeCount = oldContactList.size();
														final int newUpgradeCount = contactList.size() - upgradeCount;
														//解析出后台共备份联系人的个数
														final int count = jsonObject.optInt("contactsCount");
														ThreadManager.getInstance().runOnUiThread(new Runnable() {
															@Override
															public void run() {
																String backcontact_auto_backup_result = getString(R.string.bakcontact_auto_backup_result, String.valueOf(upgradeCount), String.valueOf(newUpgradeCount) ,String.valueOf(count));
																final WindowToast wt = new WindowToast(MyApplication.getAppContext(), backcontact_auto_backup_result);
																wt.show();
																new Timer().schedule(new TimerTask() {
																	@Override
																	public void run() {
																		wt.dismiss();
																	}
																}, 4000);
																
															}
														});
													
													} 
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							};
							thr.start();
						}
					}, null, new String[]{Manifest.permission.READ_CONTACTS});
				}
			}
		}
		
	}

    /**
     * Adapter over contacts. getCount and getView lock "SearchContacts" like DialerThread, so the
     * list is not replaced during a bind. The name, number and location fields are scratch
     * storage; each row binds through its own holder.
     */
    private class SearchContactAdapter extends BaseAdapter {

        private TextView nameText ,numberText,locationText;
        private ImageView avatarView;
        private ContactItemHolder holder;

        @Override
        public int getCount() {
            synchronized ("SearchContacts") {
				return contacts.size();
			}
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            synchronized ("SearchContacts") {
				if (convertView == null) {
					convertView = View.inflate(hostActivity, R.layout.listview_searchcontact_item, null);
					nameText = (TextView) convertView.findViewById(R.id.mtv_name);
					numberText = (TextView) convertView.findViewById(R.id.mtv_number);
					locationText = (TextView) convertView.findViewById(R.id.mtv_guishudi);
					avatarView = (ImageView) convertView.findViewById(R.id.iv_detail);
					holder = new ContactItemHolder();
					holder.titleText = nameText;
					holder.subtitleText = numberText;
					holder.avatarView = avatarView;
					holder.detailText = locationText;
					convertView.setTag(holder);
					itemHolders.add(holder);
					ApiUtil.setViewBackground(convertView, UiStyleUtils.createPressedRoundSelector(Color.WHITE, 0x11000000, 0));
				} else {
					holder = (ContactItemHolder) convertView.getTag();
				}

				// contacts may have shrunk since the count was taken, so rows past its end keep
				// their old text.
				if (position < contacts.size()) {
					final Contacts contact = contacts.get(position);
					final String number = contact.getPhoneNumber();
					final String contactName = contact.getName();
					SpannableStringBuilder builder = new SpannableStringBuilder();
					// Name matches highlight the matched name positions. Number matches show the
					// plain name and pass the keyword to AddressLookupTask, which highlights the
					// formatted number.
					switch (contact.getSearchByType()) {
						case SearchByName:
							Spanned ssb = ViewUtil.getTextHighlight(contactName, contact.getMatchPositions(), themeColor);
							holder.titleText.setText(ssb);
							new AddressLookupTask(null, holder.detailText, holder.subtitleText, number).execute();
							break;
						case SearchByPhoneNumber:
							StringBuilder mk = contact.getMatchKeywords();
							String matchingKeyword = mk.toString();
							ssb = ViewUtil.getTextHighlight(number, matchingKeyword, themeColor);
							holder.titleText.setText(contactName);
							new AddressLookupTask(matchingKeyword, holder.detailText, holder.subtitleText, number).execute();
							break;
					}

					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setDialerVisible(false);

                            // Here the first-launch check comes before the number check, unlike
                            // onNumberClick.
                            if (!AppPreferences.getInstance().getBooleanWithDefault("first_launch_suceeded_once_key")) {
                                getActivity().startActivity(new Intent(getActivity(), EntryActivity.class));
                                getActivity().overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
                            } else {

                                // Domestic numbers with direct dial enabled become system calls,
                                // through CallNationalDialog when the NOTICE preference is unset
                                // and extended mode is on; all other numbers use the dial-method
                                // popup.
                                if (!StringMatcher.isInternationalNumber(number) && com.obvetro.mythcall.utils.FeatureFlags.isDirectDialEnabled()) {
                                    if (!(Boolean) SharedPrefsHelper.get(getActivity(), com.obvetro.mythcall.utils.PrefKeys.NOTICE.KEY, Boolean.FALSE) && com.obvetro.mythcall.utils.FeatureFlags.isExtendedMode()) {
                                        new CallNationalDialog(getActivity(), new CallNationalDialog.OnOkListener() {
                                            @Override
                                            public void onOk() {
                                                dialNumber(getActivity(), number);
                                            }
                                        }).show();
                                    } else {
                                        dialNumber(getActivity(), number);
                                    }

                                } else {
                                    if (contactMenu == null) {
                                        contactMenu = new DialMethodPopup(hostActivity, number, themeColor);
                                    }
                                    contactMenu.show(v, number);
                                }

                            }

                        }
					});

					holder.avatarView.setImageBitmap(defaultBitmap);
					holder.avatarView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							synchronized ("t9ContactsLoaded") {
								if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
									Intent intent = new Intent(hostActivity, ActivityContactDetail.class);
									int themeColor = ActivityDialer.this.themeColor;
									String contactId = String.valueOf(ContactsHelper.getInstance().getContactId(contactName, number));
									Bundle b = new Bundle();
									b.putString(BroadcastKeys.EXTRA_CONTACT_ID, contactId);
									b.putInt(BroadcastKeys.EXTRA_CONTACT_COLOR, themeColor);
									b.putString(BroadcastKeys.EXTRA_CONTACT_NUMBER, number);
									intent.putExtras(b);
									startActivity(intent);
								}
							}
						}
					});
                }

                holder.titleText.setTextSize(compactLayout ? 14 : 16);
                holder.subtitleText.setTextSize(compactLayout ? 10 : 12);
                holder.detailText.setTextSize(compactLayout ? 10 : 12);
            }
            return convertView;
        }
    }

    private class ContactItemHolder {
        private TextView titleText, subtitleText, detailText;
        private ImageView avatarView;
    }

    // Looks up the number's location and formatted form and shows them in the given views
    public class AddressLookupTask extends AsyncTask<Void, Void, Map<String, String>> {
        private TextView locationView;
        private TextView localView;
        private String keyword, number, suffix;
        private boolean showSuffix, highlight, withBrackets = true;
        private AddressText addressInput = null;

        /**
         * List-row form: localView gets the location in brackets and locationView the formatted
         * number plus suffix.
         */
        public AddressLookupTask(TextView localView, TextView locationView, String number, String suffix) {
            super();
            this.localView = localView;
            this.number = number;
            this.locationView = locationView;
            this.suffix = suffix;
            showSuffix = true;
            highlight = false;
        }

        /**
         * Search-result form: the formatted number in locationView is highlighted by keyword, or
         * shown plain when the keyword is empty.
         */
        public AddressLookupTask(String keyword, TextView localView, TextView locationView, String number) {
            super();
            this.localView = localView;
            this.number = number;
            this.locationView = locationView;
            this.keyword = keyword;
            showSuffix = false;
            highlight = true;
        }

        /**
         * Pad form: the location goes into localView without brackets and addressInput is
         * rewritten with the formatted number; neither the suffix nor the highlight step runs.
         */
        public AddressLookupTask(TextView localView, AddressText addressText, String number) {
            super();
            this.localView = localView;
            this.number = number;
            this.withBrackets = false;
            this.addressInput = addressText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            Map<String, String> addressResponse = new HashMap<String, String>();
            // parseHeaders returns a map that onPostExecute reads by the keys "local" and
            // "formattedNumber".
            return ApiClient.getErrorHelper().parseHeaders(number);
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);
            // The result is dropped once the fragment is unusable, since getString and the views
            // need it.
            if (ApiUtil.isFragmentUnusable(ActivityDialer.this)) {
                return;
            }
            // Any call-log row lookup closes the loading toast shown by DialerHandler case 3.
            if (showSuffix && dialerKeyboard != null && dialerKeyboard.isShowing()) {
                dialerKeyboard.dismiss();
            }
            if (localView != null) {
                String local;
                // A missing or empty location shows the unknown_local text.
                if (map.containsKey("local")) {
                    local = map.get("local");
                    if (local.equals("")) {
                        local = getString(R.string.unknown_local);
                    }
                } else {
                    local = getString(R.string.unknown_local);
                }

                if (addressInput != null) {
                    // For the pad only, the three fixed words are removed from the location unless
                    // it contains the localized china string.
                    if ((local.contains("联通") || local.contains("电信") || local.contains("移动")) && !local.contains(getString(R.string.china))) {
                        local = local.replace("联通", "").replace("电信", "").replace("移动", "");
                    }
                }

                if (withBrackets) {
                    localView.setText("[" + local + "]");
                } else {
                    localView.setText(local);
                }
            }

            final String formattedNumber = map.get("formattedNumber");
            if (showSuffix) {
                if (TextUtils.isEmpty(suffix)) {
                    locationView.setText(formattedNumber);
                } else {
                    locationView.setText(formattedNumber + " " + suffix);
                }
            }
            if (highlight) {
                if (TextUtils.isEmpty(keyword)) {
                    locationView.setText(formattedNumber);
                } else {
                    Spanned ssb = ViewUtil.getTextHighlight(formattedNumber, keyword, themeColor);
                    locationView.setText(ssb);
                }
            }

            synchronized (LOCK_ADDRESS_TEXT_KEY) {
                if (addressInput != null) {
                    String currentInput = addressInput.getText().toString();
                    // The input is rewritten only if its digits still equal the looked-up number,
                    // so a result that arrives after more typing is ignored; the cursor is then
                    // moved to keep its place among the added dashes.
                    if (StringMatcher.removeSpacesAndDashes(currentInput).equals(StringMatcher.removeSpacesAndDashes(number))
                            && !currentInput.equals(formattedNumber)) {
                        int index = StringMatcher.adjustCursorForDashes(formattedNumber, addressInput);
                        addressInput.setText(formattedNumber);
                        addressInput.setSelection(index);
                    }
                }
            }
        }
    }

    /**
     * In extended mode the pager offers Integer.MAX_VALUE virtual pages mapped onto the real ones
     * modulo their count; otherwise it has one page, the last one, which carries the permission
     * prompt.
     */
    private class DialPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            if (com.obvetro.mythcall.utils.FeatureFlags.isExtendedMode()) return Integer.MAX_VALUE;
            else                                      return 1;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) { //销毁Item
            ((ViewPager) container).removeView(pageViews.get(position % pageViews.size()));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) { //实例化Item
            if (!com.obvetro.mythcall.utils.FeatureFlags.isExtendedMode()) {
                ((ViewPager) container).addView(pageViews.get(pageViews.size() - 1 ));
                return pageViews.get(pageViews.size() - 1 );
            } else {
                ((ViewPager) container).addView(pageViews.get(position % pageViews.size()));
                return pageViews.get(position % pageViews.size());
            }
        }
    }

    /**
     * Runs one T9 search for keyword on its own thread and posts the copying of the results to the
     * UI thread.
     */
    private class DialerThread extends Thread {

        private String keyword;

        public DialerThread(String kw) {
            keyword = kw;
        }

        @Override
        public void run() {
            // The parse runs under the lock. The posted list copy runs later on the UI
            // thread and takes the same lock.
            super.run();
            synchronized ("SearchContacts") {
                ContactsHelper.getInstance().parseT9InputSearchContacts(keyword, hostActivity);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized ("SearchContacts") {
                            contacts.clear();
                            try {
                                for (int i = 0; i < ContactsHelper.getInstance().mSearchContacts.size(); i++) {
                                    Contacts contact = ContactsHelper.getInstance().mSearchContacts.get(i);
                                    if (contact != null) {
                                        // Null entries are skipped, and each result is stored as
                                        // the object its clone() returns.
                                        contacts.add((Contacts) contact.clone());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Results are shown only while the input still has digits; if the user
                        // cleared it meanwhile, the call log that updateSearch loaded stays on
                        // screen.
                        synchronized ("oninputnumberchanged") {
                            if (!TextUtils.isEmpty(StringMatcher.removeSpacesAndDashes(addressText.getText().toString()))) {
                                updateContactView();
                            }
                        }
                    }
                });
            }
        }
    }

    private class DialerActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obvetro.mythcall.ui.ActivityDialer." + "ReceiverFromInCallActivity")) {
                // The in-call result ends here; abortBroadcast stops lower-priority receivers when
                // the result is sent as an ordered broadcast.
                abortBroadcast();
                String duration = intent.getStringExtra("duration");
                String info = intent.getStringExtra("hint");
                // key_is_record selects the prompted path in finishCallWithWarning, and hint
                // carries the number used for a callback.
                boolean listen = intent.getBooleanExtra("key_is_record", false);
                finishCallWithWarning(hostActivity, duration, info, listen);
                loadCallLogs();
                new Thread() {
                    @Override
                    public void run() {
                        AppPreferences.getInstance().setBooleanObject("should_reload_balance", Boolean.TRUE);
                        ActivityLauncher.reloadBalance(hostActivity);
                    }
                }.start();
            } else if (action.equals("com.obvetro.mythcall.ui.ActivityDialer." + "ShowUserNote")) {
                showAnnouncement();
            } else if (action.equals("com.obvetro.mythcall.ui.ActivityDialer." + "UpdateTouTiao")) {
                uiHandler.sendEmptyMessage(5);
            } else if (action.equals("com.obvetro.mythcall.ui.ActivityDialer." + "CALL_LOG_CHANGED")) {
                loadCallLogs();
            }
        }
    }

    private class PhoneStateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when none of the contact-detail screen and the two search screens is
			// alive.
			if (ActivityContactDetail.getInstance() == null && SearchContactActivity.getInstance() == null && SearchCalllogActivity.getInstance() == null) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						uiHandler.obtainMessage().what = 0;
						uiHandler.removeMessages(0);
						// On IDLE, code 0 is delayed 500 ms and any pending one removed first, so
						// several idle reports cause one reload; code 1 runs at once.
						uiHandler.sendEmptyMessageDelayed(0, 500);

						uiHandler.obtainMessage().what = 1;
						uiHandler.sendEmptyMessage(1);
					} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						synchronized ("From_Callback") {
							if (AppPreferences.getInstance().isVibrateAfterAnswer()) {
								if (AppPreferences.getInstance().getBooleanWithDefault("From_Callback")) {
									// Vibrator pattern: wait 200 ms, vibrate 200, pause 300,
									// vibrate 300, pause 1000; -1 plays it once. The flag is
									// cleared on every answer while vibrate-after-answer is on.
									long[] pattern = {200, 200, 300, 300, 1000};
									vibrator.vibrate(pattern, -1);
								}
								AppPreferences.getInstance().setBooleanObject("From_Callback", Boolean.FALSE);
							}
						}
				}
			}
		}
	}

	public class ShortcutClickListener implements OnClickListener {
		private int position;

		public ShortcutClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			hideSuggestions();
			String name = getItemName(position);
			// Cuts the name at the first "(", so "Home (2)" becomes "Home " with the space kept.
			if (name.contains("(")) {
				name = name.substring(0, name.indexOf("("));
			}
			final String label = name;
			final String number = getItemNumber(position);
			// The dialog field is shared with the save and edit listeners, so its content view is
			// set again each time before use.
			if (dialog == null) {
				dialog = new Dialog(hostActivity, R.style.MyDialog);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_shortcut);
				dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			}
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setContentView(R.layout.dialog_shortcut);
			TextView title = (TextView) dialogWindow.findViewById(R.id.tv_title);
			title.setTextColor(themeColor);
			dialogWindow.findViewById(R.id.view_0).setBackgroundColor(themeColor);
			TextView addAsContact = (TextView) dialogWindow.findViewById(R.id.tv_contactDetail);
			TextView addAsCall = (TextView) dialogWindow.findViewById(R.id.tv_call);

			addAsContact.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addContactShortcut(label, number);
					dialog.dismiss();
					hideSuggestions();
				}
			});
			addAsCall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addCallShortcut(label, number);
					dialog.dismiss();
					hideSuggestions();
				}
			});
			title.setTextSize(compactLayout ? 17 : 20);
			addAsContact.setTextSize(compactLayout ? 15 : 18);
			addAsCall.setTextSize(compactLayout ? 15 : 18);
			dialog.show();
		}
	}

	public class CallLogOptionsClickListener implements OnClickListener {
		private int position;

		public CallLogOptionsClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			hideSuggestions();
			List<Integer> strIdMenu = new ArrayList<Integer>();
			strIdMenu.add(R.string.delete_single_calllog);
			strIdMenu.add(R.string.bulk_delete_calllogs);
			MiddleMenuDialog dialog = new MiddleMenuDialog(strIdMenu, hostActivity);
			dialog.show();
			dialog.setMenuListener(new MenuItemListener() {

				@Override
				public void onItemSelected(int itemViewId) {
					if (itemViewId == R.string.bulk_delete_calllogs) {
						Intent toCartActivity = new Intent(hostActivity,
								BulkDeleteActivity.class);
						startActivity(toCartActivity);

					} else if (itemViewId == R.string.delete_single_calllog) {
						String title = getString(R.string.hint);
						String infoText = getString(R.string.sure_to_delete_this_calllog);
						String okText = getString(R.string.ok);
						String cancelText = getString(R.string.cancel);
						// The width 25 * 10 + 10 is 260, the value the other dialogs pass.
						WarningDialog warningDialog = new WarningDialog(hostActivity, title, infoText,
								okText, cancelText, true, true, true, 25 * 10 + 10,
								themeColor, true, true);
						warningDialog.show();
						warningDialog.setOkListener(new OnClickOkBtnListener() {

							@Override
							public void onClickOkBtn() {
								hideSuggestions();
								// Single delete removes every id of the grouped row. When nothing
								// was deleted a dialog leads to the permission screen (request 1);
								// otherwise updateSearch refreshes the list.
								List<String> ids = getItemIds(position);
								int deleteNum = CallLogHelper.deleteCallLogsById(
										hostActivity, ids);
								if (deleteNum == 0) {
									String title = getString(R.string.hint);
									String infoText = getString(R.string.operation_failure_may_be_unauthorized);
									String okText = getString(R.string.click_to_solve);
									String cancelText = getString(R.string.cancel);
									WarningDialog warningDialog = new WarningDialog(hostActivity,
											title, infoText, okText, cancelText, true, true,
											true, 25 * 10 + 10, themeColor, true, true);
									warningDialog.setOkListener(new OnClickOkBtnListener() {

										@Override
										public void onClickOkBtn() {

											Intent intent = new Intent(hostActivity,
													AuthoritySettersActivity.class);
											intent.putExtra("type", 0);
											startActivityForResult(intent, 1);
										}
									});
									warningDialog.show();
								} else {
									updateSearch();
								}

							}
						});
					}
				}
			});
		}
	}

	public class BlockNumberClickListener implements OnClickListener {
		private int position;

		public BlockNumberClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			hideSuggestions();
			searchKey = getItemNumber(position);

			if (blacklistDb == null) {
				blacklistDb = new CallDatabase(hostActivity);

			}
			blockDialog = new BlackWhiteListDialog(hostActivity, searchKey);

			blockDialog
					.setOnBlockTypeChangedListener(new OnBlockTypeChangedListener() {

						@Override
						public void onBlockTypeChanged(RadioGroup group, int checkedId, int oldType) {
							if (preferences == null) {
								preferences = PreferenceManager
										.getDefaultSharedPreferences(hostActivity);
							}
							hideSuggestions();
							// checkedId 0 removes the number from the list. Any other id adds it
							// when the old type was 0, or updates it, then starts BlockService and
							// stores the block preference.
							if (checkedId == 0) {
								blacklistDb.removeBlacklistNumber(searchKey);
							} else {
								if (oldType == 0) {
									blacklistDb.addBlacklistNumber(searchKey,
											String.valueOf(checkedId));

								} else {
									blacklistDb.updateBlacklistNumber(searchKey,
											String.valueOf(checkedId));
								}

								Intent intent = new Intent(hostActivity,
										BlockService.class);
								hostActivity.startService(intent);
								preferences.edit().putBoolean("block", true).commit();
							}
						}
					});

			blockDialog.show();
		}
	}

	public class SaveContactClickListener implements OnClickListener {
		private int position;

		public SaveContactClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Same two-choice dialog that EditClickListener builds for unsaved numbers; both
			// actions need loaded contacts and return as requests 3 and 5.
			final String number = getItemNumber(position);
			if (dialog == null) {
				dialog = new Dialog(hostActivity, R.style.MyDialog);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_shortcut);
				dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			}
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setContentView(R.layout.dialog_shortcut);
			TextView title = (TextView) dialogWindow.findViewById(R.id.tv_title);
			title.setText(R.string.save_number);
			title.setTextColor(themeColor);
			dialogWindow.findViewById(R.id.view_0).setBackgroundColor(themeColor);
			TextView addAsContact = (TextView) dialogWindow.findViewById(R.id.tv_contactDetail);
			TextView addAsCall = (TextView) dialogWindow.findViewById(R.id.tv_call);
			addAsContact.setText(R.string.xinzenglianxiren);
			addAsContact.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					synchronized ("t9ContactsLoaded") {
						if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
							Intent intent;
							try {
								intent = new Intent(
										Intent.ACTION_INSERT,
										ContactsContract.Contacts.CONTENT_URI);
								intent.putExtra("phone", number);
								startActivityForResult(intent, 3);
							} catch (ActivityNotFoundException e) {
								String toastContent = getString(R.string.phonebook_fail_to_calladd);
								WarningDialog.showToastWithAnim(hostActivity,
										toastContent, R.style.ToastAnim, 0);
							}

							dialog.dismiss();
							hideSuggestions();
						}
					}
				}
			});
			addAsCall.setText(R.string.add2lianxiren);
			addAsCall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					synchronized ("t9ContactsLoaded") {
						if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
							try {
								Intent in = new Intent("android.intent.action.INSERT_OR_EDIT");
								in.setType("vnd.android.cursor.item/person");
								in.setType("vnd.android.cursor.item/contact");
								in.setType("vnd.android.cursor.item/raw_contact");
								in.putExtra("phone", number);
								in.putExtra("phone_type", 3);
								startActivityForResult(in, 5);

							} catch (Exception e) {
								e.printStackTrace();
								WarningDialog
										.showToastFromApp(getString(R.string.dialer_not_support_function));
							}
							dialog.dismiss();
							hideSuggestions();
						}
					}
				}
			});
			title.setTextSize(compactLayout ? 17 : 20);
			addAsContact.setTextSize(compactLayout ? 15 : 18);
			addAsCall.setTextSize(compactLayout ? 15 : 18);
			dialog.show();
		}
	}

	public class SendSmsClickListener implements OnClickListener {

		private int position;

		public SendSmsClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			hideSuggestions();
			try {
				// smsto: with the row number opens the SMS app; a device without one shows a
				// toast.
				Uri uri = Uri.parse("smsto:" + getItemNumber(position));
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				String toastContent = getString(R.string.dialer_not_support_send_sms);
				WarningDialog.showToastFromApp(toastContent);
			}
		}
	}

	public class CopyNumberClickListener implements OnClickListener {

		private int position;

		public CopyNumberClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			final String number = getItemNumber(position);

			try {
				hideSuggestions();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(number);
				// The number goes to the clipboard through copyToClipboard; any exception is
				// dropped silently and no toast is shown.
				ApiUtil.copyToClipboard(hostActivity, number);
				oos.close();
				WarningDialog.showToastWithAnim(hostActivity,
						getString(R.string.number_already_copied_to_clipboard),
						R.style.ToastAnim, 1);

			} catch (Exception e) {
			}
		}
	}

	public class EditClickListener implements OnClickListener {
		private int position;

		public EditClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			synchronized ("t9ContactsLoaded") {
				final String name = getItemName(position);
				final String number = getItemNumber(position);
				// -1 (not in contacts) opens the save dialog; other ids open the system editor for
				// that contact as request 2 when contacts are loaded.
				int contactId = ContactsHelper.getInstance().getContactId(name, number);
				if (contactId == -1) {
					if (dialog == null) {
						dialog = new Dialog(hostActivity, R.style.MyDialog);
						dialog.setCanceledOnTouchOutside(true);
						dialog.setCancelable(true);
						dialog.setContentView(R.layout.dialog_shortcut);
						dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
					}
					Window dialogWindow = dialog.getWindow();
					dialogWindow.setContentView(R.layout.dialog_shortcut);
					TextView title = (TextView) dialogWindow.findViewById(R.id.tv_title);
					title.setText(R.string.save_number);
					title.setTextColor(themeColor);
					dialogWindow.findViewById(R.id.view_0).setBackgroundColor(themeColor);
					TextView addAsContact = (TextView) dialogWindow.findViewById(R.id.tv_contactDetail);
					TextView addAsCall = (TextView) dialogWindow.findViewById(R.id.tv_call);
					addAsContact.setText(R.string.xinzenglianxiren);
					addAsContact.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							synchronized ("t9ContactsLoaded") {
								if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
									Intent intent;
									try {
										intent = new Intent(
												Intent.ACTION_INSERT,
												ContactsContract.Contacts.CONTENT_URI);
										intent.putExtra("phone", number);
										startActivityForResult(intent, 3);
									} catch (ActivityNotFoundException e) {
										String toastContent = getString(R.string.phonebook_fail_to_calladd);
										WarningDialog.showToastWithAnim(hostActivity,
												toastContent, R.style.ToastAnim, 0);
									}

									dialog.dismiss();
									hideSuggestions();
								}
							}
						}
					});
					addAsCall.setText(R.string.add2lianxiren);
					addAsCall.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							synchronized ("t9ContactsLoaded") {
								if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
									try {
										Intent in = new Intent("android.intent.action.INSERT_OR_EDIT");
										in.setType("vnd.android.cursor.item/person");
										in.setType("vnd.android.cursor.item/contact");
										in.setType("vnd.android.cursor.item/raw_contact");
										in.putExtra("phone", number);
										in.putExtra("phone_type", 3);
										startActivityForResult(in, 5);
									} catch (Exception e) {
										e.printStackTrace();
										WarningDialog
												.showToastFromApp(getString(R.string.dialer_not_support_function));
									}
									dialog.dismiss();
									hideSuggestions();
								}
							}
						}
					});
					title.setTextSize(compactLayout ? 17 : 20);
					addAsContact.setTextSize(compactLayout ? 15 : 18);
					addAsCall.setTextSize(compactLayout ? 15 : 18);
					dialog.show();
				} else {
					if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
						hideSuggestions();
						Intent intent = new Intent(Intent.ACTION_EDIT,
								Uri.parse("content://com.android.contacts/contacts/" + contactId));
						startActivityForResult(intent, 2);
					}
				}
			}
		}
	}

	/*
	 * Members written for callers; each hands over to the code above that does the work.
	 */

	/**
	 * Called by onInputChanged: shows or hides the number, hint, title and search bar for the
	 * current input.
	 */
	private void refreshCallLogVisibility() {
		updateViewVisibility();
	}

	private void hideSearchLayout() {
		hideBanner();
	}

	/**
	 * Marks the end-of-call hangup dialog as handled, so handleCallEnd does not show it again.
	 */
	private static void setHangupHandled(boolean handled) {
		setSdialerVisible(handled);
	}

	/**
	 * After a callback call (ActivityContactDetail): area-code reminder, closing a pending hangup
	 * dialog, then the dialer refresh.
	 */

	/**
	 * After a call ends (the in-call result broadcast): the summary, share and hangup dialogs.
	 */

	/**
	 * Plain system call (ACTION_CALL).
	 */
	public static void callBySystem(Activity activity, String number) {
		dialNumber(activity, number);
	}

	/**
	 * The call path of the callback-only channel.
	 */

	/**
	 * Free network (SIP) call: permissions, then placeCall and placeSipCall.
	 */

	public void applySkinColor(int color) {
		// Entry point for theme changes; the work is done in applyTheme.
		applyTheme(color);
	}

	public void onLanguageChanged() {
		// Entry point for language changes; the work is done in applyStrings.
		applyStrings();
	}

	public void refreshCallLogs() {
		// Reloads the call log in the background whatever the current input is.
		loadCallLogs();
	}

	/**
	 * After the contact cache is reloaded: repeats the current search, or reloads the call log when
	 * the input is empty.
	 */
	public void refreshContacts() {
		updateSearch();
	}

	public void onTabHidden() {
		// Hiding and leaving the tab both run onHideDialer, while showing it runs onSuccess.
		onHideDialer();
	}

	public void onTabShown() {
		onSuccess();
	}

	public void onTabExit() {
		onHideDialer();
	}

	public void handleIntent(Intent intent) {
		// Same as handleDialIntent, so the intent's data must not be null.
		handleDialIntent(intent);
	}

	/**
	 * The dial-method popup, so the host can close it on back.
	 */
	public DialMethodPopup getDialerCall() {
		return contactMenu;
	}
}
