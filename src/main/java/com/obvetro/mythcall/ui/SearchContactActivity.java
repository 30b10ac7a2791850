/*
 * Searches the phone book as the user types into a number field, and lists the matching contacts
 * with highlighted names, number location text and dial actions. Each edit starts a
 * ContactSearchThread that queries ContactsWrapper off the UI thread. Its results are applied only
 * if the input still holds the same text, and refreshResults then creates or notifies the list
 * adapter. Broadcast receivers registered in onCreate and unregistered in onDestroy update the
 * input hint, react to in-call results and react to phone state, which schedules balance reloads
 * and reminders through StateHandler. The static instance is set only between onCreate and
 * onDestroy.
 */
package com.obvetro.mythcall.ui;

import android.support.annotation.NonNull;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ContactInPhoneBook;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.FeatureFlags;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PrefKeys;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.widget.CallNationalDialog;
import com.obvetro.mythcall.widget.DialMethodPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchContactActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Broadcast action for ContactNumChangeReceiver, which puts the EXTRA_CONTACT_NUM_HINT value
	 * into the input hint.
	 */
	public static final String ACTION_CONTACT_NUM_CHANGED = "com.obvetro.mythcall.ui.SearchContactActivity.ContactNumChangeReceiver";
	/**
	 * BitmapCache key of the backdrop bitmap; onCreate reads it and onDestroy evicts it.
	 */
	protected static final String KEY_SCREEN_SHOOT = "WEAK_BM_SCREEN_SHOOT";
	/**
	 * Request codes that onActivityResult uses to route results: contact detail versus permission
	 * flow.
	 */
	protected static final int REQUEST_CONTACT_INFO = 0;
	public static final int REQUEST_PERMISSION = 1;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
	 */
	private static SearchContactActivity instance = null;

	private LinearLayout rootLayout;

	/**
	 * 输入号码的区域
	 */
	private EditText searchInput;
	/**
	 * 删除
	 */
	private RelativeLayout  deleteButton;
	/**
	 * 取消
	 * */
	private TextView cancelButton;
	/**
	 * 显示查询联系人的列表
	 */ 
	private ListView resultList;
	/**
	 * 号码改变的广播
	 */
	private ContactNumChangeReceiver numChangeReceiver;

	/**
	 * Registered with priority 1000 and aborts the broadcast, so in ordered delivery
	 * lower-priority receivers of the in-call action do not get it.
	 */
	private InCallResultReceiver inCallReceiver;


	/**
	 * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive; a
	 * message that arrives after collection is dropped.
	 */
	private static class StateHandler extends Handler {

		WeakReference<SearchContactActivity> activityRef;

		private StateHandler(SearchContactActivity a) {
			activityRef = new WeakReference<SearchContactActivity>(a);
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);

			final SearchContactActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			// Flags a balance reload and runs it on a new thread, then reloads the dialer's call
			// logs if a dialer instance exists.
			case MSG_RELOAD_BALANCE: {
				new Thread() {
					@Override
					public void run() {
						AppPreferences.getInstance().setBooleanObject(
								"should_reload_balance", Boolean.TRUE);
						ActivityLauncher.reloadBalance(activity);

						ActivityDialer dialer = ActivityDialer.getInstance();
						if (dialer != null) {
							dialer.loadCallLogs();
						}
					}
				}.start();
			}
			break;
			case MSG_OPEN_DIALER: {
				ActivityDialer.showCallbackReminder(activity,
						activity.themeColor);
			}
			break;
			}
		}
	}

	/**
	 * 电话状态的广播接收器
	 */
	private PhoneStateReceiver phoneStateReceiver;

	private StateHandler stateHandler;

	private Vibrator vibrator;

	private class InCallResultReceiver extends BroadcastReceiver {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();

			String action = intent.getAction();
			// The duration, hint and key_is_record extras are read only for this action, but the
			// call log and balance reloads below run for every delivered intent.
			if (action.equals("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity")) {
				String duration = intent.getStringExtra("duration");
				String number = intent.getStringExtra("hint");
				// key_is_record is passed on as the finish flag of finishCallWithWarning.
				boolean finish = intent.getBooleanExtra("key_is_record", false);

				ActivityDialer.finishCallWithWarning(
						SearchContactActivity.this, duration, number, finish);


			}

			ActivityDialer dialer = ActivityDialer.getInstance();
			if (dialer != null) {
				dialer.loadCallLogs();
			}

			new Thread() {
				@Override
				public void run() {
					AppPreferences.getInstance().setBooleanObject(
							"should_reload_balance", Boolean.TRUE);
					ActivityLauncher.reloadBalance(SearchContactActivity.this);
				}
			}.start();
		}
	}

	//	反向电话的广播
	private class PhoneStateReceiver extends BroadcastReceiver {

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// Phone state is ignored while ActivityContactDetail has a live instance.
			if (ActivityContactDetail.getInstance() == null) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					stateHandler.obtainMessage().what = MSG_RELOAD_BALANCE;
					// Removing pending reload messages before the delayed send collapses IDLE
					// events that arrive within 500 ms into a single balance reload.
					stateHandler.removeMessages(MSG_RELOAD_BALANCE);
					stateHandler.sendEmptyMessageDelayed(MSG_RELOAD_BALANCE, 500);

					// The reminder is sent immediately and, unlike the reload, is not
					// deduplicated.
					stateHandler.obtainMessage().what = MSG_OPEN_DIALER;
					stateHandler.sendEmptyMessage(MSG_OPEN_DIALER);
				}
				else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

					// Reading and clearing the From_Callback flag happens under a lock on the
					// interned literal, so it is one step for any code locking the same literal.
					synchronized ("From_Callback") {
						if (AppPreferences.getInstance()
								.isVibrateAfterAnswer()) {
							// Vibrates only when the flag is set. The flag is then cleared
							// whenever vibrate-after-answer is on, so a callback gives at most one
							// vibration.
							if (AppPreferences.getInstance().getBooleanWithDefault(
									"From_Callback")) {
								// With repeat -1 the pattern plays once: wait 200 ms, vibrate 200
								// ms, pause 300 ms, vibrate 300 ms, then 1000 ms off.
								long[] pattern = { 200, 200, 300, 300, 1000 };
								vibrator.vibrate(pattern, -1);
							}

							AppPreferences
							.getInstance()
							.setBooleanObject(
									"From_Callback",
									Boolean.FALSE);
						}
					}
				}
			}
		}
	}
	/**
	 * 联系人查询的线程
	 */
	private class ContactSearchThread extends Thread {
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			super.run();
			// The key is captured at start, and both UI posts compare it with the current text. If
			// the user types "1" and then "12", the late result for "1" sees "12" and is
			// discarded.
			final String key = searchInput.getText().toString();
			// Empty input clears the list without querying contacts.
			if (TextUtils.isEmpty(key)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!key.equals(searchInput.getText().toString())) {
							return;
						}
						searchResults.clear();
						refreshResults();
					}
				});
			} else {
				final List<ContactInPhoneBook> results = ContactsWrapper.getInstance().getContactsList(SearchContactActivity.this, key);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!key.equals(searchInput.getText().toString())) {
							return;
						}
						// Replaces the list reference rather than copying; the adapter reads
						// searchResults directly.
						searchResults = results;
						if (searchResults.size() >= 0) {
							refreshResults();
						}
					}
				});
			}
		}
	}
	/**
	 * 显示查询结果
	 */
	class ContactResultAdapter extends BaseAdapter{
		final SearchContactActivity activity = SearchContactActivity.this;
		private TextView  nameView;
		private ImageView detailView;
		private TextView numberView , locationView;
		private ViewHolder holder;

		private ContactResultAdapter() {
		}

		@Override
		public int getCount() {
			// getCount and getView lock the same literal, "mSearchContacts".
			synchronized ("mSearchContacts") {
				return searchResults.size();
			}
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			synchronized ("mSearchContacts") {
				// A new row gets its views gathered into a ViewHolder stored as the tag, and the
				// holder is kept in viewHolders so onDestroy can release the detail bitmaps.
				if (arg1 == null) {
					arg1 = View.inflate(SearchContactActivity.this, R.layout.listview_searchcontact_item, null);
					nameView = (TextView)arg1.findViewById(R.id.mtv_name);
					numberView = (TextView) arg1.findViewById(R.id.mtv_number) ;
					locationView = (TextView) arg1.findViewById(R.id.mtv_guishudi);
					detailView = (ImageView)arg1.findViewById(R.id.iv_detail);

					holder = new ViewHolder();
					holder.nameView = nameView;
					holder.numberView = numberView;
					holder.detailView = detailView;
					holder.locationView = locationView;

					arg1.setTag(holder);
					viewHolders.add(holder);

					ApiUtil.setViewBackground(arg1, UiStyleUtils.createPressedRoundSelector(0xFFFFFF, 0x11000000, 0));

				} else {
					holder = (ViewHolder) arg1.getTag();
				}

				// A position past the current list leaves the row's old content, but the text
				// sizes below are still applied.
				if (arg0 < searchResults.size()) {
					final ContactInPhoneBook contact = searchResults.get(arg0);
					String number = contact.getNumber();
					String name = contact.getName();
					String queryText = searchInput.getText().toString();

					String highLightName = StringMatcher.highlightMatch(
							name, queryText, SearchContactActivity.this);

					holder.nameView.setText(ApiUtil.parseHtml(highLightName));



					// The detail icon is tinted with themeColor on every bind.
					Bitmap bitmap = UiStyleUtils.tintResourceBitmap(
							SearchContactActivity.this,
							R.drawable.searchcontact_detail, themeColor);
					holder.detailView.setImageBitmap(bitmap);
					final String contactId = contact.getContactId();
					// Opens the contact detail screen for a result, passing id, theme color and
					// number. A RESULT_OK reply is turned into a broadcast in onActivityResult.
					holder.detailView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(SearchContactActivity.this, ActivityContactDetail.class);
							Bundle bundle = new Bundle();
							bundle.putString(BroadcastKeys.EXTRA_CONTACT_ID, contactId);
							bundle.putInt(BroadcastKeys.EXTRA_CONTACT_COLOR, themeColor);
							bundle.putString(BroadcastKeys.EXTRA_CONTACT_NUMBER,number);
							intent.putExtras(bundle);
							//启动详情界面;
							startActivityForResult(intent, REQUEST_CONTACT_INFO);
						}
					});

					// The tag marks which number the row now shows. LocationLoadTask compares its
					// own number with this tag by reference, so a recycled row ignores location
					// results for an earlier number.
					holder.numberView.setTag(number);
					new LocationLoadTask(holder.locationView,holder.numberView,number,queryText).execute();

					// A fresh listener per bind carries this row's number.
					arg1.setOnClickListener(new ItemClickListener(this, number));
				}

				// Compact mode, set from display density in onCreate, lowers each text size by 2.
				holder.nameView.setTextSize(compactMode ? 14 : 16);
				holder.numberView.setTextSize(compactMode ? 10 : 12);
				holder.locationView.setTextSize(compactMode ? 10 : 12);

			}
			return arg1;

		}

		/**
		 * 电话号码的点击事件
		 */
		static class ItemClickListener implements View.OnClickListener {
			final SearchContactActivity.ContactResultAdapter adapter;
			final String number;

			@Override
			public void onClick(final View v) {
				// Hides the soft keyboard before any popup or dialog appears.
				InputMethodManager inputMethodManager = (InputMethodManager)this.adapter.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View focusedView = this.adapter.activity.getCurrentFocus();
				if (focusedView != null) {
					inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// International numbers, or any number when direct dial is off, go to the
				// DialMethodPopup. It is built once with the first number and then reused, and
				// show receives the current number each time.
				if (StringMatcher.isInternationalNumber(number)
						|| !FeatureFlags.isDirectDialEnabled()) { // 含有+
					if (this.adapter.activity.contactPopup == null) {
						SearchContactActivity activity = this.adapter.activity;
						activity.contactPopup = new DialMethodPopup(activity, number, activity.themeColor);
					}
					this.adapter.activity.contactPopup.show(v, number);
				} else { // 国内号码
					// Domestic path: with KEY_CONFIRM_DIAL false (the default) and the confirm
					// feature on, a CallNationalDialog asks first and its OK dials through
					// ConfirmCallback. Otherwise the number is dialed at once.
					boolean enable = (Boolean) SharedPrefsHelper.get(adapter.activity, PrefKeys.DialConfirm.KEY_CONFIRM_DIAL, Boolean.FALSE);
					if (!enable && FeatureFlags.isConfirmEnabled()) {
						new CallNationalDialog(adapter.activity,
								new ConfirmCallback(this))
								.show();
					} else {
						ActivityDialer.dialNumber(
								this.adapter.activity, this.number);
					}
				}
			}

			ItemClickListener(final SearchContactActivity.ContactResultAdapter adapter , final String number) {

				this.adapter = adapter;
				this.number = number;
			}

			/**
			 * 回调确认
			 */
			static class ConfirmCallback implements CallNationalDialog.OnOkListener {

				final ItemClickListener clickListener;

				ConfirmCallback(ItemClickListener clickListener) {
					this.clickListener = clickListener;
				}

				@Override
				public void onOk() {
					ActivityDialer.dialNumber(
							clickListener.adapter.activity,
							clickListener.number);
				}
			}
		}
	}

	/**
	 * Cached row views, stored as each row's tag and reused when ListView recycles the row.
	 */
	private class ViewHolder{
		private TextView  nameView;
		private ImageView detailView;
		private TextView numberView , locationView;
	}

	/**
	 * Base color read in onCreate. It tints detail icons and is passed to the detail screen, the
	 * dial popup and the callback reminder.
	 */
	int themeColor;
	List<ContactInPhoneBook> searchResults = new ArrayList<ContactInPhoneBook>();
	private ContactResultAdapter resultAdapter;

	/**
	 * Every holder ever created, so onDestroy can clear the detail bitmaps.
	 */
	private List<ViewHolder> viewHolders = new ArrayList<ViewHolder>();

	/**
	 * 显示号码的归属地
	 *
	 */
	private class LocationLoadTask extends AsyncTask<Void, Void, Map<String, String>>{
		private TextView localView , formattedView;
		private String number , keyword;
		/**
		 * When true, the location is wrapped in brackets, so "X" is shown as "[X]".
		 */
		private boolean showBrackets = true;

		public LocationLoadTask(TextView localView , TextView formattedView,String number,String keyword) {
			this.localView = localView;
			this.formattedView = formattedView;
			this.number = number;
			this.keyword = keyword;
		}

		/**
		 * 后台加载
		 */
		@Override
		protected Map<String, String> doInBackground(Void... params) {
			// The returned map is read for the "local" and "formattedNumber" keys in
			// onPostExecute.
			return ApiClient.getErrorHelper().parseHeaders(number);
		}

		/**
		 * 读取数据
		 */
		@Override
		protected void onPostExecute(Map<String, String> headers) {
			super.onPostExecute(headers);
			if (formattedView.getTag() != number) {
				return;
			}
			String local = headers.get("local");
			// A missing or empty location falls back to the unknown_local string.
			if (TextUtils.isEmpty(local)) {
				local = getString(R.string.unknown_local);
			}
			if (showBrackets) {
				localView.setText("[" + local + "]");
			}
			else {
				localView.setText(local);
			}
			String formatted = headers.get("formattedNumber");
			// Highlights the digits that match the query text captured when the row was bound.
			formatted = StringMatcher.highlightDigitsMatch(formatted, this.keyword, SearchContactActivity.this);
			this.formattedView.setText(Html.fromHtml(formatted));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the detail screen is passed on as an explicit broadcast to
		// ContactInfoChangeReceiver.
		if (requestCode == REQUEST_CONTACT_INFO) {
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
				ComponentName name = new ComponentName(getPackageName(), ContactInfoChangeReceiver.class.getName());
				intent.setComponent(name);
				sendBroadcast(intent);
			}
		}
		else if (requestCode == REQUEST_PERMISSION) {
			// Permission results are forwarded to PermissionCallbacks under the same request code.
			PermissionCallbacks.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	
	@Override
	public void onBackPressed() {
		finish();
		// Called after finish so the exit uses the scale animations.
		overridePendingTransition(R.anim.showpan_scale_in,
				R.anim.showpan_scale_out);
	}
	@Override
	public void onClick(View v ) {
		switch (v.getId()) {
		case R.id.rl_delete://          删除
			// Clearing the text fires afterTextChanged, which hides the delete button and starts a
			// search whose empty key clears the list.
			if (!TextUtils.isEmpty(searchInput.getText().toString())) {
				searchInput.setTextKeepState("");
			}
			break;
		case R.id.tv_cancel://      返回
			onBackPressed();
			break;
		}

	}

	private class ContactNumChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Replaces the hint with the contacts_num string filled with the broadcast value.
			String contactNumHint = intent.getStringExtra(EXTRA_CONTACT_NUM_HINT);
			searchInput.setHint(getString(R.string.contacts_num,contactNumHint));

		}
	}

	private boolean compactMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_contact);

		instance = this;

		compactMode = UiStyleUtils.isHighDensity(this);

		themeColor = UiStyleUtils.getCurrentBaseColor(this);

		// When the status bar is made transparent, the spacer view is sized to the status bar
		// height so the content starts below it.
		if (UiStyleUtils.setTransparentStatusBar(this, true)) {
			int h = UiStyleUtils.getStatusBarHeight(this);
			findViewById(R.id.v_status).getLayoutParams().height = h;
		}

		//设置透明背景
		Bitmap bitmap = (Bitmap) BitmapCache.getInstance().get(KEY_SCREEN_SHOOT);
		rootLayout = (LinearLayout) findViewById(R.id.ll_parent);
		// The cached screenshot is used as the backdrop only if it is present and not recycled.
		if (bitmap != null && !bitmap.isRecycled()) {
			ApiUtil.setViewBackground(rootLayout, new SafeBitmapDrawable(getResources(), bitmap));
		}

		String number = getIntent().getStringExtra(EXTRA_CONTACT_NUM_HINT);
		searchInput = (EditText) findViewById(R.id.edit_input_number);// 输入号码
		if (!TextUtils.isEmpty(number)) {
			searchInput.setHint(getString(R.string.contacts_num,number));
		}

		// Only afterTextChanged does work. deleteButton is assigned further down, before any user
		// edit can fire the watcher.
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {//                   改变时

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {//             改变之前

			}

			@Override
			public void afterTextChanged(Editable arg0) {//             改变之后      

				// Every edit starts its own thread; results that no longer match the text are
				// dropped in ContactSearchThread.
				new ContactSearchThread().start();

				int len = arg0.length();

				if (len == 0) {
					deleteButton.setVisibility(View.GONE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);//显示删除
				}
			}
		});

		deleteButton = (RelativeLayout)findViewById(R.id.rl_delete);
		deleteButton.setOnClickListener(this);// 删除

		cancelButton = (TextView)findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);//取消

		resultList = (ListView)findViewById(R.id.lv_searchContact);

		numChangeReceiver = new ContactNumChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_CONTACT_NUM_CHANGED);
		registerReceiver(numChangeReceiver, intentFilter);

		inCallReceiver = new InCallResultReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority places this receiver early in ordered delivery, where it aborts the
		// broadcast.
		filter.setPriority(1000);
		filter.addAction("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity");
		registerReceiver(inCallReceiver, filter);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		phoneStateReceiver =  new PhoneStateReceiver();
		// System phone state changes drive the vibration and the balance and reminder messages in
		// PhoneStateReceiver.
		IntentFilter state = new IntentFilter("android.intent.action.PHONE_STATE");
		registerReceiver(phoneStateReceiver, state);

		stateHandler = new StateHandler(this);

		searchInput.setTextSize(compactMode ? 14 : 16);
		cancelButton.setTextSize(compactMode ? 13 : 15);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (numChangeReceiver != null) {
			unregisterReceiver(numChangeReceiver);
			numChangeReceiver = null;
		}
		instance = null;

		// Unlike the other receivers, this one is unregistered without a null check.
		unregisterReceiver(phoneStateReceiver);
		phoneStateReceiver = null;

		if (inCallReceiver != null) {
			unregisterReceiver(inCallReceiver);
			inCallReceiver = null;
		}

		// Releases the tinted detail bitmaps held by every row created.
		for (int i = 0; i < viewHolders.size(); i++) {
			viewHolders.get(i).detailView.setImageBitmap(null);
		}
		if(rootLayout!=null)
		{
			ApiUtil.setViewBackground(rootLayout,null);
		}

		// Drops the backdrop bitmap from the cache once the root background no longer references
		// it.
		BitmapCache.getInstance().evict(KEY_SCREEN_SHOOT);
		System.gc();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION) {
			PermissionCallbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}

	public static SearchContactActivity getInstance() {
		return instance;
	}


	public static final String EXTRA_CONTACT_NUM_HINT = "ContactNumHint";
	/**
	 * Message codes handled by StateHandler: balance reload and callback reminder.
	 */
	public static final int  MSG_RELOAD_BALANCE  = 0, MSG_OPEN_DIALER  = 1;

	/**
	 * Runs on the UI thread: the first call creates the adapter and attaches it to the list, and
	 * later calls only notify it of new data.
	 */
	private void refreshResults() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (resultAdapter == null) {
					resultAdapter = new ContactResultAdapter();
					resultList.setAdapter(resultAdapter);
				}
				else {
					resultAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	DialMethodPopup contactPopup;

	/**
	 * Reruns the contact search with the current input text.
	 */
	public void startSearch() {
		new ContactSearchThread().start();
	}
}
