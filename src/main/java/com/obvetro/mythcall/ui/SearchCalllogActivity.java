/*
 * Shows a search screen over the device call log. Each edit to the search box starts a
 * CallLogLoader thread, which calls CallLogHelper.searchCallLogs with pageSize and a timestamp and
 * posts the result to the UI thread. There the shared callLogs list is replaced or extended and
 * CallLogAdapter renders it. Scrolling to the last row loads the next page, anchored at that row's
 * date, and appends it. A long press opens an in-row action panel whose buttons find their row
 * through a stored position into callLogs. Two broadcast receivers react to phone-state changes
 * and in-call results by reloading the list, the dialer's call logs and the balance.
 */
package com.obvetro.mythcall.ui;

import android.support.annotation.NonNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.service.BlockService;
import com.obvetro.mythcall.service.FloatingBoxService;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.widget.BlackWhiteListDialog;
import com.obvetro.mythcall.widget.CallNationalDialog;
import com.obvetro.mythcall.widget.DialMethodPopup;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.LoadingDialog;

import com.obvetro.mythcall.utils.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCalllogActivity extends BaseActivity implements OnClickListener {
	/**
	 * Row limit passed to every searchCallLogs call, both for the first page and for each
	 * follow-on page loaded on scroll.
	 */
	private int pageSize = 20;
	public static final int TYPE_ALL = 0;
	public static final int TYPE_MISSED = 1;
	/**
	 * BitmapCache key. onCreate reads the bitmap under this key to use as the root background, and
	 * onDestroy evicts it.
	 */
	protected static final String WEAK_BM_SCREEN_SHOOT = "WEAK_BM_SCREEN_SHOOT";
	/**
	 * Rows backing the adapter. Each ContentValues holds Calls columns as strings (_ID, NUMBER,
	 * CACHED_NAME, DATE, TYPE), and the getters and getView cast them to String. The list is
	 * replaced, appended or cleared only inside the runnables CallLogLoader posts to the UI
	 * thread. Row listeners hold bare positions into it, so a reload changes which entry a stale
	 * position points at.
	 */
	List<ContentValues> callLogs = new ArrayList<ContentValues>();
	private LinearLayout rootLayout;
	private EditText searchInput;
	private CallLogAdapter callLogAdapter;
	private ListView listView;
	private TextView cancelView;
	private RelativeLayout clearButton;
	private int themeColor;
	private Bitmap missedIcon;
	private Bitmap dialOutIcon;
	private Bitmap dialInIcon;
	private Bitmap detailIcon;
	private Drawable editIcon;
	private Drawable saveIcon;
	private Drawable duplicateIcon;
	private Drawable messageIcon;
	private Drawable protectIcon;
	private Drawable deleteIcon;
	private Drawable shortcutIcon;
	private InCallResultReceiver inCallReceiver;
	private PhoneStateReceiver phoneStateReceiver;
	private Vibrator vibrator;
	private ReloadHandler reloadHandler;
	/**
	 * Panel of the row that is currently expanded. It is set by the long-click handler and hidden
	 * by hideFriendPanel, and only one panel is tracked at a time.
	 */
	private HorizontalScrollView friendPanel;
	/**
	 * Set in onCreate and cleared in onDestroy. It stays null whenever no live search screen
	 * exists, which callers of getInstance must allow for.
	 */
	private static SearchCalllogActivity instance;
	private DialMethodPopup dialPopup;
	private LoadingDialog loadingDialog;  
	/**
	 * One dialog shared by the save, edit and shortcut listeners. It is created lazily once, and
	 * each use resets its content view and binds new click handlers before showing it.
	 */
	private Dialog shortcutDialog;
	private boolean isSmallScreen = false;
	
	private BlackWhiteListDialog blockDialog;
	private CallDatabase callDatabase;
	private SharedPreferences preferences;
	/**
	 * Number the block dialog acts on. BlockClickListener sets it before showing the dialog, and
	 * the block-type callback reads it later.
	 */
	String selectedNumber = "";
 
    
    /**
     * Request codes passed to startActivityForResult and dispatched again in onActivityResult and
     * onRequestPermissionsResult.
     */
    protected static final int REQUEST_CONTACT_CHANGED = 0;
	private static final int REQUEST_EDIT_CONTACT = 1;
	public static final int REQUEST_INPUT_NUMBER = 2;

	public static final int REQUEST_ADD_TO_CONTACT = 3;

	public static final int REQUEST_AUTHORITY = 4;

	public static final int REQUEST_PERMISSIONS = 5;
	
	/**
	 * Sends the launcher install-shortcut broadcast. Its extras are the label, an icon decoded
	 * from a resource, and an ACTION_CALL intent for "tel:" plus the number, so tapping the
	 * shortcut places the call directly. The "duplicate" extra is set to false.
	 */
	private void addCallShortcut(String name, String number) {
		Intent shortcutIntent = new Intent();
		shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra("duplicate", false);
		shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", name);
		shortcutIntent.putExtra("android.intent.extra.shortcut.ICON", BitmapFactory.decodeResource(getResources(), R.drawable.dialer_shortcut_call));

		Intent callIntent = new Intent();
		callIntent.setAction(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + number));
		shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", callIntent);

		sendBroadcast(shortcutIntent);
	}
	
	private void addContactShortcut(String name, String number) {
		// Holds the same "t9ContactsLoaded" lock as the other contact lookups, so the loaded check
		// and getContactId run as one step. If contacts are not loaded yet, only a loading toast
		// is shown and no shortcut is sent.
		synchronized ("t9ContactsLoaded") {
			if(!ContactsHelper.getInstance().isT9ContactsLoaded()) {
				WarningDialog.showToastWithAnim(this, getString(R.string.loading), R.style.ToastAnim, Toast.LENGTH_LONG);
			} else {
				Intent shortcutIntent = new Intent();
				shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				shortcutIntent.putExtra("duplicate", false);
				shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", name);
				shortcutIntent.putExtra("android.intent.extra.shortcut.ICON", BitmapFactory.decodeResource(getResources(), R.drawable.dialer_shortcut_contact));
				
				Intent viewIntent = new Intent();
				viewIntent.setAction(Intent.ACTION_VIEW);
				// The contact id from ContactsHelper is turned into a Contacts URI and then into a
				// lookup URI. When no lookup URI resolves for that id, the shortcut falls back to
				// SHOW_OR_CREATE_CONTACT on a tel: URI, so it still opens something for an unsaved
				// number.
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContactsHelper.getInstance().getContactId(name, number));
				Uri lookupUri = ContactsContract.Contacts.getLookupUri(getContentResolver(), contactUri);
				if(lookupUri != null) {
					viewIntent.setData(lookupUri);
				} else {
					viewIntent.setAction(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
					viewIntent.setData(Uri.fromParts("tel", number, null));
				}
				shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", viewIntent);
				sendBroadcast(shortcutIntent);
			}
		}
	}
	
	/**
	 * Removes the top drawables from the six action labels of the current panel. The long-click
	 * handler attaches them again each time a panel opens, so icons are only set while a panel is
	 * shown. friendPanel must be non-null here, and the only caller checks that first.
	 */
	private void resetFriendActionIcons() {
		TextView edit = (TextView) friendPanel.findViewById(R.id.tv_friend_edit);
		TextView duplicate = (TextView) friendPanel.findViewById(R.id.tv_friend_duplicate);
		TextView message = (TextView) friendPanel.findViewById(R.id.tv_friend_message);
		TextView protect = (TextView) friendPanel.findViewById(R.id.tv_friend_protect);
		TextView delete = (TextView) friendPanel.findViewById(R.id.tv_friend_delete);
		TextView shortcut = (TextView) friendPanel.findViewById(R.id.tv_friend_shortcut);
		edit.setCompoundDrawables(null, null, null, null);
		duplicate.setCompoundDrawables(null, null, null, null);
		message.setCompoundDrawables(null, null, null, null);
		protect.setCompoundDrawables(null, null, null, null);
		delete.setCompoundDrawables(null, null, null, null);
		shortcut.setCompoundDrawables(null, null, null, null);
	}
	
	/**
	 * Wraps the row's _ID in a one-element list, the form CallLogHelper.deleteCallLogsById takes.
	 */
	private List<String> getIdListAt(int pos) {
		List<String> idList = new ArrayList<String>();
		idList.add((String)callLogs.get(pos).get(Calls._ID));
		return idList;
	}
	
	/**
	 * Does nothing unless a panel is visible. Otherwise it hides the panel, strips its icons and
	 * requests a garbage collection. Scrolling, item clicks, long presses and a confirmed delete
	 * all call it.
	 */
	public void hideFriendPanel() {
		if(friendPanel != null && friendPanel.getVisibility() == View.VISIBLE) {
			friendPanel.setVisibility(View.GONE);
			resetFriendActionIcons();
			System.gc();
		}
	}
	 
	/**
	 * Starts a loader anchored at the current time with replace=true, so the newest page for the
	 * current search text replaces the whole list.
	 */
	public void reloadCallLog() { 
		long timeStamp = System.currentTimeMillis(); 
		CallLogLoader callLogLoader = new CallLogLoader(timeStamp,true);
		callLogLoader.start(); 
	}

	public void refresh() {
		reloadCallLog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Contact-related results are turned into a CONTACT_INFO_CHANGED broadcast addressed
		// explicitly to ContactInfoChangeReceiver. REQUEST_CONTACT_CHANGED broadcasts only on
		// RESULT_OK. The input, edit, add and authority codes broadcast whatever the result, and
		// REQUEST_PERMISSIONS is forwarded to PermissionCallbacks.
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CONTACT_CHANGED && resultCode == Activity.RESULT_OK) {
			// Notify update 
			Intent broadcastIntent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
	        broadcastIntent.setComponent(new ComponentName(getPackageName(), ContactInfoChangeReceiver.class.getName()));
	        sendBroadcast(broadcastIntent);
		}
		if(requestCode != REQUEST_CONTACT_CHANGED) {
			switch(requestCode) {
			case REQUEST_INPUT_NUMBER:
			case REQUEST_EDIT_CONTACT:
			case REQUEST_ADD_TO_CONTACT:
			case REQUEST_AUTHORITY:
				Intent broadcastIntent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
	        	broadcastIntent.setComponent(new ComponentName(getPackageName(), ContactInfoChangeReceiver.class.getName()));
	        	sendBroadcast(broadcastIntent);
				break;
			case REQUEST_PERMISSIONS:
				PermissionCallbacks.onActivityResult(this, requestCode, resultCode, data);
				break;
			default:
				break;
			} 
		}
	}

	@Override
	public void onBackPressed() {
		 
		// Finishes with the scale animation pair. The cancel label also routes here through
		// onClick.
		this.finish();
		overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
		 
		
	}

	@Override
	public void onClick(View v) {
		// Clearing only when text is present avoids a no-op edit. A real clear fires
		// afterTextChanged, which reloads (to an empty list) and hides the clear button.
		// setTextKeepState keeps the view's selection state while replacing the text.
		switch(v.getId()) {
		case R.id.rl_delete:
			if(!TextUtils.isEmpty(searchInput.getText().toString())) {
				searchInput.setTextKeepState("");
			}
			break;
		case R.id.tv_cancel:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_search_calllog);  
		
		// Published before any receiver is registered, so InCallResultReceiver's getInstance
		// lookup already finds this activity.
		instance=this;
		isSmallScreen = UiStyleUtils.isSmallScreen(this);
		themeColor = UiStyleUtils.getThemeColor(this);

		loadingDialog = new LoadingDialog(this,themeColor,true,true);
		
		// When the transparent status bar is applied, the placeholder view is sized to the status
		// bar height so content starts below the bar.
		if(UiStyleUtils.setTransparentStatusBar(this,true)) {
			View statusView = findViewById(R.id.v_status);
			statusView.getLayoutParams().height = UiStyleUtils.getStatusBarHeight(this);
		}   
		// The cached bitmap becomes the root background only if it exists and is not recycled,
		// because drawing a recycled bitmap throws.
		Bitmap bmpScreenShoot = (Bitmap) BitmapCache.getInstance().get(WEAK_BM_SCREEN_SHOOT);
		
		rootLayout = (LinearLayout) findViewById(R.id.ll_parent);
		if(bmpScreenShoot != null && !bmpScreenShoot.isRecycled()) {
			SafeBitmapDrawable bd = new SafeBitmapDrawable(getResources(), bmpScreenShoot);
			ApiUtil.setViewBackground(rootLayout, bd);
		}
		searchInput = (EditText) findViewById(R.id.edit_input_number);
		searchInput.setHint(getString(R.string.search_call_log));
		 
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				 
				long timeStamp = System.currentTimeMillis();
				CallLogLoader callLogLoader = new CallLogLoader(timeStamp, true);
				callLogLoader.start();
				
				if(arg0.length()==0){
		  			
		  			clearButton.setVisibility(View.GONE);
		  		}else{
		  			clearButton.setVisibility(View.VISIBLE);
		  		}
			}
		});

		clearButton = (RelativeLayout) findViewById(R.id.rl_delete);
		clearButton.setOnClickListener(this);
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		cancelView.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_searchContact);
		
		inCallReceiver = new InCallResultReceiver();
		IntentFilter filter2 = new IntentFilter();
		// Registered at the highest system priority so this receiver gets the ordered broadcast
		// first and can abort it. On API 33 and later it is registered as not exported, so other
		// apps cannot deliver to it.
		filter2.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter2.addAction("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(inCallReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(inCallReceiver, filter2);
		}
 
 
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		phoneStateReceiver = new PhoneStateReceiver();
		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED); 
		registerReceiver(phoneStateReceiver, filter);
		// Created on the main thread, so its messages, including the delayed reload, run on the UI
		// looper.
		reloadHandler = new ReloadHandler(this);

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				 
				
				// With a header present, adapter positions are one ahead of callLogs indexes.
				// Subtracting one makes the index usable with getNameAt and getNumberAt.
				if(listView.getHeaderViewsCount() > 0) {
					arg2 -= 1;
				}
				
				
				// A long press while a panel is open only closes it. Returning true consumes the
				// event so no click follows.
				if(friendPanel != null && friendPanel.getVisibility() == View.VISIBLE) {
					hideFriendPanel();
					return true;
				}
							
				synchronized ("t9ContactsLoaded") {
					// Without loaded contacts getContactId cannot be used, so the press is
					// consumed and nothing opens.
					if(!ContactsHelper.getInstance().isT9ContactsLoaded()) {
						return true;
					}
					String name = getNameAt(arg2);
					String number = getNumberAt(arg2);                                                 
					int contactId = ContactsHelper.getInstance().getContactId(name, number);
					 
					// -1: no such contact, offer to save it; -2: no panel at all
					if(contactId == -1) {
						friendPanel = (HorizontalScrollView) arg1.findViewById(R.id.in_friend);
						friendPanel.setVisibility(View.VISIBLE);
						
						TextView edit = (TextView) friendPanel.findViewById(R.id.tv_friend_edit);
						TextView duplicate = (TextView) friendPanel.findViewById(R.id.tv_friend_duplicate);
						TextView message = (TextView) friendPanel.findViewById(R.id.tv_friend_message);
						TextView protect = (TextView) friendPanel.findViewById(R.id.tv_friend_protect);
						TextView delete = (TextView) friendPanel.findViewById(R.id.tv_friend_delete);
						TextView shortcut = (TextView) friendPanel.findViewById(R.id.tv_friend_shortcut);
						edit.setCompoundDrawables(null, saveIcon, null, null);
						edit.setText(R.string.save);
						duplicate.setCompoundDrawables(null, duplicateIcon, null, null);
						message.setCompoundDrawables(null, messageIcon, null, null);
						protect.setCompoundDrawables(null, protectIcon, null, null);
						delete.setCompoundDrawables(null, deleteIcon, null, null);
						shortcut.setCompoundDrawables(null, shortcutIcon, null, null);
						// If the pressed row is the last or second-to-last visible one, the list
						// is scrolled so the expanded panel comes into view. For example, with
						// first=10, last=16 and a press on 15, setSelection(12) scrolls down two
						// rows.
						int last = listView.getLastVisiblePosition()  ;
						int first = listView.getFirstVisiblePosition();
						if(last == arg2 || last - 1 == arg2) {
							listView.setSelection(first + 2);
						}
					} else if(contactId != -2) {
						// Same panel setup as the save branch, except the first action is labelled
						// edit with editIcon, because the number belongs to a known contact.
						friendPanel = (HorizontalScrollView) arg1.findViewById(R.id.in_friend);
						friendPanel.setVisibility(View.VISIBLE);
						
						TextView edit = (TextView) friendPanel.findViewById(R.id.tv_friend_edit);
						TextView duplicate = (TextView) friendPanel.findViewById(R.id.tv_friend_duplicate);
						TextView message = (TextView) friendPanel.findViewById(R.id.tv_friend_message);
						TextView protect = (TextView) friendPanel.findViewById(R.id.tv_friend_protect);
						TextView delete = (TextView) friendPanel.findViewById(R.id.tv_friend_delete);
						TextView shortcut = (TextView) friendPanel.findViewById(R.id.tv_friend_shortcut);
						edit.setCompoundDrawables(null, editIcon, null, null);
						edit.setText(R.string.edit);
						duplicate.setCompoundDrawables(null, duplicateIcon, null, null);
						message.setCompoundDrawables(null, messageIcon, null, null);
						protect.setCompoundDrawables(null, protectIcon, null, null);
						delete.setCompoundDrawables(null, deleteIcon, null, null);
						shortcut.setCompoundDrawables(null, shortcutIcon, null, null);
						int last = listView.getLastVisiblePosition();
						int first = listView.getFirstVisiblePosition();
						if(last == arg2 || last - 1 == arg2) {
							listView.setSelection(first + 2);
						}
					}
				}
				return true;
			}
        });   
		
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				
				
				
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				 
				// Any change of scroll state closes an open panel, since its row may move away.
				hideFriendPanel();
				
				// Load the next page once the last item is reached
				if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// Pagination: when the list rests with the last loaded row visible, the DATE
					// of that row becomes the new anchor and replace=false appends the page. For
					// example, with 20 rows loaded and position 19 visible, row 19's date is
					// passed. The loading dialog shown here is dismissed in the loader's UI
					// runnable.
					if(listView.getLastVisiblePosition() == callLogs.size() - 1) {
						int tsIndex = callLogs.size() - 1;
						long timeStamp = Long.valueOf((String) callLogs.get(tsIndex).get(Calls.DATE));
						
						loadingDialog.show();
						CallLogLoader callLogLoader = new CallLogLoader(timeStamp,false);
						callLogLoader.start();
					}
				}
				
			}
			
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View position, int arg2,
					final long arg3) {
				
				// Same header offset as the long-click handler, so arg2 indexes callLogs.
				if(listView.getHeaderViewsCount() > 0) {
					arg2 -= 1;
				}
				
				// A tap while a panel is open only closes it and does not dial.
				if(friendPanel != null && friendPanel.getVisibility() == View.VISIBLE) {
					hideFriendPanel();
					return;
				}
			 	
			 	final String number = getNumberAt(arg2);
			 	
			 	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);           
				// The soft keyboard is hidden before a popup or dialog appears over the list.
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
				
				// International numbers, or any number when national calling is disabled, go
				// through DialMethodPopup. Other numbers dial directly or after a reminder dialog.
				if(StringMatcher.isInternationalNumber(number)||!FeatureFlags.isNationalCallEnabled())
				{    
					 
					// The popup is built once with the first tapped number. Later taps reuse it
					// and pass the current number to show.
					if(dialPopup == null) { 
						dialPopup = new DialMethodPopup(SearchCalllogActivity.this, number, themeColor);
					}
					dialPopup.show(position, number);
					
				}else{  
					
					// Dials immediately when the user has turned off the reminder (the default is
					// false) or the reminder feature is off. Otherwise CallNationalDialog asks
					// first and dials only in onOk.
					if((Boolean)SharedPrefsHelper.get(SearchCalllogActivity.this, com.obvetro.mythcall.utils.PrefKeys.NationalCall.KEY_NOT_REMIND, false)||!FeatureFlags.isNationalCallRemindEnabled()){ 
					
						ActivityDialer.dialNumber(SearchCalllogActivity.this, number);  
					
					}else{ 
						
						CallNationalDialog callNationalDialog=new CallNationalDialog(SearchCalllogActivity.this, new CallNationalDialog.OnOkListener() {
							
							@Override
							public void onOk() { 
								 
								ActivityDialer.dialNumber(SearchCalllogActivity.this, number);
								 
								
							}  });
					
						callNationalDialog.show(); 
					
					}   
				} 
			}
		});
		
		// Action icons get explicit bounds here, a 15dp square inset 5dp from the top, because
		// setCompoundDrawables draws using the drawable's own bounds. These must be set before the
		// long-click handler attaches the icons.
		int padding5 = UiStyleUtils.dip2px(this, 5.0f);
		int padding = UiStyleUtils.dip2px(this, 15.0f);
		// Call-type icons are tinted with fixed colors, and the detail icon with the theme color.
		// Each is built once and shared by every row.
		missedIcon = UiStyleUtils.getTintedBitmap(this, R.drawable.dialer_missed, -6710887);
		dialOutIcon = UiStyleUtils.getTintedBitmap(this, R.drawable.dialer_dialout, -1644826);
		dialInIcon = UiStyleUtils.getTintedBitmap(this, R.drawable.dialer_dialin, -1644826);
		detailIcon = UiStyleUtils.getTintedBitmap(this, R.drawable.searchcontact_detail, themeColor);
		 
		editIcon =ApiUtil.getDrawable(this, R.drawable.dialer_edit); 
		editIcon.setBounds(0, padding5, padding, padding5+padding);
		 
		saveIcon =  ApiUtil.getDrawable(this, R.drawable.dialer_save);
		saveIcon.setBounds(0, padding5, padding, padding5+padding);
		 
		duplicateIcon =  ApiUtil.getDrawable(this, R.drawable.dialer_duplicate);
		duplicateIcon.setBounds(0, padding5, padding, padding5+padding);
		 
		messageIcon =  ApiUtil.getDrawable(this, R.drawable.dialer_message);
		messageIcon.setBounds(0, padding5, padding, padding5+padding);
		 
		protectIcon =  ApiUtil.getDrawable(this, R.drawable.dialer_protect);
		protectIcon.setBounds(0, padding5, padding, padding5+padding);
		 
		deleteIcon =  ApiUtil.getDrawable(this, R.drawable.dialer_delete);
		deleteIcon.setBounds(0, padding5, padding, padding5+padding);
		 
		shortcutIcon =  ApiUtil.getDrawable(this, R.drawable.dialer_shortcut);
		shortcutIcon.setBounds(0, padding5, padding, padding5+padding);
		// Smaller text sizes on small screens, matching the row sizes chosen in getView.
		searchInput.setTextSize(isSmallScreen ? 14f : 16f);
		cancelView.setTextSize(isSmallScreen ? 13f : 15f);
		
	}
	 
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared first so receivers and other screens stop reaching this activity while it is
		// torn down.
		instance=null;
		unregisterReceiver(phoneStateReceiver);
		phoneStateReceiver = null;
		// The null check lets this cleanup run without failing even when inCallReceiver has
		// already been unregistered and set to null.
		if(inCallReceiver != null) {
			unregisterReceiver(inCallReceiver);
			inCallReceiver = null;
		}
		// itemHolders holds every row ever inflated, so this clears the call icon bitmap even on
		// rows no longer attached to the list.
		for(int i=0; i<itemHolders.size(); i++) {
			itemHolders.get(i).callIcon.setImageBitmap(null);
		}
		if(rootLayout != null) {
			ApiUtil.setViewBackground(rootLayout, null);
		}
		// The cached screenshot is evicted after the background is detached from the root view.
		BitmapCache.getInstance().evict(WEAK_BM_SCREEN_SHOOT);
		System.gc();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
		case REQUEST_PERMISSIONS:
			PermissionCallbacks.onRequestPermissionsResult(this, requestCode, permissions,grantResults);
			break;
		}
	}

	public static SearchCalllogActivity getInstance(){
		return instance;
	}
	
	/**
	 * The position must be a valid index into the current callLogs. These return the raw
	 * CACHED_NAME and NUMBER strings.
	 */
	private String getNameAt(int pos) {
		return (String) callLogs.get(pos).get(Calls.CACHED_NAME);
	}
	
	private String getNumberAt(int pos) {
		return (String) callLogs.get(pos).get(Calls.NUMBER);
	}
	
	/**
	 * Always posts to the UI thread. The first call creates the adapter and attaches it, and later
	 * calls only notify it. Because the adapter reads the callLogs field on every call, swapping
	 * in a new list object is picked up too.
	 */
	private void refreshCallLogList() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (callLogAdapter == null) {
					callLogAdapter = new CallLogAdapter(SearchCalllogActivity.this);
					listView.setAdapter(callLogAdapter);

				} else {
					callLogAdapter.notifyDataSetChanged();
				}

			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
 
	/**
	 * Caches the views of one inflated row, including its action panel. It is stored as the row's
	 * tag for reuse.
	 */
	private static class ItemViewHolder {
		private ImageView typeIcon;
		private TextView nameView;
		private TextView numberView;
		private TextView localView;
		private TextView durationView;
		private TextView dateView;
		private ImageView callIcon;
		
		private HorizontalScrollView friendPanel;
		private TextView editView;
		private TextView duplicateView;
		private TextView messageView;
		private TextView protectView;
		private TextView deleteView;
		private TextView shortcutView;
	}

	/**
	 * Holders of every inflated row, kept so onDestroy can release their bitmaps. It grows with
	 * the number of inflated row views, not with the data.
	 */
	private List<ItemViewHolder> itemHolders = new ArrayList<SearchCalllogActivity.ItemViewHolder>();
	

	/**
	 * Reads count and items straight from the outer callLogs, and uses the position as the item
	 * id.
	 */
	private class CallLogAdapter extends BaseAdapter {
		private Context context;

		public CallLogAdapter(Context context) {
			this.context = context;
			

		}

		@Override
		public int getCount() {
			return callLogs.size();
		}

		@Override
		public Object getItem(int position) {
			return callLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = new ItemViewHolder();
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.listview_dialer_call_log, null);
				holder = new ItemViewHolder();

				holder.typeIcon = (ImageView) convertView.findViewById(R.id.call_log_type_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.call_log_name);
				holder.numberView = (TextView) convertView.findViewById(R.id.call_log_number);
				holder.localView = (TextView) convertView.findViewById(R.id.tv_local);
				holder.durationView = (TextView) convertView.findViewById(R.id.call_log_duration);
				holder.dateView = (TextView) convertView.findViewById(R.id.call_log_date);
				holder.callIcon = (ImageView) convertView.findViewById(R.id.v_call);
				
				holder.friendPanel = (HorizontalScrollView)convertView.findViewById(R.id.in_friend);
				holder.editView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_edit);
				holder.duplicateView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_duplicate);
				holder.messageView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_message);
				holder.protectView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_protect);
				holder.deleteView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_delete);
				holder.shortcutView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_shortcut);

				convertView.setTag(holder);
				itemHolders.add(holder);
			} else {
			
				holder = (ItemViewHolder) convertView.getTag();
			}

			ContentValues contentValue = callLogs.get(position);
			int type = Integer.valueOf((String) contentValue.get(Calls.TYPE));
			
			
			// Incoming and outgoing calls get their own icons. Every other Calls type falls to the
			// missed icon.
			if(type == Calls.INCOMING_TYPE) {
				holder.typeIcon.setImageBitmap(null);
				holder.typeIcon.setImageBitmap(dialInIcon);
			} else if(type == Calls.OUTGOING_TYPE) {				 
				holder.typeIcon.setImageBitmap(null);
				holder.typeIcon.setImageBitmap(dialOutIcon);
			} else {
				holder.typeIcon.setImageBitmap(null);
				holder.typeIcon.setImageBitmap(missedIcon);
			}	
			
			final String name = (String) contentValue.get(Calls.CACHED_NAME);
			final String number = (String) contentValue.get(Calls.NUMBER);
			
			// When the cached name does not contain the number, it is a real name and is shown
			// with the search match highlighted. When it does contain the number, the number line
			// is hidden and LocalInfoTask later writes the formatted number into nameView. For
			// example, name "5551234" with number "5551234" hides numberView.
			if(!name.contains(number) || TextUtils.isEmpty(number)) {
				String formattedName = StringMatcher.highlightMatch(name, searchInput.getText().toString(), SearchCalllogActivity.this);
				holder.nameView.setText(Html.fromHtml(formattedName));
			}
			if(name.contains(number)) {
				holder.numberView.setVisibility(View.GONE);
			} else {
				holder.numberView.setVisibility(View.VISIBLE);
			}
	 
			// Day labels compare yyyy/MM/dd strings of the call, today and yesterday. Other dates
			// drop the first five characters "yyyy/" and show MM/dd. Yesterday sets DATE to DATE
			// minus 1, which the lenient Calendar rolls into the previous month on the 1st.
			long dateLong = Long.valueOf((String) contentValue.get(Calls.DATE));
			Date date = new Date(dateLong);
			DateFormat dateFormat = StringMatcher.getDateFormat("yyyy/MM/dd");
			String dateString = dateFormat.format(date);
			Calendar calendar = Calendar.getInstance();
			String todayString = dateFormat.format(calendar.getTime());
			calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
			String yestodayString = dateFormat.format(calendar.getTime());
	 
			if(dateString.equals(todayString)) {
				dateString = getString(R.string.today);
			} else if(dateString.equals(yestodayString)) {
				dateString = getString(R.string.yestoday);
				 
			} else {
				dateString = dateString.substring(5);
			}
			
			holder.durationView.setText(dateString);
	 
	
			// The same millisecond value is formatted as HH:mm for the time label.
			String timeString = Long.valueOf(dateLong).toString();
			DateFormat timeFormat = StringMatcher.getDateFormat("HH:mm");
			timeString = timeFormat.format(Long.valueOf(timeString));
			
			holder.dateView.setText(timeString);
	 
			
 
			// A one-element id list for this row, passed to the detail screen as
			// EXTRA_CALLLOG_IDS.
			final String id = (String) contentValue.get(Calls._ID);
			final List<String> idList = new ArrayList<String>();
			idList.add(id);
			
			holder.friendPanel.setBackgroundColor(themeColor);
			// Listeners are rebuilt with the current position on every bind, so a recycled row
			// acts on the entry it now shows.
			holder.editView.setOnClickListener(new EditContactClickListener(position));
			holder.duplicateView.setOnClickListener(new CopyNumberClickListener(position));
			holder.messageView.setOnClickListener(new SmsClickListener(position));
			holder.protectView.setOnClickListener(new BlockClickListener(position));
			holder.deleteView.setOnClickListener(new DeleteClickListener(position));
			holder.shortcutView.setOnClickListener(new ShortcutMenuClickListener(position));
			
			holder.editView.setText(R.string.edit);
			holder.duplicateView.setText(R.string.duplicate);
			holder.messageView.setText(R.string.message);
			holder.protectView.setText(R.string.protect);
			holder.deleteView.setText(R.string.delete);
			holder.shortcutView.setText(R.string.shortcut);
			
			holder.callIcon.setImageBitmap(null);
			holder.callIcon.setImageBitmap(detailIcon);
			
			// Opens ActivityContactDetail with the contact id as a string, the theme color, the
			// number and the id list. A RESULT_OK from it triggers the contact-changed broadcast
			// in onActivityResult.
			holder.callIcon.setOnClickListener(new View.OnClickListener() {
				 

				
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					
					
					synchronized ("t9ContactsLoaded") {
						// Taps do nothing until contacts are loaded, because the contact id comes
						// from ContactsHelper.
						if(!ContactsHelper.getInstance().isT9ContactsLoaded()) {
							return;
						}
						Intent intent = new Intent(CallLogAdapter.this.context, ActivityContactDetail.class);
						int color = themeColor;
						String contactId = String.valueOf(ContactsHelper.getInstance().getContactId(name, number));
					
						Bundle bundle = new Bundle();
				        bundle.putString(BroadcastKeys.EXTRA_CONTACT_ID, contactId);
				        bundle.putInt(BroadcastKeys.EXTRA_CONTACT_COLOR, color);
				        bundle.putString(BroadcastKeys.EXTRA_CONTACT_NUMBER,	number);
				        bundle.putStringArrayList(BroadcastKeys.EXTRA_CALLLOG_IDS, (ArrayList<String>) idList);
						
						intent.putExtras(bundle);
						
						startActivityForResult(intent, REQUEST_CONTACT_CHANGED);
					}
				}

			});

			
			String pattern = searchInput.getText().toString();
			
			if(TextUtils.isEmpty(pattern)) {
				pattern = "";
			}
			// Picks where LocalInfoTask writes the highlighted formatted number: nameView for rows
			// whose name is just the number, numberView otherwise. The region text always goes to
			// localView.
			if(name.contains(number) && !TextUtils.isEmpty(number)) {
				LocalInfoTask task = new LocalInfoTask(holder.localView, holder.nameView, number, pattern);
				task.execute();
			} else {
				LocalInfoTask task = new LocalInfoTask(holder.localView, holder.numberView, number, pattern);
				task.execute();
			}
			
			holder.nameView.setTextSize(isSmallScreen ? 14f : 16f);
			holder.numberView.setTextSize(isSmallScreen ? 10f : 12f);
			holder.localView.setTextSize(isSmallScreen ? 10f : 12f);
			holder.durationView.setTextSize(isSmallScreen ? 10f : 12f);
			holder.dateView.setTextSize(isSmallScreen ? 10f : 12f);
			// Action labels share one size, chosen by screen class.
			float as= isSmallScreen ? 11f : 14f;
			holder.editView.setTextSize(as);
			holder.duplicateView.setTextSize(as);
			holder.messageView.setTextSize(as);
			holder.protectView.setTextSize(as);
			holder.deleteView.setTextSize(as);
			holder.shortcutView.setTextSize(as);
			return convertView;
		}
		
	}
	
	/**
	 * Opens an SMS compose screen through ACTION_SENDTO on an "smsto:" URI for the row's number.
	 */
	public class SmsClickListener implements OnClickListener {
		private int position;
		
		public SmsClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {				 
			Uri uri = Uri.parse("smsto:" + getNumberAt(position));
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
			SearchCalllogActivity.this.startActivity(sendIntent);
		}
		
	}
	
	/**
	 * Copies the row's number through ApiUtil.copyToClipboard and shows a toast. Any exception
	 * ends the handler without a toast.
	 */
	public class CopyNumberClickListener implements OnClickListener {
		private int position;
		
		public CopyNumberClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			
			String number = getNumberAt(position);
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();	
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(number);	
				ApiUtil.copyToClipboard(SearchCalllogActivity.this, number);
				oos.close();
				WarningDialog.showToastWithAnim(SearchCalllogActivity.this, getString(R.string.number_already_copied_to_clipboard), R.style.ToastAnim, Toast.LENGTH_LONG);
				
			}catch (Exception e) {
				 
			}
			
		}
		
	}
	
	/**
	 * Opens BlackWhiteListDialog for the row's number and stores the number in selectedNumber for
	 * the callback. The CallDatabase is created lazily once.
	 */
	public class BlockClickListener implements OnClickListener {
		private int position;
		
		public BlockClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {	
			selectedNumber = getNumberAt(position);
			
			if (callDatabase == null) {
				callDatabase = new CallDatabase(SearchCalllogActivity.this);
			}
			blockDialog = new BlackWhiteListDialog(SearchCalllogActivity.this, selectedNumber);
			blockDialog.setOnBlockTypeChangedListener(new BlackWhiteListDialog.OnBlockTypeChangedListener() {
				
				@Override
				public void onBlockTypeChanged(RadioGroup group, int to, int from) {
					if (preferences == null) {
						preferences = PreferenceManager.getDefaultSharedPreferences(SearchCalllogActivity.this);
					}
					
					// Mode changes map to database calls. A new mode of 0 deletes the entry, an
					// old mode of 0 inserts it, and anything else updates it. For example, going
					// from 0 to 2 calls addBlacklist(number, "2").
					if(to == 0) {			
						callDatabase.deleteBlacklist(selectedNumber);
					}else if(from == 0) {	//Need Insert
						callDatabase.addBlacklist(selectedNumber, String.valueOf(to));
					}else {				//Need Update	
						callDatabase.updateBlacklistMode(
								selectedNumber, String.valueOf(to));						
					}
					// Any non-zero mode starts BlockService and sets the "block" preference to
					// true. commit writes it synchronously.
					if(to != 0) {
						Intent aIntents = new Intent(SearchCalllogActivity.this,  BlockService.class);
						SearchCalllogActivity.this.startService(aIntents);
						preferences.edit().putBoolean("block", true).commit();
					}
				}
			});
			
			blockDialog.show();
			
		}
		
	}
	
	/**
	 * Shows the shared dialog with two choices for an unsaved number. One inserts a new contact
	 * under REQUEST_INPUT_NUMBER, the other inserts into or edits a contact under
	 * REQUEST_ADD_TO_CONTACT. Both pass the number in the "phone" extra.
	 */
	public class SaveNumberClickListener implements OnClickListener {
		private int position;
		
		public SaveNumberClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			
			final String number = getNumberAt(position);
			Window window = null;

			if(shortcutDialog == null) {
				shortcutDialog = new Dialog(SearchCalllogActivity.this, R.style.MyDialog);
				shortcutDialog.setCanceledOnTouchOutside(true);
				shortcutDialog.setCancelable(true);

				shortcutDialog.setContentView(R.layout.dialog_shortcut);
				shortcutDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			}
			
			window = shortcutDialog.getWindow();
			// The content view is set again on every use, so the views found below are fresh and
			// the handlers from an earlier use are gone.
			window.setContentView(R.layout.dialog_shortcut);
			
			TextView title = (TextView) window.findViewById(R.id.tv_title);
			title.setText(R.string.save_number);
			title.setTextColor(themeColor);
			View lineView0 = (View) window.findViewById(R.id.view_0);
			lineView0.setBackgroundColor(themeColor);
			
			TextView contactDetailView = (TextView) window.findViewById(R.id.tv_contactDetail);
			TextView callView = (TextView) window.findViewById(R.id.tv_call);
		
			contactDetailView.setText(R.string.xinzenglianxiren);
			contactDetailView.setOnClickListener(new View.OnClickListener() {
				 
				
				@Override
				public void onClick(View v) {
					synchronized ("t9ContactsLoaded") {
						if(!ContactsHelper.getInstance().isT9ContactsLoaded()) {
							return;
						}
						Intent intent =new Intent(Intent.ACTION_INSERT,ContactsContract.Contacts.CONTENT_URI);
						intent.putExtra("phone", number);
						
						

						startActivityForResult(intent, REQUEST_INPUT_NUMBER);
						shortcutDialog.dismiss();
					}
	 			 
				}
			});
			callView.setText(R.string.add2lianxiren);
			callView.setOnClickListener(new View.OnClickListener() {
				
				 
				@Override
				public void onClick(View v) {
					synchronized ("t9ContactsLoaded") {
						if(!ContactsHelper.getInstance().isT9ContactsLoaded()) {
							return;
						}
						Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						// Each setType replaces the type set before it, so the intent leaves with
						// the raw_contact item type.
						intent.setType("vnd.android.cursor.item/person");  
						intent.setType("vnd.android.cursor.item/contact");  
						intent.setType("vnd.android.cursor.item/raw_contact");  
						 
						intent.putExtra("phone",number);
						intent.putExtra("phone_type", 3);
						startActivityForResult(intent, REQUEST_ADD_TO_CONTACT);
						shortcutDialog.dismiss();
					}
				}
			});
			
			title.setTextSize(isSmallScreen ? 17f : 20f);
			contactDetailView.setTextSize(isSmallScreen ? 15f : 18f);
			callView.setTextSize(isSmallScreen ? 15f : 18f);
			
			shortcutDialog.show();
		}
		
	}
	
	/**
	 * Needs loaded contacts. Any contact id other than -1 opens the system editor with ACTION_EDIT
	 * on a contacts URI. A -1 shows the same save-number dialog as SaveNumberClickListener.
	 */
	public class EditContactClickListener implements OnClickListener {
		private int position;
		
		public EditContactClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			synchronized ("t9ContactsLoaded") {
				if(!ContactsHelper.getInstance().isT9ContactsLoaded()) {
					return;
				}
	 	
				String name = getNameAt(position);
				final String number = getNumberAt(position);
				
				int contactId = ContactsHelper.getInstance().getContactId(name, number);
				
				if( contactId != -1){
					Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.contacts/contacts/"+contactId));
					startActivityForResult(intent, REQUEST_EDIT_CONTACT); 
					
				} else {
					
					Window window = null;

					if(shortcutDialog == null) {

						shortcutDialog = new Dialog(SearchCalllogActivity.this, R.style.MyDialog);
						
						
						shortcutDialog.setCanceledOnTouchOutside(true);
						shortcutDialog.setCancelable(true);

						shortcutDialog.setContentView(R.layout.dialog_shortcut);
						shortcutDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
					}
					
					window = shortcutDialog.getWindow();
					window.setContentView(R.layout.dialog_shortcut);
					
					TextView title = (TextView) window.findViewById(R.id.tv_title);
					title.setText(R.string.save_number);
					title.setTextColor(themeColor);
					View lineView0 = (View) window.findViewById(R.id.view_0);
					lineView0.setBackgroundColor(themeColor);
					
					TextView contactDetailView = (TextView) window.findViewById(R.id.tv_contactDetail);
					TextView callView = (TextView) window.findViewById(R.id.tv_call);
					
					contactDetailView.setText(R.string.xinzenglianxiren);
					contactDetailView.setOnClickListener(new View.OnClickListener() {
						 
						
						@Override
						public void onClick(View v) {
							synchronized ("t9ContactsLoaded") {
								if(!ContactsHelper.getInstance().isT9ContactsLoaded()) {
									return;
								}
								Intent intent =new Intent(Intent.ACTION_INSERT,ContactsContract.Contacts.CONTENT_URI);
								intent.putExtra("phone", number);
								
								

								startActivityForResult(intent, REQUEST_INPUT_NUMBER);
								shortcutDialog.dismiss();
							}
			 			 
						}
					});
					callView.setText(R.string.add2lianxiren);
					callView.setOnClickListener(new View.OnClickListener() {
						
						 
						@Override
						public void onClick(View v) {
							synchronized ("t9ContactsLoaded") {
								if(!ContactsHelper.getInstance().isT9ContactsLoaded()) {
									return;
								}
								Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
								intent.setType("vnd.android.cursor.item/person");  
								intent.setType("vnd.android.cursor.item/contact");  
								intent.setType("vnd.android.cursor.item/raw_contact");  
								 
								intent.putExtra("phone",number);
								intent.putExtra("phone_type", 3);
								startActivityForResult(intent, REQUEST_ADD_TO_CONTACT);
								shortcutDialog.dismiss();
							}
						}
					});
					
					title.setTextSize(isSmallScreen ? 17f : 20f);
					contactDetailView.setTextSize(isSmallScreen ? 15f : 18f);
					callView.setTextSize(isSmallScreen ? 15f : 18f);
					
					shortcutDialog.show();
				}   
			}
		}
	}
	
	/**
	 * Offers a contact shortcut or a call shortcut for the row. The label is the cached name cut
	 * at its first "(", so "Name(x)" becomes "Name".
	 */
	public class ShortcutMenuClickListener implements OnClickListener {
		private int position;
		
		public ShortcutMenuClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Window window = null;
			String name = getNameAt(position);
			if(name.contains("(")) {
				name = name.substring(0, name.indexOf("("));
			}
			final String shortName = name;
			final String number = getNumberAt(position);
			
			// Shares the lazily created dialog with the other listeners. Only the title color and
			// separator are restyled here, and the option texts come from the layout.
			if(shortcutDialog == null) {
				shortcutDialog = new Dialog(SearchCalllogActivity.this, R.style.MyDialog);
				shortcutDialog.setCanceledOnTouchOutside(true);
				shortcutDialog.setCancelable(true);

				shortcutDialog.setContentView(R.layout.dialog_shortcut);
				shortcutDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			}
			
			window = shortcutDialog.getWindow();
			window.setContentView(R.layout.dialog_shortcut);
			 
			
			final TextView title = (TextView) window.findViewById(R.id.tv_title);
			title.setTextColor(themeColor);
			
			View lineView0 = (View) window.findViewById(R.id.view_0);
			lineView0.setBackgroundColor(themeColor);
			
			final TextView contactDetailView = (TextView) window.findViewById(R.id.tv_contactDetail);
			final TextView callView = (TextView) window.findViewById(R.id.tv_call);
			
			contactDetailView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addContactShortcut(shortName, number);
					shortcutDialog.dismiss();
				}
			});
			
			callView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					addCallShortcut(shortName, number);
					shortcutDialog.dismiss();
				}
			});
			
			
			
			title.setTextSize(isSmallScreen ? 17f : 20f);
			contactDetailView.setTextSize(isSmallScreen ? 15f : 18f);
			callView.setTextSize(isSmallScreen ? 15f : 18f);
			shortcutDialog.show();
		}
	}
	
	/**
	 * Confirms, then deletes the row's call-log entry by _ID. When deleteCallLogsById reports 0
	 * rows, a second dialog offers AuthoritySettersActivity under REQUEST_AUTHORITY. Otherwise the
	 * list reloads from the current time, replacing it.
	 */
	public class DeleteClickListener implements OnClickListener {
		private int position;
		
		public DeleteClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			String title = getString(R.string.hint);
			String delete = getString(R.string.sure_to_delete_this_calllog);
			String sure = getString(R.string.ok);
			String cancel = getString(R.string.cancel);
			
			WarningDialog warningDialog = new WarningDialog(SearchCalllogActivity.this, title, delete, sure, cancel, true, true, true, 260, themeColor, true, true);
			warningDialog.show();
			warningDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
				
				@Override
				public void onClickOkBtn() {
					hideFriendPanel();
					List<String> idList = getIdListAt(position);
					if(CallLogHelper.deleteCallLogsById(SearchCalllogActivity.this, idList) == 0) {
						// Nothing deleted, possibly missing call log permission
						String title = getString(R.string.hint);
						String msg = getString(R.string.operation_failure_may_be_unauthorized);
						String ok = getString(R.string.click_to_solve);
						String cancel = getString(R.string.cancel);
						WarningDialog warningDialog = new WarningDialog(SearchCalllogActivity.this, title, msg, ok, cancel, true, true, true, 260, themeColor, true, true);
						warningDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
							
							@Override
							public void onClickOkBtn() {
								Intent intent = new Intent(SearchCalllogActivity.this, AuthoritySettersActivity.class);
								intent.putExtra("type", 0);
								startActivityForResult(intent, REQUEST_AUTHORITY);
							}
						});
						warningDialog.show();
					} else {
						long timeStamp = System.currentTimeMillis();
						CallLogLoader callLogLoader = new CallLogLoader(timeStamp, true);
						callLogLoader.start();
					}
				}
			});
		}
	}
	
	/**
	 * Background thread for one search request. timestamp is the paging anchor passed to
	 * searchCallLogs, and replace chooses between swapping in the result and appending it. The
	 * search text is read once at start and kept as query for the staleness check.
	 */
	private class CallLogLoader extends Thread {
		private long timestamp;
		private boolean replace;

		public void run() {
			super.run();
			String pattern = searchInput.getText().toString();
			final String query = pattern;
			// An empty query skips the search and just clears the list on the UI thread.
			if (TextUtils.isEmpty(pattern)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						callLogs.clear();
						refreshCallLogList();
					}
				});
			} else {
				final List<ContentValues> callLogs = CallLogHelper.searchCallLogs(
						SearchCalllogActivity.this, pattern, pageSize,
						timestamp);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The loading dialog is dismissed before the staleness check, so a
						// discarded page still closes it.
						if(loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
						// Drops results for outdated text. For example, if "12" is still loading
						// when "123" is typed, the "12" result is ignored and only the "123"
						// loader's result is applied.
						if (!query.equals(searchInput.getText().toString())) {
							return;
						}
						// A first page or reload swaps in the new list object. A scroll page is
						// appended to the existing one.
						if (replace) {
							SearchCalllogActivity.this.callLogs = callLogs;
						} else {
							SearchCalllogActivity.this.callLogs.addAll(callLogs);
						}

						// The box is checked again at apply time, so text erased meanwhile leaves
						// an empty list.
						String pattern = searchInput.getText().toString();
						if (TextUtils.isEmpty(pattern)) {
							SearchCalllogActivity.this.callLogs.clear();
							refreshCallLogList();
						} else {
							if (SearchCalllogActivity.this.callLogs.size() >= 0) {
								refreshCallLogList();
							}
						}
					}
				});

			}
		}

		private CallLogLoader(long timestamp, boolean replace) {
			this.timestamp = timestamp;
			this.replace = replace;
		}
	}
	
	/**
	 * Looks up region and formatted-number data for one row off the UI thread through
	 * ApiClient.getErrorHelper().parseHeaders. onPostExecute writes the "local" value into
	 * localView and the highlighted "formattedNumber" into the chosen target view.
	 */
	private class LocalInfoTask extends
			AsyncTask<Void, Void, Map<String, String>> {
		private TextView localView;
		private TextView targetView;
		private String number;
		private String keyword;
		/**
		 * Set only here, so the region text is always shown as "[local]".
		 */
		private boolean wrapInBrackets = true;

		public LocalInfoTask(TextView localView, TextView targetView,
				String number, String keyword) {
			this.localView = localView;
			this.targetView = targetView;
			// Tagging the view with the newest task lets onPostExecute ignore results from older
			// tasks started for the same recycled row.
			localView.setTag(this);
			this.number = number;
			this.keyword = keyword;
		}

		@Override
		protected Map<String, String> doInBackground(Void... arg0) {
			Map<String, String> params = new HashMap<String, String>();

			Map<String, String> resultMap = ApiClient.getErrorHelper().parseHeaders(number);
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			if (localView.getTag() != this) {
				return;
			}
			String local = result.get("local");
			// An empty or missing region falls back to the unknown_local string.
			if (TextUtils.isEmpty(local)) {
				local = getString(R.string.unknown_local);
			}
			if (wrapInBrackets) {
				localView.setText("[" + local + "]");
			} else {
				localView.setText(local);
			}
			String realNumber = result
					.get("formattedNumber");
			// Digits of the formatted number that match the search text are highlighted, and the
			// result is rendered as HTML.
			String formattedNumber = StringMatcher.highlightDigitsMatch(realNumber, keyword,
					SearchCalllogActivity.this);
			targetView.setText(Html.fromHtml(formattedNumber));
		}

	}
	
	/**
	 * Holds the activity weakly, so a delayed message does not keep it alive. Message 0 runs a
	 * background thread that flags a balance reload, reloads the balance and reloads the dialer's
	 * call logs if the dialer exists. Message 1 closes the floating box and shows the callback
	 * reminder, but only while the activity is still reachable.
	 */
	private static class ReloadHandler extends Handler {
    	
		WeakReference<SearchCalllogActivity> activityRef;

		private ReloadHandler(SearchCalllogActivity activityRef) {
			this.activityRef = new WeakReference<SearchCalllogActivity>(activityRef);
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			final SearchCalllogActivity activity = activityRef.get();
			switch (msg.what) {
			case 0:
				new Thread() { 
					public void run() {
						
						AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
						
						ActivityLauncher.reloadBalance(activity);
						ActivityDialer dialer = ActivityDialer.getInstance();
						if(dialer!=null) {
							dialer.loadCallLogs();
						}
						
					}
				}.start();
				
				 
				break;
			case 1:
				if (activity == null) {
					break;
				}
				// The dialer skips call-state changes while this screen exists, so the floating box
				// a system call opened is closed here, as the dialer does.
				activity.sendBroadcast(new Intent(FloatingBoxService.ACTION_CLOSE_SERVICE));
				ActivityDialer.showCallbackReminder(activity, activity.themeColor);
				break;
			}
		}
    }
	
    /**
     * The in-call result is aborted at high priority, so lower-priority receivers of the same
     * ordered broadcast do not handle it again. On the expected action, finishCallWithWarning gets
     * the duration, hint and record flag. Then the dialer's logs and this screen's list reload,
     * and a background thread flags and reloads the balance.
     */
    private class InCallResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			if (intent.getAction().equals("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity")) {
				String duration = intent.getStringExtra("duration");
				String hint = intent.getStringExtra("hint");
				boolean isRecord = intent.getBooleanExtra("key_is_record",false);
				ActivityDialer.finishCallWithWarning(SearchCalllogActivity.this, duration, hint,isRecord);
			}
			
			
			// Reload callLogs
			ActivityDialer dialer = ActivityDialer.getInstance();
			if(dialer!=null) {
				dialer.loadCallLogs();
			}
			
			SearchCalllogActivity activity = SearchCalllogActivity.getInstance();
			if(activity!=null) {
				activity.reloadCallLog();
			}
			
			new Thread() { 
				public void run() {  
					AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
					ActivityLauncher.reloadBalance(SearchCalllogActivity.this); 				
				}
			}.start();
			
			
		}
    	
    }
	
	/**
	 * Ignores phone-state broadcasts while ActivityContactDetail exists.
	 */
	private class PhoneStateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			final ActivityContactDetail activity = ActivityContactDetail.getInstance();
			if(activity!=null) {
				return;
			}
			
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			// On idle, any pending message 0 is removed before a new one is posted 500 ms later,
			// so a burst of idle broadcasts produces one reload. Message 1 is posted right away.
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

				SearchCalllogActivity.this.reloadHandler.obtainMessage().what = 0;
				SearchCalllogActivity.this.reloadHandler.removeMessages(0);
				SearchCalllogActivity.this.reloadHandler.sendEmptyMessageDelayed(0, 500);
				 
				SearchCalllogActivity.this.reloadHandler.obtainMessage().what = 1;
				SearchCalllogActivity.this.reloadHandler.sendEmptyMessage(1);

				 
				
			} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				// The call has begun..
				synchronized ("From_Callback") {
					// On off-hook, the phone vibrates only when vibrate-after-answer is on and
					// "From_Callback" is set. In the vibrate pattern, values alternate off and on:
					// wait 200, vibrate 200, pause 300, vibrate 300, pause 1000. The -1 means no
					// repeat. The flag is reset whenever the setting is on, so only the first
					// answer after a callback vibrates.
					if (AppPreferences.getInstance().isVibrateAfterAnswer()) {
						if (AppPreferences.getInstance().getBooleanWithDefault(
								"From_Callback")) {
							long[] pattern = { 200, 200, 300, 300, 1000 };
							vibrator.vibrate(pattern, -1);
						}
						AppPreferences.getInstance().setBooleanObject("From_Callback", false);
					}
				}
			}
		}
	}
 
	
	
}
