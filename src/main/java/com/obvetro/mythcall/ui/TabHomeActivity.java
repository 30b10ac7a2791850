/*
 * Runs the app's bottom-tab home screen: a CustomTabWidget row of tab buttons sits over a
 * SwitcherView with scrolling turned off, and each FrameLayout page of that view holds one
 * fragment (dialer, phone book, find, and a personal or Wo page). The stored country code and the
 * channel metadata decide how many tabs there are: four when the code is "86" and the channel is
 * not SCHOOL_CHANNEL, three otherwise. Many methods repeat that same test to choose texts, icons,
 * container ids and page numbers. Clicks, pager callbacks, delayed handler messages and the
 * restored preference all change tabs through selectTab, which creates or wakes the target
 * fragment, notifies the one left behind, hides reminder badges and moves the pager. The activity
 * also publishes itself through a static instance, remembers the last tab across launches, shows
 * an update dialog on an update broadcast, installs a downloaded APK when relaunched with its
 * path, and resets daily caches on the first resume of a new day.
 */
package com.obvetro.mythcall.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.content.ComponentName;
import android.os.IBinder;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.NotificationHelper;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.DialMethodPopup;

import com.csipsimple.api.ISipService;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.widget.CustomTabWidget;
import com.obvetro.mythcall.widget.SwitcherView;
import com.obvetro.mythcall.widget.WarningDialog;
import com.mediamain.android.view.base.FoxSDK;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements SwitcherView.PageChangeListener, so pager page selections come back through
 * onPageSelected and go on into selectTab.
 */
public class TabHomeActivity extends FragmentActivity implements SwitcherView.PageChangeListener
		{
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled there; it receives the
	 * delayed notification jumps and the icon-refresh message 3.
	 */
	public TabHandler handler;
	
	/**
	 * The one live home activity. It is set in onCreate and cleared in closeHome, in onDestroy,
	 * and in onPause when finishing; callers reaching it through getInstance can therefore get
	 * null.
	 */
	public static TabHomeActivity instance;
	/**
	 * True when the dialer tab shows its open-keypad icon and its first title; setDialerState and
	 * setDialerMode change it, and updateTabIcons and refreshTabTitles read it.
	 */
	public boolean dialerMode = true;
	/**
	 * Tab icons built by TabColorThread in the current theme color; they stay null until a
	 * setStatusBarColor call has started that thread, and updateTabIcons applies them.
	 */
	public StateListDrawable dialerIconOn;
	public StateListDrawable dialerIconOff;
	public StateListDrawable contactIcon;
	public StateListDrawable findIconOn;
	public StateListDrawable defaultIcon;
	public Fragment fragmentSession;

	/**
	 * Type and parameter of the notification that opened the activity; handleNotification fills
	 * them and never leaves them null.
	 */
	public String notiType = "";
	public String notiParam = "";

	/**
	 * Intent extra keys read by handleNotification; the parameter key is spelled "notiPram", so
	 * senders must use the constant rather than retype it.
	 */
	public static final String NOTI_TYPE = "notiType";
	public static final String NOTI_PARAM = "notiPram";

	/**
	 * Channel metadata value that keeps the three-tab layout even when the country code is "86".
	 */
	public static final String SCHOOL_CHANNEL = "重庆学校";
	/**
	 * String literal used as the monitor around the dialer fragment lookup in selectTab; Java
	 * interns literals, so any code that synchronizes on the same text shares this lock.
	 */
	public static final String DIALER_LOCK = "activitydialer";

	/**
	 * Tab indexes in the widget's child order; TAB_ME has a page only in the four-tab layout.
	 */
	public static final int TAB_DIALER = 0;
	public static final int TAB_CONTACT = 1;
	public static final int TAB_FIND = 2;
	public static final int TAB_ME = 3;

	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;

	public static final int LAYOUT_DEFAULT = 0;
	public static final int LAYOUT_ALT = 1;
	public static final int LAYOUT_THREE = 3;
	public static final int LAYOUT_FOUR = 4;

	/**
	 * Request codes for onActivityResult: REQUEST_ENTRY is for the first-run entry screen, and the
	 * 102 to 108 range plus REQUEST_ROUTE_1 are handed to PermissionCallbacks.
	 */
	public static final int REQUEST_ENTRY = 101;
	public static final int REQUEST_ROUTE_102 = 102;
	public static final int REQUEST_ROUTE_103 = 103;
	public static final int REQUEST_ROUTE_104 = 104;
	public static final int REQUEST_ROUTE_105 = 105;
	public static final int REQUEST_ROUTE_106 = 106;
	public static final int REQUEST_ROUTE_107 = 107;
	public static final int REQUEST_ROUTE_108 = 108;

	public static final int REQUEST_COUNTRY = 0;
	public static final int REQUEST_ROUTE_1 = 1;

	/**
	 * Page numbers of the third and fourth pager pages, used together with the DIALER_PAGE_
	 * constants in toPageIndex and getCurrentTabIndex.
	 */
	public static final int SLOT_TWO = 2;
	public static final int SLOT_THREE = 3;
	/**
	 * Opaque gray for unselected tab text; the selected state gets the current theme color through
	 * UiStyleUtils.createColorStateList.
	 */
	public static final int TAB_TEXT_COLOR = 0xFF9D9D9D;

	public CustomTabWidget tabWidget;

	/**
	 * Holds one FrameLayout per tab, built by ensurePages; the page ids come from childIdForTab
	 * and serve as the fragment containers.
	 */
	public SwitcherView pager;
	
	public static final int DIALER_PAGE_FIRST = 0;
	public static final int DIALER_PAGE_SECOND = 1;

	/**
	 * Theme color read in onCreate and updated by setStatusBarColor; it colors selected tab text
	 * and is passed to the update dialog.
	 */
	public int statusBarColor;
	/**
	 * Painted with the theme color only while UiStyleUtils.statusBarSkipped is set.
	 */
	public RelativeLayout rootLayout;
	public View contentBackground;
	
	/**
	 * Remote SIP service interface, set and cleared by SipServiceConnection; it is null whenever
	 * no binding is active.
	 */
	public ISipService sipService;
	public ServiceConnection sipConnection = new SipServiceConnection(this);
	/**
	 * Fetched lazily on the first key press that onKeyDown handles.
	 */
	public AudioManager audioManager;
	/**
	 * Registered on the application context in onCreate and unregistered from that same context in
	 * onDestroy, because a receiver must be removed from the context it was registered with.
	 */
	public TabReceiver receiver;
	
	public boolean statusBarDark = false;
	public TextView titleView;
	
	/**
	 * The static accessors and setters below take the activity explicitly, so nested classes and
	 * other code can reach its fields; each setter returns the value it stored.
	 */
	public static boolean getDialerMode(TabHomeActivity instance) {
		return instance.dialerMode;
	}

	public static void refreshTabIcons(TabHomeActivity instance) {
		instance.updateTabIcons();
	}


	public static Fragment getFragmentSession(
			TabHomeActivity instance) {
		return instance.fragmentSession;
	}


	
	public static StateListDrawable getDialerIconOn(TabHomeActivity instance) {
		return instance.dialerIconOn;
	}
	
	
	public static int  getStatusBarColor(TabHomeActivity instance){
		return instance.statusBarColor;
		
	}
	
	public static StateListDrawable getDialerIconOff(TabHomeActivity instance) {
		return instance.dialerIconOff;
	}
	
	
	/**
	 * Turns delayed notification jumps into tab changes and message 3 into an icon refresh. It
	 * holds the activity only weakly, so queued messages do not keep a finished activity alive.
	 */
	public static class TabHandler extends Handler {

		public WeakReference<TabHomeActivity> activityRef;

		public TabHandler(TabHomeActivity activity) {
			activityRef = new WeakReference<TabHomeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final TabHomeActivity instance = activityRef.get();

			// Message numbers reuse the tab constants, but here they stand for notification types,
			// not target tabs; handleNotification shows which type sends which number.
			switch (msg.what) {
			// Type "1": with four tabs this opens the contacts tab; with three tabs it changes
			// nothing.
			case TAB_DIALER:
				if (AppPreferences.getInstance()
						.getString("KEY_STR_COUNTRY_CODE")
						.equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
					instance.selectTab(TAB_CONTACT);
				} 
				break;
			// Types "2" and "3" both open the personal or Wo page, which is TAB_FIND with three
			// tabs and TAB_ME with four.
			case TAB_CONTACT:
			case TAB_FIND:
				if (!AppPreferences.getInstance()
						.getString("KEY_STR_COUNTRY_CODE")
						.equals("86") || MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
					instance.selectTab(TAB_FIND);
				} else {
					instance.selectTab(TAB_ME);
				}
				break;
			// Sent by TabColorThread once it has built the icons; handling it here keeps the view
			// updates on the handler's thread.
			case 3:
				TabHomeActivity.refreshTabIcons(instance);
				break;
			default:
				break;
			}
		}
	}
		
	public static TabHandler getHandler(TabHomeActivity tabHomeActivity) {
		return tabHomeActivity.handler;
	}

	public static CustomTabWidget getTabWidget(TabHomeActivity tabHomeActivity) {
		return tabHomeActivity.tabWidget;
	}


	/**
	 * Builds the tab row for the current layout: labels and text colors for each visible tab,
	 * click listeners, the pager pages, and then the tab saved by onPause. It runs from onCreate
	 * or after the entry screen, and again from onCountryChanged once the pager has been emptied;
	 * each run also starts the background account call.
	 */
	@SuppressWarnings("deprecation")
	private synchronized void initTabs() {
		tabWidget = (CustomTabWidget) findViewById(R.id.customTabWidget);
		tabWidget.init(this);
		ColorStateList colorStateList = UiStyleUtils.createColorStateList(TAB_TEXT_COLOR, statusBarColor);

		String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
		String channel = MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");

		// Three tabs by default; the four-tab layout adds a separate find tab, and countModifier 0
		// marks that case so the third tab reads "find" instead of "me".
		int tabCount = 3;
		int countModifier = 1;
		
		if (countryCode.equals("86") && !channel.equals(SCHOOL_CHANNEL)) {
			tabCount = 4;
			countModifier = 0;
		}

		for (int x = 0; x < tabCount; x++) {

			View child1 = tabWidget.getChildAt(x);
			child1.setSelected(false);
			TextView tvText1 = (TextView) child1.findViewById(R.id.tv_tab);
			if (!statusBarDark) {
				tvText1.setTextSize(11);
			} else {
				tvText1.setTextSize(11);
			}
			tvText1.setTextColor(colorStateList);
			
			
			// Example: with four tabs the labels run dialer, contacts, find, me; with three tabs
			// they run dialer, contacts, me.
			if (x == TAB_DIALER ) {
		         tvText1.setText(R.string.tab_dialer1);
			} else if (x == TAB_CONTACT) {
		         tvText1.setText(R.string.tab_contact);
		    } else if (x == TAB_FIND) {
				 if (countModifier == 0){
				     tvText1.setText(R.string.tab_find);
				 } else {
					 tvText1.setText(R.string.tab_me);
				 }
		    } 

			else if (x == TAB_ME) {
			         tvText1.setText(R.string.tab_me);
		    }

		}
		// The account call runs on its own thread, which keeps its network work off the main
		// thread.
		new TabLoginThread(this).start();
		tabWidget.getChildAt(TAB_DIALER).setOnClickListener(new TabClickListener(this, TAB_DIALER));
		tabWidget.getChildAt(TAB_CONTACT).setOnClickListener(new TabClickListener(this, TAB_CONTACT));
		tabWidget.getChildAt(TAB_FIND).setOnClickListener(new TabClickListener(this, TAB_FIND));

		
		// The fourth child is checked for null because the widget may hold only three tabs.
		View child4 = tabWidget.getChildAt(TAB_ME);
		
		if (child4 != null) {
			child4.setOnClickListener(new TabClickListener(this, TAB_ME));
		}
		
		// The pages must exist before the listener is set and before selectTab switches the pager.
		ensurePages();
		pager.setOnPageChangeListener(this);
		
		// saved value: 0 = dialer, 1 = contacts, 3 = find, 4 = me
		int lastState = AppPreferences.getInstance().getInt("KEY_INT_LASTTAB");
		// Any unrecognized saved value falls back to tab 2. Trace: saved 4 with four tabs selects
		// TAB_ME (3); saved 3 or 4 with three tabs selects tab 2, the me page there; saved 3 with
		// four tabs selects the find tab.
		int selectTab = 2;
		switch (lastState){
		case 0:
			selectTab = 0;
			break;
		case 1:
			selectTab = 1;
			break;
		case 4:
			if (countryCode.equals("86") && !channel.equals(SCHOOL_CHANNEL)) {
				selectTab = 3;
			}
			break;
		default:
			break;
		}
		
		this.selectTab(selectTab);

	}

	/**
	 * Looks the pager up once, and fills it with one full-size FrameLayout per tab only when it is
	 * empty, so repeated calls are cheap; onCountryChanged empties it to force a rebuild with the
	 * new count.
	 */
	private void ensurePages() {
		
		if (pager == null) {
			pager = (SwitcherView) findViewById(R.id.mOutSwitcher);
			pager.setCanScroll(false);
		}

		if (pager.getChildCount() == 0) {
			int pageCount = 3;
		 
			if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
				pageCount = 4;
			}
			
			for (int i = 0; i < pageCount; i++) {
				FrameLayout child = new FrameLayout(this);
				// The page id is the container id that selectTab later passes to findFragmentById
				// and replace.
				child.setId(childIdForTab(i));
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				pager.addView(child, params);
			}
		}
	}
	
	/**
	 * Applies the icons built by TabColorThread to each visible tab. The dialer icon follows
	 * dialerMode, and the third tab shows the find icon only in the four-tab layout; otherwise it
	 * shows the default me icon.
	 */
	private void updateTabIcons() {
		int pageCount = 3;
		int layout = LAYOUT_DEFAULT;
		 
	    if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
				pageCount = 4;
				layout = LAYOUT_ALT;
		 }

		ImageView iv1;
		for (int x = 0; x < pageCount; x++) {
			View child1 = tabWidget.getChildAt(x);
			iv1 = (ImageView) child1.findViewById(R.id.iv_tab);
	 		if (x == TAB_DIALER) {
			     if (dialerMode) {
				     iv1.setImageDrawable(dialerIconOn);
			     } else {
				     iv1.setImageDrawable(dialerIconOff);
			     }
		    } else if (x == TAB_CONTACT) {
				     iv1.setImageDrawable(contactIcon);
		    } else if (x == TAB_FIND) {
				 if (layout != LAYOUT_ALT) {
		             iv1.setImageDrawable(defaultIcon);
				 } else {
					 iv1.setImageDrawable(findIconOn);
				 }
		    }
			else if (x == TAB_ME) {
		             iv1.setImageDrawable(defaultIcon);
		    }

		}
	}

	/**
	 * Back is handled entirely here and never reaches super, so it never finishes the home
	 * activity. Only the first key-down acts; key-ups and repeats are swallowed by returning true.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { 
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {	
				
				// During a call, back returns to the in-call screen instead of leaving.
				if (InCallActivity.getInstance() != null) {
					Intent t = new Intent(this, InCallActivity.class);
					startActivity(t);
				} else {
					ActivityDialer instance = ActivityDialer.getInstance();
					if (instance != null) {
						DialMethodPopup dialerCall = instance.getDialerCall();
						// An open dial-method popup takes the press and is only dismissed.
						if (dialerCall != null) {
							if (dialerCall.isShowing()) {
								dialerCall.dismiss();
								return false;
							}
						}
					}
					 
					// Otherwise the launcher is brought up, which moves the app to the background
					// while this activity stays alive.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
					
					// Leaving this way ends the new-user state.
					if (AppPreferences.getInstance().getBoolean("KEY_IS_NEW_USER")) {
						AppPreferences.getInstance().put("KEY_IS_NEW_USER", false);
					}

				}
				 
				return false;
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Each call writes the stored font scale into the activity's Resources before returning them,
	 * so every lookup, layout inflation included, uses the in-app text size setting.
	 */
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		Configuration configuration = new Configuration();
		configuration.fontScale = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return resources;
	}

	public boolean isDialerMode() {
		return dialerMode;
	}
 

	/**
	 * Stores that the find reminder is done and hides its badge on the third tab; both happen only
	 * in the four-tab layout, where that tab is find.
	 */
	public void hideFindRemind() {
		 
		if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
			AppPreferences.getInstance().put("remind_to_click_find", false);
			if (tabWidget != null) {
				RelativeLayout linearLayout = (RelativeLayout) tabWidget.getChildAt(2)
						.findViewById(R.id.rl_remind);
				linearLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the Wo badge on the last tab, index 3 with four tabs and 2 with three; the stored flag
	 * is cleared even when there is no widget yet.
	 */
	public void hideWoRemind() {
		AppPreferences.getInstance().put("remind_to_click_wo", false);
		if (tabWidget != null) {
			int pageCount = 2;
		 
			if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
				pageCount = 3;
			}
			RelativeLayout linearLayout = (RelativeLayout) tabWidget.getChildAt(pageCount)
					.findViewById(R.id.rl_remind);
			linearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the same tab as hideWoRemind, but changes only the badge and leaves the stored flag
	 * as it is.
	 */
	public void showWoRemind() {
		if (tabWidget != null) {
			int pageCount = 2;
		 
			if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
				pageCount = 3;
			}
			RelativeLayout linearLayout = (RelativeLayout) tabWidget.getChildAt(pageCount)
					.findViewById(R.id.rl_remind);
			linearLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// Country chosen. On RESULT_OK the fragments of the three-tab non-86 layout are removed
		// (the argument "1" is only checked for not being "86"), and the tabs are rebuilt for the
		// stored code. Cancelling closes the home screen.
		case REQUEST_COUNTRY:	

			if (resultCode == Activity.RESULT_OK) {
						String countryCode= AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
						TabHomeActivity.getInstance().clearNonCnFragments("1");
						TabHomeActivity.getInstance().onCountryChanged(countryCode);
			}  else {
				TabHomeActivity.closeHome();
			}
			break;

		// Entry screen done: this finishes the same start-up that onCreate runs directly once a
		// first launch has already succeeded.
		case REQUEST_ENTRY:
			if (resultCode == Activity.RESULT_OK) {
				
				initTabs();

				BaseActivity.showReturnMessage(this);
				BaseActivity.showCallerNumberNotice(this, false, false);

				handleNotification(getIntent());
			 } else {
				
				TabHomeActivity.closeHome();
			 }
			break;

		case REQUEST_ROUTE_102:
		case REQUEST_ROUTE_103:
		case REQUEST_ROUTE_104:
		case REQUEST_ROUTE_105:
		case REQUEST_ROUTE_106:
		case REQUEST_ROUTE_107:
		case REQUEST_ROUTE_108:
			
			PermissionCallbacks.onActivityResult(this, requestCode, 
					resultCode, data);
			break;
			 
		case REQUEST_ROUTE_1:
			PermissionCallbacks.onActivityResult(this, requestCode,
					resultCode, data);
			break;
		// Request 4 brings the pages in line with the stored country code. For "86", a usable Wo
		// fragment only refreshes its hints; otherwise, if a personal fragment is still usable,
		// the old pages are removed and rebuilt. Other codes mirror this with the personal
		// fragment. When a Wo fragment is still usable there, clearNonCnFragments receives "86"
		// and removes nothing, so only onCountryChanged acts and puts a personal fragment in
		// child3.
		case 4:
			
			if (resultCode == Activity.RESULT_OK) {
				
				String countryCode= AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
				
				if (countryCode.equals("86")) {
					ActivityWo wofragment = ActivityWo.getInstance();
					boolean add = ApiUtil.isFragmentUnusable(wofragment);
					if (!add) {
						wofragment.refreshHints();
				    } else {
				    	PersonalOFragment pfragment = PersonalOFragment.getInstance();
				        boolean second = ApiUtil.isFragmentUnusable(pfragment);
						if (!second) {
					        TabHomeActivity.getInstance().clearNonCnFragments("1");
				            TabHomeActivity.getInstance().onCountryChanged(countryCode);
				        }
					}
				} else {
					PersonalOFragment pfragment = PersonalOFragment.getInstance();
					boolean add = ApiUtil.isFragmentUnusable(pfragment);
					if (!add) {
						pfragment.refreshTexts();
				    } else {
				        ActivityWo wofragment = ActivityWo.getInstance();
				        boolean second = ApiUtil.isFragmentUnusable(wofragment);
						if (!second) {
							TabHomeActivity.getInstance().clearNonCnFragments("86");
				            TabHomeActivity.getInstance().onCountryChanged(countryCode);
				        }
					}
				}
			} else {
				TabHomeActivity.getInstance().finish();
			}
			break;

		default:
			break;
    	}

		// Super runs last, so fragments that started a request still get the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	
	}
	 
	/**
	 * Start-up order matters: the layout is set and the theme colors read, then instance and
	 * handler are created before initTabs and handleNotification, which use both. On a first
	 * launch the tabs stay unbuilt and EntryActivity is started for REQUEST_ENTRY; its result
	 * repeats the same three steps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		UiStyleUtils.getCurrentBaseColor(this);
	    setContentView(R.layout.activity_tab_home);
		super.onCreate(savedInstanceState);
		try {
			// The SDK is initialized only on API 21 and up, and any exception is printed and
			// ignored, so it cannot stop the home screen from opening.
			if(android.os.Build.VERSION.SDK_INT >= 21) {
				FoxSDK.init(getApplication());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		
		AppLogger.log("TabHomeActivity--after setContentView:");
		
		statusBarColor = UiStyleUtils.getThemeColor(this);
		UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg));

		statusBarDark = UiStyleUtils.isLightStatusBar(this);
		
		instance = this;
		handler = new TabHandler(this);
		
		// This flag decides whether the entry flow has to run first.
		if (AppPreferences.getInstance().getBoolean("first_launch_suceeded_once_key")) {
			
			 initTabs();

			 BaseActivity.showReturnMessage(this);
			 BaseActivity.showCallerNumberNotice(this, false, false);
			 handleNotification(getIntent());
			
		} else {
             startActivityForResult(new Intent(this, EntryActivity.class), REQUEST_ENTRY);
             overridePendingTransition(R.anim.welcome_gradually_appear,
				R.anim.welcome_fade_away);
			
		}
		
		
		receiver = new TabReceiver();
		
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(BroadcastKeys.ACTION_UPDATE);
	    this.getApplicationContext().registerReceiver(receiver, filter);
	    
 	}


	/**
	 * Clears the static instance and unregisters the update receiver. It then drops every tab
	 * image, so the views no longer hold the icon drawables, before asking for a garbage
	 * collection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		instance = null;
		ActivityDialer.getInstance();
		ActivityPhoneBook.getInstance();

		if (receiver != null) {
			this.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
		
		if (tabWidget != null) {
			for (int x = 0; x < tabWidget.getChildCount(); x++) {
				View child = tabWidget.getChildAt(x);
				if (child != null) {
					ImageView iViewTab = (ImageView) child.findViewById(R.id.iv_tab);
					if (iViewTab != null) {
						iViewTab.setImageDrawable(null);
					} 
				}
			} 
			
			System.gc();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
		// Only while the dialer tab is current do the volume keys adjust the media stream, with
		// the volume panel and a click sound, and get consumed; on other tabs they take the
		// default path.
		if ((tabWidget != null) && (tabWidget.getCurrentTab() == 0))
		{
			if (audioManager == null)
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A savePath extra comes from the finished download notification and opens the package
		// installer on that APK.
		String savePath = intent.getStringExtra("savePath");
		if (!TextUtils.isEmpty(savePath)) {
			Intent apkIntent = new Intent(Intent.ACTION_VIEW);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// 需要获取 FileProvider 创建的 contentUri
				apkIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
				Uri contentUri = FileProvider.getUriForFile(TabHomeActivity.this,
						getPackageName() + ".fileProvider", new File(savePath));
				apkIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			} else {
				apkIntent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
			}

			// NEW_TASK lets the installer start in its own task.
			apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(apkIntent);
		}

		// Retry clears the handled flag before broadcasting; otherwise TabReceiver would treat the
		// update as already handled and show nothing.
		boolean retry = intent.getBooleanExtra("retry", false);
		if (retry){
			AppPreferences.getInstance().put("KEY_BOL_UPDATE_HANDLED", false);
			sendBroadcast(new Intent(BroadcastKeys.ACTION_UPDATE));
		}

		// A data Uri goes to the dialer only once its T9 contacts are loaded, and the data is then
		// cleared so it is not handled twice. setIntent stores the intent either way, so later
		// getIntent calls see it, still carrying the data if the dialer could not take it yet.
		if (intent.getData() != null) {
			ActivityDialer dialer = ActivityDialer.getInstance();
			if (dialer != null) {
				synchronized ("t9ContactsLoaded") {
					if (ContactsHelper.getInstance().isT9ContactsLoaded()) {

						ActivityDialer fragment = ActivityDialer.getInstance();
						fragment.handleIntent(intent);
						intent.setData(null);
					}
				}
			}
			setIntent(intent);
		} else {
			handleNotification(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// When finishing, the static instance is cleared here, before onDestroy runs.
		if (isFinishing()) {
			instance = null;
			ActivityDialer.getInstance();
			ActivityPhoneBook.getInstance();
		}

		// Saves the current tab in the form that initTabs reads back. Trace: the third tab saves 3
		// with four tabs and 4 with three; TAB_ME saves 4 with four tabs and otherwise keeps the
		// default 3.
		if (tabWidget != null) {
			// saved value: 0 = dialer, 1 = contacts, 3 = find, 4 = me
			int tab = 3;
			switch (tabWidget.getCurrentTab()){
			case TAB_DIALER:
				tab = 0;
				break;
			case TAB_CONTACT:
				tab = 1;
				break;
			case TAB_FIND:
				tab = 4;
				if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
					tab = 3;
				}
				break;
			case TAB_ME:
				if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
					tab = 4;
				}
				break;
			default:
				break;
			}

			AppPreferences.getInstance().putInt("KEY_INT_LASTTAB", tab);
		}
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the permission request codes are forwarded; other codes go no further than super.
		switch (requestCode) {
		case REQUEST_ROUTE_1:
		case REQUEST_ROUTE_102:
		case REQUEST_ROUTE_103:
		case REQUEST_ROUTE_104:
		case REQUEST_ROUTE_105:
		case REQUEST_ROUTE_106:
		case REQUEST_ROUTE_107:
		case REQUEST_ROUTE_108:
			PermissionCallbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			break;
		}
		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restores the coin hint state saved under "canThisChannelComment", keeping the current
		// value when the key is missing; valueOf throws if the stored name matches no constant.
		if (savedInstanceState != null) {
			String thisChannelCanSavePoint = savedInstanceState.getString("canThisChannelComment", ActivityWo.coinHintState.name());
			ActivityWo.coinHintState = ActivityWo.CoinHintState.valueOf(thisChannelCanSavePoint);
		}
	}

	@Override
	public void onResume() {
		super.onResume();


		// An update that is not yet handled is announced again on every resume until TabReceiver
		// sets the flag.
		if (!AppPreferences.getInstance().getBoolean("KEY_BOL_UPDATE_HANDLED")) {
			sendBroadcast(new Intent(BroadcastKeys.ACTION_UPDATE));
		}

		// A background login starts whenever this flag is false; onStop clears it when the app
		// leaves the foreground, so coming back starts a fresh login thread.
		if (!AppPreferences.getInstance().readBoolean("has_logined_background")) {
			Thread threadLogin = new BaseActivity.LoginThread(this);
			threadLogin.setName("TabHome--threadLogin");
			threadLogin.start();
		}
		
		AppPreferences appSettings = AppPreferences.getInstance();
		long now = System.currentTimeMillis();
		String nowFormat =DateUtil.get("yyyy-MM-dd").format(new Date(now));
		
		// Zero-padded year-month-day strings sort in calendar order, so a positive compareTo marks
		// the first resume on a later day than the stored one. On that resume the reload flag is
		// set, the SMS request count reset and three image caches deleted.
		if (nowFormat.compareTo(appSettings.readString("launch_date")) > 0) {

			appSettings.put("should_reload_availableactivities", true);
			
			appSettings.put("launch_date", nowFormat);
			appSettings.putInt("KEY_INT_REQUEST_SMS", 0);
					
			FindActivity.deleteCacheFiles(this, "ImageLoader/IMG2");
			FindActivity.deleteCacheFiles(this, "ImageLoader/IMG1");
			FindActivity.deleteCacheFiles(this, "BitmapUtils/IMG5");
		}

	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Writes the state that onRestoreInstanceState reads back.
		outState.putString("canThisChannelComment", ActivityWo.coinHintState.name());
	}
	

	@Override
	public void onStop()
	{
		super.onStop();
		
		if (!isAppForeground(this)) {
			AppPreferences.getInstance().put("has_logined_background", false);
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The app's status bar color is applied again each time the window regains focus.
		if(hasFocus){
			UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg));
		}
	}

	public static boolean setDialerMode(TabHomeActivity instance, boolean dialerMode) {
		instance.dialerMode = dialerMode;
		return dialerMode;
	}

	public static StateListDrawable setDialerIconOff(TabHomeActivity instance, StateListDrawable iconOff) {
		instance.dialerIconOff = iconOff;
		return iconOff;
	}

	 

	public static StateListDrawable setContactIcon(TabHomeActivity instance, StateListDrawable contactIcon) {
		instance.contactIcon = contactIcon;
		return contactIcon;
	}

	public static StateListDrawable setFindIconOn(TabHomeActivity instance, StateListDrawable findIconOn) {
		instance.findIconOn = findIconOn;
		return findIconOn;
	}

	public static StateListDrawable setDefaultIcon(TabHomeActivity instance, StateListDrawable defaultIcon) {
		instance.defaultIcon = defaultIcon;
		return defaultIcon;
	}

	/**
	 * Returns null before onCreate and after the activity has been closed or is finishing.
	 */
	public static final TabHomeActivity getInstance() {
		return instance;
	}

	public String getNotiParam() {
		return this.notiParam;
	}

	public String getNotiType() {
		return this.notiType;
	}
	
	public static Fragment setFragmentSession(TabHomeActivity instance,Fragment fragmentSession) {
		instance.fragmentSession = fragmentSession;
		return fragmentSession;
	}

	// maps a tab index to its page; indexes outside the current tab count map to 0
	private int toPageIndex(int tabIndex) {
		String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
		String channel = MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");
		boolean isNonChinaSchool = countryCode.equals("86")
				&& !channel.equals(SCHOOL_CHANNEL);
		// Tabs 0 to 2 map to pages 0 to 2 in every layout; only the four-tab layout has page 3 for
		// TAB_ME, so TAB_ME anywhere else falls back to page 0.
		if (isNonChinaSchool) {
			if (tabIndex == TAB_DIALER) return DIALER_PAGE_FIRST;
			if (tabIndex == TAB_CONTACT) return DIALER_PAGE_SECOND;
			if (tabIndex == TAB_FIND) return SLOT_TWO;
			if (tabIndex == TAB_ME) return SLOT_THREE;
		} else if (countryCode.equals("86") && channel.equals(SCHOOL_CHANNEL)) {
			if (tabIndex == TAB_DIALER) return DIALER_PAGE_FIRST;
			if (tabIndex == TAB_CONTACT) return DIALER_PAGE_SECOND;
			if (tabIndex == TAB_FIND) return SLOT_TWO;
		} else {
			if (tabIndex == TAB_DIALER) return DIALER_PAGE_FIRST;
			if (tabIndex == TAB_CONTACT) return DIALER_PAGE_SECOND;
			if (tabIndex == TAB_FIND) return SLOT_TWO;
		}
		return DIALER_PAGE_FIRST;
	}

	// maps a saved tab value (0, 1, 3 = find, 4 = me) to a tab index
	public int toTabIndex(int pageIndex) {
		if (pageIndex == DIALER_PAGE_FIRST) return TAB_DIALER;
		if (pageIndex == DIALER_PAGE_SECOND) return TAB_CONTACT;
		String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
		String channel = MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");
		boolean isNonChinaSchool = countryCode.equals("86")
				&& !channel.equals(SCHOOL_CHANNEL);
		// Trace: with four tabs, saved 3 gives TAB_FIND and 4 gives TAB_ME; with three tabs, 4
		// gives TAB_FIND and 3 falls through to TAB_DIALER.
		if (isNonChinaSchool) {
			if (pageIndex == SLOT_THREE) return TAB_FIND;
			if (pageIndex == SLOT_THREE + 1) return TAB_ME;
		} else if (countryCode.equals("86") && channel.equals(SCHOOL_CHANNEL)) {
			if (pageIndex == SLOT_THREE + 1) return TAB_FIND;
		} else {
			if (pageIndex == SLOT_THREE + 1) return TAB_FIND;
		}
		return TAB_DIALER;
	}

	public void setNotiParam(String notiParam) {
		this.notiParam = notiParam;
	}

	public void setNotiType(String notiType) {
		this.notiType = notiType;
	}

	// returns the current tab in the saved form (0, 1, 3 = find, 4 = me)
	public int getCurrentTabIndex() {
		ensurePages();
		// The pager's current id goes through toPageIndex as a tab index, and the page is then
		// mapped to the saved form: page 2 gives 3 with four tabs and 4 with three, and page 3
		// gives 4 with four tabs.
		int pageIndex = toPageIndex(pager.getCurrentId());
		if (pageIndex == DIALER_PAGE_FIRST) return TAB_DIALER;
		if (pageIndex == DIALER_PAGE_SECOND) return TAB_CONTACT;
		String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
		String channel = MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");
		boolean isNonChinaSchool = countryCode.equals("86")
				&& !channel.equals(SCHOOL_CHANNEL);
		if (pageIndex == SLOT_TWO) return isNonChinaSchool ? 3 : 4;
		if (pageIndex == SLOT_THREE && isNonChinaSchool) return 4;
		return TAB_DIALER;
	}



	public static StateListDrawable setDialerIconOn(TabHomeActivity instance,
			StateListDrawable iconOn) {
		instance.dialerIconOn = iconOn;
		return iconOn;
	}
	
	/**
	 * Maps saved-form values to container ids: 0 and 1 go to the first two containers; with four
	 * tabs 3 goes to child3 and 4 to child4; with three tabs 4 goes to child3; anything else falls
	 * back to child1.
	 */
	private int childIdForTabLegacy(int tab) {
		switch (tab) {
		case 0:
			return R.id.child1;
		case 1:
			return R.id.child2;
		}

		String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
		String channel = MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");
		if (countryCode.equals("86") && !channel.equals(SCHOOL_CHANNEL)) {
			if (tab == 3) {
				return R.id.child3;
			}
			if (tab == 4) {
				return R.id.child4;
			}
		} else if (tab == 4) {
			return R.id.child3;
		}
		
		return R.id.child1;
	}
	
	/**
	 * Resets the titles to match dialerMode and the layout; the fourth tab is touched only when
	 * count marks the four-tab layout.
	 */
	public void refreshTabTitles() {
		if (tabWidget != null) {
			TextView tvText;
			int count = 0;

		    View child1 = tabWidget.getChildAt(0);
		    tvText = (TextView) child1.findViewById(R.id.tv_tab);
			if (dialerMode) {
				tvText.setText(getString(R.string.tab_dialer1));
			} else {
				tvText.setText(getString(R.string.tab_dialer2));
			} 

			 
			View child2 = tabWidget.getChildAt(1);
			tvText = (TextView) child2.findViewById(R.id.tv_tab);
			tvText.setText(R.string.tab_contact);
			
			View child3= tabWidget.getChildAt(2);
			tvText = (TextView) child3.findViewById(R.id.tv_tab);
			String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
			String channel = MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");
			if (countryCode.equals("86") && !channel.equals(SCHOOL_CHANNEL)) {
				tvText.setText(R.string.tab_find);
				count = 1;
			} else {
				tvText.setText(R.string.tab_me);
			}
			
			if (count != 0) {
				View child4= tabWidget.getChildAt(3);
				tvText = (TextView) child4.findViewById(R.id.tv_tab);
				tvText.setText(R.string.tab_me);
			}
 
		}
	}

	/**
	 * Sets the dialer tab's icon and title together with dialerMode. It looks the widget up
	 * itself, so it works before initTabs has run.
	 */
	public void setDialerState(boolean enable) {
		if (tabWidget == null) {
			tabWidget = (CustomTabWidget) findViewById(R.id.customTabWidget);
		}

		ImageView iv1=(ImageView) tabWidget.getChildAt(0).findViewById(R.id.iv_tab);	

		TextView tvText =(TextView) tabWidget.getChildAt(0).findViewById(R.id.tv_tab);
		if (!enable) {
		 	iv1.setImageDrawable(dialerIconOff);

			tvText.setText(getString(R.string.tab_dialer2));

		 
		} else {
			 iv1.setImageDrawable(dialerIconOn);

			tvText.setText(getString(R.string.tab_dialer1));
		
		}
		
		dialerMode = enable;
	}

	/**
	 * Gives the container id for a tab index: child1 to child3 for tabs 0 to 2 in every layout,
	 * child4 for tab 3 only with four tabs, and child1 for anything else.
	 */
	private int childIdForTab(int tab) {
		if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86")) {
			if (!MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
				switch (tab) {
				case 0:
					return R.id.child1;
				case 1:
					return R.id.child2;
				case 2:
					return R.id.child3;
				case 3:
					return R.id.child4;
				}
			} else {
				switch (tab) {
				case 0:
					return R.id.child1;
				case 1:
					return R.id.child2;
				case 2:
					return R.id.child3;
				}
			}
		} else {
			switch (tab) {
			case 0:
				return R.id.child1;
			case 1:
				return R.id.child2;
			case 2:
				return R.id.child3;
			}
		}
		
		return R.id.child1;
	}


	/**
	 * When originCountry is not "86", removes the personal, phone book and dialer fragments from
	 * child3, child2 and child1, committing with state loss allowed so this also works after state
	 * has been saved; given "86" it does nothing. The casts expect those containers to hold those
	 * types.
	 */
	public void clearNonCnFragments(String originCountry) {
		String countryCode = originCountry;
		if (!countryCode.equals("86")) {
			 Fragment meFragemt = (PersonalOFragment) getSupportFragmentManager().findFragmentById(R.id.child3);
			 if (meFragemt != null) {
				 if(meFragemt.isAdded()) {
					 getSupportFragmentManager().beginTransaction().remove(meFragemt).commitAllowingStateLoss();
				 }
			 }
			 
			 meFragemt = (ActivityPhoneBook) getSupportFragmentManager().findFragmentById(R.id.child2);
			 if (meFragemt != null) {
				 if(meFragemt.isAdded()) {
					 getSupportFragmentManager().beginTransaction().remove(meFragemt).commitAllowingStateLoss();
				 }
			 }
			 meFragemt = (ActivityDialer) getSupportFragmentManager().findFragmentById(R.id.child1);
			 if (meFragemt != null) {
				 if(meFragemt.isAdded()) {
					 getSupportFragmentManager().beginTransaction().remove(meFragemt).commitAllowingStateLoss();
				 }
			 }
		} 
		
	} 
	
	/**
	 * Handles every tab switch, whether it comes from a click, a pager callback, a handler message
	 * or start-up. When the tab changes it updates the widget's selection, shows the target
	 * fragment, tells the fragment left behind that it is hidden and clears reminder badges; in
	 * every case it then moves the pager to the matching page.
	 */
	public void selectTab(final int tab) {
		if (tabWidget == null) {
			tabWidget = (CustomTabWidget) findViewById(R.id.customTabWidget);
		}

		int oldTab = tabWidget.getCurrentTab();

		if (oldTab != tab) {
			// -1 stands for no current tab, so there is nothing to deselect.
			if ((oldTab != -1)) {
				tabWidget.getChildAt(oldTab).setSelected(false);
			} 
			tabWidget.getChildAt(tab).setSelected(true);

			tabWidget.setLastTab(oldTab);
			tabWidget.setCurrentTab(tab);

			String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
			String channel = MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");
			
			// Example: tab 3 with four tabs gives child4; the fragment is looked up there and
			// created only if missing.
			int childId = childIdForTab(tab);
			 
			// Each case reuses a fragment already added to its container and calls its show hook;
			// a missing or detached one is replaced by a new instance, committed with state loss
			// allowed.
			switch (tab) {
				case TAB_DIALER:

                     synchronized (DIALER_LOCK) {
                     	   ActivityDialer dialer = (ActivityDialer) getSupportFragmentManager().findFragmentById(childId);


                     	   if (dialer != null) {
                     	   	   if (dialer.isAdded()) {
								   dialer.onTabShown();
                     		   } else {
							       ActivityDialer dialerNew = new ActivityDialer();
							       getSupportFragmentManager().beginTransaction().replace(childId, dialerNew).commitAllowingStateLoss();
                     		   }
                     	   }  else {
							   ActivityDialer dialerNew = new ActivityDialer();
							   getSupportFragmentManager().beginTransaction().replace(childId, dialerNew).commitAllowingStateLoss();
                     	   }
                       }
					break;
				case TAB_CONTACT:

					ActivityPhoneBook phoneBook = (ActivityPhoneBook) getSupportFragmentManager().findFragmentById(childId);
					if (phoneBook != null) {
						if (phoneBook.isAdded()) {
							phoneBook.onSuccess();
						} else {
							ActivityPhoneBook phoneBookNew = new ActivityPhoneBook();
							getSupportFragmentManager().beginTransaction().replace(childId, phoneBookNew).commitAllowingStateLoss();
						}
	                } else {
						ActivityPhoneBook phoneBookNew = new ActivityPhoneBook();
						getSupportFragmentManager().beginTransaction().replace(childId, phoneBookNew).commitAllowingStateLoss();
					}
					
					break;
				// The third tab holds FindActivity with four tabs, ActivityWo with "86" and
				// SCHOOL_CHANNEL, and PersonalOFragment for other country codes.
				case TAB_FIND:
					if (countryCode.equals("86")) {
						if (!channel.equals(SCHOOL_CHANNEL)) {
							   FindActivity fragment = (FindActivity) getSupportFragmentManager().findFragmentById(childId);
							   if (fragment != null) {
								   if(fragment.isAdded()) {
									   
									   fragment.onSuccess();
								   } else {
									   
									   FindActivity findNew = new FindActivity();
									   getSupportFragmentManager().beginTransaction().replace(childId, findNew).commitAllowingStateLoss();
								   }
								   
							   }  else {
								   FindActivity findNew = new FindActivity();
								   getSupportFragmentManager().beginTransaction().replace(childId, findNew).commitAllowingStateLoss();
							   }
						} else {
							ActivityWo fragment = (ActivityWo) getSupportFragmentManager().findFragmentById(childId);
							if (fragment != null) {
								if(fragment.isAdded()) {
									fragment.onSuccess();
								}  else {
									ActivityWo woNew = new ActivityWo();
									getSupportFragmentManager().beginTransaction().replace(childId, woNew).commitAllowingStateLoss();
								}
								
							}  else {
								ActivityWo woNew = new ActivityWo();
								getSupportFragmentManager().beginTransaction().replace(childId, woNew).commitAllowingStateLoss();
							}
						}
						 
					} else {

						  PersonalOFragment fragment = (PersonalOFragment) getSupportFragmentManager().findFragmentById(childId);
						  if (fragment != null) {
							  if(fragment.isAdded()) {
								  	fragment.onSuccess();
								} else {
								    PersonalOFragment personal = new PersonalOFragment();
								    getSupportFragmentManager().beginTransaction().replace(childId, personal).commitAllowingStateLoss();
								}
							  
						  }  else {
							  PersonalOFragment personalNew = new PersonalOFragment();
							  getSupportFragmentManager().beginTransaction().replace(childId, personalNew).commitAllowingStateLoss();
						  }
					    }
					break;
				// TAB_ME has a page only in the four-tab layout, where it holds ActivityWo.
				case TAB_ME:
					  
					if (countryCode.equals("86") && !channel.equals(SCHOOL_CHANNEL)) {
						ActivityWo fragment = (ActivityWo) getSupportFragmentManager().findFragmentById(childId);
						if (fragment != null) {
							if(fragment.isAdded()) {
								fragment.onSuccess();
							}	else {
							    ActivityWo woNew = new ActivityWo();
							    getSupportFragmentManager().beginTransaction().replace(childId, woNew).commitAllowingStateLoss();
							}
							
						}  else {
							ActivityWo woNew = new ActivityWo();
							getSupportFragmentManager().beginTransaction().replace(childId, woNew).commitAllowingStateLoss();
						}
				    }  
					break;
			}

			// Next, the previous tab's fragment is told it is hidden: the dialer through
			// onTabExit, the phone book by hiding its title buttons, find through onHide, and the
			// Wo or personal page through onFailure. Dialer, phone book and find are reached
			// through their static instances, the others through their container.
			switch (oldTab) {
				case TAB_DIALER:

                    ActivityDialer instance = ActivityDialer.getInstance();
					 if (instance != null) {
						 if(instance.isAdded()) {
							 instance.onTabExit();
						}
					 }
					break;
				case TAB_CONTACT:

					ActivityPhoneBook phonebook = ActivityPhoneBook.getInstance();
					if (phonebook != null) {
						if(phonebook.isAdded()) {
							phonebook.hideTitleButtons();
						}
					}
					
					break;
				case TAB_FIND:
					if (countryCode.equals("86")) {
						if (!channel.equals(SCHOOL_CHANNEL)) {
							FindActivity newInstance = FindActivity.getInstance();
							if (newInstance != null) {
								if(newInstance.isAdded()) {
									newInstance.onHide();
								}		  
							} 
						} else {
							Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(childIdForTab(oldTab));
							if (fragment != null) {
								if(fragment.isAdded()) {
									if (fragment instanceof ActivityWo) {
										ActivityWo wo = (ActivityWo) fragment;
										wo.onFailure();
									}
								}	
								 
							}
						}
					} else {
						Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(childIdForTab(oldTab));
						if (fragment != null) {
							if(fragment.isAdded()) {
								if (fragment instanceof PersonalOFragment) {
									PersonalOFragment pfragment = (PersonalOFragment) fragment;
									pfragment.onFailure();
								}
							}	
							 
						}
					}
					break;
				case TAB_ME:
					if (countryCode.equals("86") && !channel.equals(SCHOOL_CHANNEL)) {
						Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(childIdForTab(oldTab));
						if (fragment != null) {
							if(fragment.isAdded()) {
								if (fragment instanceof ActivityWo) {
									ActivityWo wo = (ActivityWo) fragment;
									wo.onFailure();
								}
							}	
							 
						}
					} 
					break;
			 }
			 // Visiting the find tab clears its reminder badge and stores that it is done.
			 if (tab == TAB_FIND) {
				 if (countryCode.equals("86") && !channel.equals(SCHOOL_CHANNEL)) {
						boolean remind = AppPreferences.getInstance().getBoolean("remind_to_click_find",false);
						if (remind) {
					         TabHomeActivity.getInstance().hideFindRemind();
						}
				  }
			 }
			 
			 // These three conditions name the tab that holds the Wo or personal page in each
			 // layout; visiting that tab clears the Wo reminder.
			 if (((tab == TAB_FIND) && countryCode.equals("86") && channel.equals(SCHOOL_CHANNEL))
						|| ((tab == TAB_ME) && countryCode.equals("86") && !channel.equals(SCHOOL_CHANNEL))
						|| ((tab == TAB_FIND) && !countryCode.equals("86"))) {
					 
					boolean woRemind = AppPreferences.getInstance().getBoolean("remind_to_click_wo",AppPreferences.DEFAULT_REMIND_WO);
					 
					if (woRemind) {
				        TabHomeActivity.getInstance().hideWoRemind();
					}
			}
		} 
		
		// Runs even when the tab did not change, so the pager catches up if it was showing a
		// different page.
		ensurePages();
		 
		int nowPage = pager.getCurrentId();
		int nextPage = toPageIndex(tab);
 		if (nowPage != nextPage) {
			pager.setCurrentPage(nextPage);
		}
    }

	/**
	 * Stores the new theme color, paints the root and content backgrounds when the status bar is
	 * skipped, recolors the tab text and starts rebuilding the icons.
	 */
	public void setStatusBarColor(int color) {
		statusBarColor = color;
		if (UiStyleUtils.statusBarSkipped) {
			if (rootLayout != null) {
				rootLayout.setBackgroundColor(color);
			}
		}
	
		if (UiStyleUtils.statusBarSkipped) {
			if (contentBackground != null) {
				contentBackground.setBackgroundColor(color);
			}
		}
		
		if (tabWidget != null) {
			// Unselected text stays TAB_TEXT_COLOR; selected text takes the new color.
			ColorStateList colorStateList = UiStyleUtils.createColorStateList(TAB_TEXT_COLOR, color);
			int count = 4;
			String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
			String channel= MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");
			
			if (!countryCode.equals("86") || channel.equals(SCHOOL_CHANNEL)) {
				count = 3;
			}

			TextView tvText = null;
			for (int x = 0; x < count; x++) {
				View child = tabWidget.getChildAt(x);
				tvText = (TextView) child.findViewById(R.id.tv_tab);
				tvText.setTextColor(colorStateList);

			}
			 
			// Icons are rebuilt on a worker thread, which posts message 3 so that updateTabIcons
			// applies them on the main thread.
			new TabColorThread(this, color).start();
		}

		// The system bar itself is set to R.color.status_bg, not to the new color.
		UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg));
	}

	/**
	 * 检测当前app是否处于前台
	 * @return true:在前台；false:在后台
	 */
	public static boolean isAppForeground (Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		String packageNme = context.getPackageName();

		// Scans the running processes for one named exactly like the package with foreground
		// importance; a null list counts as background, and processes with any other name are not
		// checked.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageNme) &&
					appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the badge on the third tab, and only in the four-tab layout, where that tab is find;
	 * unlike hideFindRemind it stores nothing.
	 */
	public void showFindRemind() {
		 
		if (AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86") && !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(SCHOOL_CHANNEL)) {
			if (tabWidget != null) {
				RelativeLayout linearLayout = (RelativeLayout) tabWidget.getChildAt(2)
						.findViewById(R.id.rl_remind);
				linearLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Finishes the current home activity and clears the static reference at once; with no instance
	 * it does nothing.
	 */
	public static void closeHome() {
		if (getInstance() != null) {
			getInstance().finish();
			instance = null;
		}
	}

	@Override
	public void onPageScrolled(final int i, float v, final int i1) {

	}

	/**
	 * For "86" it rebuilds the tab row and pager from scratch (removing every page makes
	 * ensurePages recreate them for the new count) and reselects the saved tab; with no tab widget
	 * nothing happens. For any other code only child3 is replaced by a new personal fragment.
	 */
	public void onCountryChanged(
			final String originnalCountry) {

		String countryCode = originnalCountry;

		
		if (countryCode.equals("86")) {
			if (tabWidget != null) {
				tabWidget.init(this);
			 
				pager.removeAllViews();

				initTabs();
			} 
		} else {
			Fragment fragment = new PersonalOFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.child3, fragment).commitAllowingStateLoss();
		}
		
	}

	/**
	 * Pager selections take the same path as tab clicks.
	 */
	@Override
	public void onPageSelected(int currentId, int tabIndex, View view) {
		selectTab(tabIndex);
	}


	/**
	 * Shows the new-version dialog for ACTION_UPDATE broadcasts, at most once until
	 * KEY_BOL_UPDATE_HANDLED is cleared.
	 */
	public class TabReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(BroadcastKeys.ACTION_UPDATE)) {
					// The handled flag is checked and set under one lock, so two broadcasts cannot
					// both show the dialog. Because the flag is set before parsing, a malformed
					// updateInfo is printed by the catch and is not retried until the flag is
					// cleared.
					synchronized (AppLogger.LOCK) {
						if (!AppPreferences.getInstance().getBoolean("KEY_BOL_UPDATE_HANDLED")) {
							AppPreferences.getInstance().put("KEY_BOL_UPDATE_HANDLED", true);
							String updateInfo = AppPreferences.getInstance().getString("updateInfo");

							JSONObject jsonObject = new JSONObject(updateInfo);
							String notes = jsonObject.optString("notes");
							String clientVersion = jsonObject.optString("clientVersionCode", "");
							String clientUrl = jsonObject.optString("clientUrl", "");
							// clientCoerce marks a forced update: the OK text becomes update-now,
							// and the cancel, ignore and close controls are hidden.
							boolean clientCoerce = jsonObject.optBoolean("clientCoerce", false);

							String title = TabHomeActivity.this.getString(R.string.new_version_exist);
							// Newlines become <br/>, so the notes keep their line breaks in the
							// dialog.
							notes = notes.replace("\n", "<br/>");
							String ok = clientCoerce?TabHomeActivity.this.getString(R.string.update_now): //立即更新
									TabHomeActivity.this.getString(R.string.update_background);  //后台更新
							String ignore = TabHomeActivity.this.getString(R.string.ignore_this_version);
							boolean showCancel = !clientCoerce;
							boolean showIgnore = !clientCoerce;
							boolean showClose = !clientCoerce;
							WarningDialog dialog = new WarningDialog(TabHomeActivity.this, title,notes,ok,ignore,true,showCancel,false,300,TabHomeActivity.getStatusBarColor(TabHomeActivity.this),showClose,showIgnore);
							dialog.setOnPositiveListener(new UpdateDownloadListener(clientVersion, clientUrl));
							dialog.setOnNegativeListener(new UpdateIgnoreListener(clientVersion));


							dialog.show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * Reads the notification extras, replaces missing or empty ones with "", and posts a tab jump
	 * 500 ms later. Type "1" sends TAB_DIALER, "2" sends TAB_FIND and "3" sends TAB_CONTACT, which
	 * TabHandler turns into the actual tabs; any other type only stores notiType and notiParam.
	 */
	private void handleNotification(Intent intent) {
		// 处理通知消息跳转
		notiType = intent.getStringExtra(NOTI_TYPE);
		notiParam = intent.getStringExtra(NOTI_PARAM);
		notiType = !TextUtils.isEmpty(notiType) ? notiType : "";
		notiParam = !TextUtils.isEmpty(notiParam) ? notiParam : "";
		Message msg;
		if (!TextUtils.isEmpty(notiType)) {
			if (notiType.equals("1")) {
				msg = handler.obtainMessage();
				msg.what = TAB_DIALER;
				handler.sendMessageDelayed(msg, 500);

			} else if (notiType.equals("2")) {
				msg = handler.obtainMessage();
				msg.what = TAB_FIND;
				handler.sendMessageDelayed(msg, 500);
			} else if (notiType.equals("3")) {
				msg = handler.obtainMessage();
				msg.what = TAB_CONTACT;
				handler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/** Keeps the bound SIP service in sipService and announces the binding. */
	static class SipServiceConnection implements ServiceConnection {
		private final TabHomeActivity activity;

		SipServiceConnection(TabHomeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stub.asInterface wraps the binder in the AIDL interface; the broadcast then tells
			// listeners that the service is ready to use.
			activity.sipService = ISipService.Stub.asInterface(service);
			activity.sendBroadcast(new Intent(
					"com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_BOUND_SUCCESS"));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared on an unexpected disconnect, so callers see null.
			activity.sipService = null;
		}
	}

	/** The start-up account call with the stored phone and password, off the main thread. */
	static class TabLoginThread extends Thread {
		private final TabHomeActivity activity;

		TabLoginThread(TabHomeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// A failed call is only printed; the screen is not told.
			try {
				ApiClient.getErrorHelper().startRecharge(activity,
						AppPreferences.getInstance().getPhoneNumber(), AppPreferences.getInstance().getPassword());
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One listener per tab button, each bound to a fixed tab index.
	 */
	static class TabClickListener implements View.OnClickListener {
		private final TabHomeActivity activity;
		private final int tab;

		TabClickListener(TabHomeActivity activity, int tab) {
			this.activity = activity;
			this.tab = tab;
		}

		@Override
		public void onClick(View v) {
			activity.selectTab(tab);
		}
	}

	/** Builds the tab icons in the new color, then has the handler (message 3) show them. */
	static class TabColorThread extends Thread {
		private final TabHomeActivity activity;
		private final int color;

		TabColorThread(TabHomeActivity activity, int color) {
			this.activity = activity;
			this.color = color;
		}

		@Override
		public void run() {
			// Each selector pairs a normal and a selected drawable tinted with color; the two
			// dialer icons use their selected image for both states.
			setDialerIconOn(activity, UiStyleUtils.createImageSelector(activity, 0, color,
					R.drawable.tab_dialboard_open_selected, R.drawable.tab_dialboard_open_selected));
			setDialerIconOff(activity, UiStyleUtils.createImageSelector(activity, 0, color,
					R.drawable.tab_dialboard_close_selected, R.drawable.tab_dialboard_close_selected));
			setContactIcon(activity, UiStyleUtils.createImageSelector(activity, 0, color,
					R.drawable.tab_contact, R.drawable.tab_contact_selected));
			setFindIconOn(activity, UiStyleUtils.createImageSelector(activity, 0, color,
					R.drawable.tab_find, R.drawable.tab_find_selected));
			setDefaultIcon(activity, UiStyleUtils.createImageSelector(activity, 0, color,
					R.drawable.tab_wo, R.drawable.tab_wo_selected));
			// Sent only after all five icons are stored, so updateTabIcons sees a complete set.
			getHandler(activity).sendEmptyMessage(3);
		}
	}

	/**
	 * "Update" in the new-version dialog: downloads the APK into apps/ with a progress
	 * notification, whose finished form installs it (savePath).
	 */
	class UpdateDownloadListener implements WarningDialog.OnClickOkBtnListener {
		private final String clientVersion;
		private final String clientUrl;

		UpdateDownloadListener(String clientVersion, String clientUrl) {
			this.clientVersion = clientVersion;
			this.clientUrl = clientUrl;
		}

		@Override
		public void onClickOkBtn() {
			final NotificationHelper notification = new NotificationHelper(getApplicationContext());
			// The file is named from the app label plus the version code plus ".apk" inside the
			// external files subdirectory apps, so each version gets its own file.
			String path = FileStore.getExternalFilesSubDir(TabHomeActivity.this, "apps").getPath() + "/"
					+ MyApplication.getInstance().getAppLabel() + clientVersion + ".apk";
			Downloader.getInstance().downloadAsync(clientUrl, path, new Downloader.DownloadCallback() {
				@Override
				public void downloadStart(long fileSize) {
					// Start shows 0 percent, success shows 100 with the file name, and failure
					// shows 0 with the error message.
					notification.showProgressNotification(0, null, null);
				}

				@Override
				public void downloadSuc(String filename, String url) {
					notification.showProgressNotification(100, filename, null);
				}

				@Override
				public void downloadProgress(long readBytes, long totalBytes) {
					// Percent done: 512 of 2048 bytes gives 25; a size of 0 or less shows 0
					// instead of dividing by zero.
					notification.showProgressNotification(
							totalBytes > 0 ? (int) (readBytes * 100 / totalBytes) : 0, null, null);
				}

				@Override
				public void downloadFail(String errMsg, String url) {
					notification.showProgressNotification(0, null, errMsg);
				}
			});
		}
	}

	/**
	 * "Ignore this version": stores the version code where UpdateService reads the one not to
	 * announce again.
	 */
	class UpdateIgnoreListener implements WarningDialog.OnClickCancelBtnListener {
		private final String clientVersion;

		UpdateIgnoreListener(String clientVersion) {
			this.clientVersion = clientVersion;
		}

		@Override
		public void onClickCancelBtn() {
			// The version code is stored under the AppPreferences.DEFAULT_VALUE key.
			AppPreferences.getInstance().setString(AppPreferences.DEFAULT_VALUE, clientVersion);
		}
	}
}
