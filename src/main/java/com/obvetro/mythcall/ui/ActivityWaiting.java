/*
 * Runs a call-waiting screen: it places an outgoing call to the number passed in the launch
 * extras, then finishes once the phone goes off-hook or idle, and starts an auto-answer service
 * when a call rings. Setup loads the saved wallpaper and mask color, and vertical or horizontal
 * swipes cycle them and persist the choice. It also fills in the caller's name, avatar and
 * location. onCreate starts two things in order: the handler's MSG_CALLING, and a background
 * thread that posts MSG_LOCAL_INFO. A static instance lets other code reach the live screen, for
 * example to call showState.
 */
package com.obvetro.mythcall.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Wallpaper;
import com.obvetro.mythcall.service.AutoAnswerIntentService;
import com.obvetro.mythcall.service.FloatingBoxService;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.PhoneCallTask;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.widget.HangupDialog;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnClickCancelBtnListener;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityWaiting extends BaseActivity implements OnClickListener
{
	/**
	 * Read from the launch extras; MSG_CALLING replaces it with its no-country-prefix form, and
	 * later comparisons in the handler rely on that form.
	 */
	private String phoneNumber;
	private String ownNumber;
	private Button endButton;

	public TextView numberText;
	public TextView localText;
	private TextView stateText;
	public TextView noticeText;

	private String contactId = null;
	private ImageView avatarView;

	private static final int MSG_CALLING = 301;
	private static final int MSG_LOCAL_INFO = 302;

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no waiting
	 * screen is alive.
	 */
	private static ActivityWaiting instance;

	/**
	 * Guards onDestroy so it only unregisters when onCreate actually registered the receiver,
	 * which happens only when extras were present.
	 */
	private boolean receiverRegistered = false;

	private ActivityPhoneBook phoneBookActivity;
	private boolean smallScreen = false;

	/**
	 * Position of the shown wallpaper in wallpapers; it stays -1 until a saved list with at least
	 * one entry is loaded.
	 */
	private int wallpaperIndex = -1;
	// 壁纸列表
	private List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();

	private RelativeLayout wallpaperLayout;
	private RelativeLayout subParentLayout;

	/**
	 * Must run after setContentView and after phoneNumber is read, since it looks up views and
	 * resolves the contact from that number.
	 */
	private void setupViews()
	{
		try
		{
			wallpapers = CallWallpaperActivity.loadWallpapers(this);
			if (wallpapers.size() > 0)
			{
				// The first element carries the saved selection for the whole list; the swipe
				// handlers write it back there with setIndex.
				wallpaperIndex = wallpapers.get(0).getIndex();
			}

			wallpaperLayout = (RelativeLayout) findViewById(R.id.rl_parent);
			// An empty path means a built-in wallpaper, drawn from DEFAULT_WALLPAPERS at the same
			// index, but only when the index fits that array.
			String filePath = wallpapers.get(wallpaperIndex).getPath();
			if (TextUtils.isEmpty(filePath))
			{
				if (wallpaperIndex < InCallActivity.DEFAULT_WALLPAPERS.length)
				{
					int drawableId = InCallActivity.DEFAULT_WALLPAPERS[wallpaperIndex];
					wallpaperLayout.setBackgroundResource(drawableId);
				}
			}
			else
			{
				Bitmap bmpDefaultPic = UiStyleUtils.loadScaledFileBitmap(filePath,
						this);
				BitmapDrawable mBitmapDrawable = new BitmapDrawable(
						getResources(), bmpDefaultPic);
				ApiUtil.setViewBackground(wallpaperLayout, mBitmapDrawable);
			}
		}
		catch (Exception e)
		{
			// A failure anywhere in the wallpaper load is caught here, so the mask, texts and call
			// setup below still run.
			e.printStackTrace();
		}

		// The saved mask index picks a translucent overlay color drawn over the wallpaper layer.
		int curMask = AppPreferences.getInstance().getIntWithDefault(
				"KEY_CALL_MASK");
		subParentLayout = (RelativeLayout) findViewById(R.id.rl_subParent);
		subParentLayout.setBackgroundColor(InCallActivity.MASK_COLORS[curMask]);

		subParentLayout.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();

					break;
				case MotionEvent.ACTION_UP:
					try
					{
						upX = event.getRawX();
						upY = event.getRawY();

						// 如果纵向滑动距离大于横向滑动距离,那么滤镜切换
						if (Math.abs(upY - downY) > Math.abs(upX - downX))
						{
							// Only a vertical move of more than 20 raw pixels counts as a swipe,
							// so small taps leave the mask unchanged.
							if ((upY - downY) > 20)
							{
								// 从上往下
								int curMask = AppPreferences.getInstance()
										.getIntWithDefault(
												"KEY_CALL_MASK");
								// The downward swipe steps forward with wraparound; with three
								// colors, for example, index 2 becomes 0.
								curMask = (++curMask)
										% (InCallActivity.MASK_COLORS.length);

								AppPreferences.getInstance().setInt(
										"KEY_CALL_MASK", curMask);
								subParentLayout
										.setBackgroundColor(InCallActivity.MASK_COLORS[curMask]);

							}
							else if ((upY - downY) < -20)
							{
								// 从下往上
								int curMask = AppPreferences.getInstance()
										.getIntWithDefault(
												"KEY_CALL_MASK");
								// The upward swipe steps backward; from 0 it first jumps to the
								// length, so the decrement lands on the last color (0 becomes 2
								// with three colors).
								if (curMask == 0)
								{
									curMask = InCallActivity.MASK_COLORS.length;
								}
								--curMask;

								AppPreferences.getInstance().setInt(
										"KEY_CALL_MASK", curMask);
								subParentLayout
										.setBackgroundColor(InCallActivity.MASK_COLORS[curMask]);

							}
						}
						else
						// 如果横向滑动距离大于纵向滑动距离,那么壁纸切换
						{

							if ((upX - downX) > 20)
							{
								// 从左到右
								wallpapers.get(wallpaperIndex).setShown(false);

								// The index advances with wraparound, e.g. 4 of 5 wallpapers
								// becomes 0; the shown flags are moved so that only the new entry
								// is marked.
								wallpaperIndex = (wallpaperIndex + 1)
										% wallpapers.size();
								wallpapers.get(0).setIndex(wallpaperIndex);
								wallpapers.get(wallpaperIndex).setShown(true);

								String filePathNew = wallpapers
										.get(wallpaperIndex).getPath();
								if (TextUtils.isEmpty(filePathNew))
								{
									if (wallpaperIndex < InCallActivity.DEFAULT_WALLPAPERS.length)
									{
										int drawableId = InCallActivity.DEFAULT_WALLPAPERS[wallpaperIndex];
										wallpaperLayout
												.setBackgroundResource(drawableId);
									}
								}
								else
								{

									Bitmap bmpDefaultPicNew = UiStyleUtils
											.loadScaledFileBitmap(filePathNew,
													ActivityWaiting.this);
									BitmapDrawable mBitmapDrawableNew = new BitmapDrawable(
											getResources(), bmpDefaultPicNew);
									ApiUtil.setViewBackground(wallpaperLayout,
											mBitmapDrawableNew);
								}
								// Persisting the whole list keeps the new selection and shown
								// flags for the next time this screen or the wallpaper screen
								// loads.
								CallWallpaperActivity.saveWallpapers(
										ActivityWaiting.this, wallpapers);
							}
							else if ((upX - downX) < -20)
							{
								// 从右到左
								wallpapers.get(wallpaperIndex).setShown(false);

								// The backward step wraps from the first wallpaper to the last.
								if (wallpaperIndex == 0)
								{
									wallpaperIndex = wallpapers.size() - 1;
								}
								else
								{
									wallpaperIndex--;
								}
								wallpapers.get(0).setIndex(wallpaperIndex);
								wallpapers.get(wallpaperIndex).setShown(true);

								String filePathNew = wallpapers
										.get(wallpaperIndex).getPath();
								if (TextUtils.isEmpty(filePathNew))
								{
									if (InCallActivity.DEFAULT_WALLPAPERS.length > wallpaperIndex)
									{
										int drawableId = InCallActivity.DEFAULT_WALLPAPERS[wallpaperIndex];
										wallpaperLayout
												.setBackgroundResource(drawableId);
									}
								}
								else
								{
									Bitmap bmpDefaultPicNew = UiStyleUtils
											.loadScaledFileBitmap(filePathNew,
													ActivityWaiting.this);
									BitmapDrawable mBitmapDrawableNew = new BitmapDrawable(
											getResources(), bmpDefaultPicNew);
									ApiUtil.setViewBackground(wallpaperLayout,
											mBitmapDrawableNew);
								}
								CallWallpaperActivity.saveWallpapers(
										ActivityWaiting.this, wallpapers);

							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					break;
				default:
					break;
				}
				// 防止其他监听
				return true;
			}
		});

		// The number text is pushed down 35dp, plus the status bar height when that feature is on,
		// because the status bar is made transparent and the layout draws under it.
		LayoutParams params = (LayoutParams) (numberText = (TextView) findViewById(R.id.tv_number))
				.getLayoutParams();
		// 添加了状态栏布局
		params.topMargin = UiStyleUtils.dpToPixel(this, 35)
				+ (UiStyleUtils.isFeatureEnabled() ? UiStyleUtils
						.getStatusBarHeight(this) : 0);

		String displayName = phoneNumber;
		// The contact name is looked up only with both the READ_CONTACTS permission and its
		// app-op; without them the raw number is kept.
		if (PermissionUtils.checkPermissionsAndOps(this,
				new String[]
				{ Manifest.permission.READ_CONTACTS },
				new String[]
				{ ApiUtil.getReadContactsAppOp() }))
			displayName = ContactsWrapper.getInstance()
					.getContactNameByNumber(this, phoneNumber);
		// When the lookup returns the number itself, the number is shown without its country
		// prefix instead.
		if (displayName.equals(phoneNumber))
			numberText.setText(StringMatcher.phoneDigitsNoCountry(phoneNumber));
		else
			numberText.setText(displayName);

		localText = (TextView) findViewById(R.id.tv_local);

		stateText = (TextView) findViewById(R.id.tv_state);
		ownNumber = AppPreferences.getInstance().getPhoneNumber();
		// The status line shows the user's own saved number.
		stateText.setText(getString(R.string.calling_your_phone, ownNumber));

		noticeText = (TextView) findViewById(R.id.tv_notice_answer_incoming);

		endButton = (Button) findViewById(R.id.btn_end);
		endButton.setOnClickListener(this);

		ImageView iv = (ImageView) findViewById(R.id.iv_circle);
		iv.setImageBitmap(UiStyleUtils.tintResourceBitmap(this, R.drawable.about_circle,
				0x44ffffff));
		// The tinted ring rotates a full turn around its center every 7 seconds at constant speed,
		// forever, as a waiting indicator.
		Animation rotateAnim = new RotateAnimation(0, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnim.setDuration(7 * 1000);
		rotateAnim.setRepeatCount(Animation.INFINITE);
		rotateAnim.setRepeatMode(Animation.RESTART);
		rotateAnim.setInterpolator(new LinearInterpolator());
		iv.startAnimation(rotateAnim);

		avatarView = (ImageView) findViewById(R.id.iv_touxiang);

		// The contact id is turned into a string so it can key the avatar cache; "-1" and "-2" are
		// checked below to skip loading.
		contactId = String.valueOf(ContactsHelper.getInstance()
				.getContactIdByNumber(phoneNumber, this));

		if (ActivityPhoneBook.avatarCache == null)
		{
			// The cache budget is an eighth of the heap limit in kilobytes; for example, a 256 MB
			// limit gives 262144 KB and a 32768 KB cache.
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			int cacheSize = maxMemory / 8;

			ActivityPhoneBook.avatarCache = new LruCache<String, Bitmap>(
					cacheSize)
			{
				@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
				@Override
				protected int sizeOf(String key, Bitmap bitmap)
				{
					// Sizes are counted in kilobytes to match the budget; getByteCount only exists
					// from API 12, so older systems use row bytes times height.
					if (MyApplication.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1)
					{
						return bitmap.getByteCount() / 1024;
					}
					else
					{
						return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
					}
				}
			};
		}

		phoneBookActivity = ActivityPhoneBook.getInstance();

		Bitmap avatar = null;
		// The shared avatar cache is read only while the phone book screen exists; otherwise the
		// avatar is loaded asynchronously below.
		if (phoneBookActivity != null)
			avatar = ActivityPhoneBook.getCachedAvatar(contactId);
		if (avatar != null)
		{
			Bitmap bitmap = UiStyleUtils.createCircleBitmap(avatar,
					avatar.getWidth());
			avatarView.setImageBitmap(bitmap);
		}
		else
		{
			// No loader is started for the two sentinel ids.
			if (!contactId.equals("-1") && !contactId.equals("-2"))
				new InCallActivity.AvatarLoadTask(this, avatarView, contactId)
						.execute();
		}

		// smallScreen is set from isHighDensity in onCreate, and high-density screens get text two
		// points smaller.
		numberText.setTextSize(smallScreen ? 20 : 22);
		localText.setTextSize(smallScreen ? 10 : 12);
		stateText.setTextSize(smallScreen ? 13 : 15);
		noticeText.setTextSize(smallScreen ? 13 : 15);
		endButton.setTextSize(smallScreen ? 14 : 16);
	}

	/**
	 * Request code passed with the overlay permission request; onActivityResult matches on it.
	 */
	private static final int REQUEST_OVERLAY = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Below N_MR1 the floating box is started without checking the overlay permission; from
		// N_MR1 on, it is started only once the permission has actually been granted.
		if (requestCode == REQUEST_OVERLAY
				&& (PermissionUtils.canDrawOverlay(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1))
		{
			Intent intent = new Intent(MyApplication.getAppContext(),
					FloatingBoxService.class);
			String displayName = phoneNumber;
			if (PermissionUtils.checkPermissionsAndOps(
					MyApplication.getAppContext(),
					new String[]
					{ Manifest.permission.READ_CONTACTS },
					new String[]
					{ ApiUtil.getReadContactsAppOp() }))
				displayName = ContactsWrapper.getInstance()
						.getContactNameByNumber(MyApplication.getAppContext(),
								phoneNumber);
			intent.putExtra("KEY_NAME", displayName);
			MyApplication.getAppContext().startService(intent);
		}

	}

	@Override
	public void onClick(View arg0)
	{
		// The end button only closes this screen; nothing here ends the call itself.
		switch (arg0.getId())
		{
		case R.id.btn_end:
			finish();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting);
		UiStyleUtils.setTransparentStatusBar(this, true);

		instance = this;

		// Must be set before setupViews, which reads it to choose text sizes.
		smallScreen = UiStyleUtils.isHighDensity(this);

		Bundle extras = getIntent().getExtras();
		// Without extras no views are filled in, no receiver is registered and no call is placed.
		if (extras != null)
		{
			phoneNumber = extras
					.getString(BroadcastKeys.EXTRA_CONTACT_NUMBER);

			setupViews();

			IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
			// The high priority asks to receive phone-state broadcasts ahead of other listeners.
			intentFilter.setPriority(1000);
			registerReceiver(phoneStateReceiver, intentFilter);
			receiverRegistered = true;

			HangupDialog.loadHangupAd(this, UiStyleUtils.getCurrentBaseColor(this),
					false);

			// MSG_CALLING is queued before the lookup thread starts, so the handler normalizes
			// phoneNumber before MSG_LOCAL_INFO compares against it.
			messageHandler.sendEmptyMessage(MSG_CALLING);
			new Thread("getlocal")
			{
				@Override
				public void run()
				{
					super.run();

					// The location lookup runs off the main thread, and its result map is handed
					// back through the handler to update views.
					String number = StringMatcher.phoneDigitsNoCountry(phoneNumber);
					Map<String, String> map = ApiClient.getErrorHelper()
							.parseHeaders(number);

					Message msg = Message.obtain();
					msg.what = MSG_LOCAL_INFO;
					msg.obj = map;
					messageHandler.sendMessage(msg);
				}
			}.start();

		}
	}

	@Override
	protected void onDestroy()
	{
		// This check avoids unregistering a receiver that was never registered, which the platform
		// rejects with an exception.
		if (receiverRegistered)
		{
			unregisterReceiver(phoneStateReceiver);
			receiverRegistered = false;
		}

		instance = null;
		super.onDestroy();
	}

	/**
	 * Called from outside through getInstance; besides updating the status text, it may start the
	 * floating box service, which takes the resolved contact name.
	 */
	public void showState(String state)
	{
		stateText.setText(state);
		if (AppPreferences.getInstance().getBooleanWithDefault(
				"KEY_SHOW_FLOATING"))
		{
			// From N_MR1 on, a missing overlay permission leads to a prompt instead of starting
			// the service.
			if (!PermissionUtils.canDrawOverlay(this)
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			{
				boolean showOpenPopupHint = AppPreferences.getInstance()
						.getBooleanWithDefault("KEY_SHOW_OPEN_POPUP_HINT");
				// The prompt appears only until the user chooses not to be reminded.
				if (showOpenPopupHint)
				{
					String notRemind = getString(R.string.not_remind);
					String go_to_open = getString(R.string.go_to_open);
					String authorizationTips = getString(R.string.call_note_open_author);
					String title = getString(R.string.hint);
					final WarningDialog dialog = new WarningDialog(this,
							title, authorizationTips, go_to_open, notRemind);
					dialog.show();
					dialog.setOkListener(new OnClickOkBtnListener()
					{
						@Override
						public void onClickOkBtn()
						{
							// The result of this request comes back in onActivityResult under
							// REQUEST_OVERLAY.
							PermissionUtils.requestOverlayPermission(
									ActivityWaiting.this, REQUEST_OVERLAY);
						}
					});

					dialog.setCancelListener(new OnClickCancelBtnListener()
					{
						@Override
						public void onClickCancelBtn()
						{
							// Choosing not to be reminded turns the hint off permanently.
							AppPreferences.getInstance()
									.setBooleanObject(
											"KEY_SHOW_OPEN_POPUP_HINT",
											false);
						}
					});

				}
			}
			else
			{
				Intent intent = new Intent(MyApplication.getAppContext(),
						FloatingBoxService.class);
				String displayName = phoneNumber;
				if (PermissionUtils.checkPermissionsAndOps(
						MyApplication.getAppContext(),
						new String[]
						{ Manifest.permission.READ_CONTACTS },
						new String[]
						{ ApiUtil.getReadContactsAppOp() }))
					displayName = ContactsWrapper.getInstance()
							.getContactNameByNumber(
									MyApplication.getAppContext(),
									phoneNumber);
				intent.putExtra("KEY_NAME", displayName);
				MyApplication.getAppContext().startService(intent);
			}
		}
	}

	/**
	 * Returns null when no waiting screen is alive, so callers must check it.
	 */
	public final static ActivityWaiting getInstance()
	{
		return instance;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Runs on the main thread, so it can touch views for messages posted from the lookup thread.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case MSG_CALLING:
				// The number is normalized here before dialing, and the field is overwritten so
				// later code sees the same form.
				phoneNumber = StringMatcher.phoneDigitsNoCountry(phoneNumber);

				stateText.setText(getString(R.string.calling_your_phone,
						ownNumber));
				new PhoneCallTask().execute(phoneNumber);
				break;
			case MSG_LOCAL_INFO:
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) msg.obj;
				String local = map.get("local");
				String formattedNumber = map.get("formattedNumber");
				// displayNumber is true when the text differs from the number, that is, when a
				// contact name is shown.
				boolean displayNumber = !numberText.getText().equals(
						phoneNumber);
				// With location "X" and formatted number "Y": if the number is shown, it becomes
				// "Y" and the location line shows "[ X ]"; if a name is shown, the location line
				// shows "[ Y X ]".
				if (!TextUtils.isEmpty(local))
				{
					if (!displayNumber)
					{
						numberText.setText(formattedNumber);
						localText.setText("[ " + local + " ]");
					}
					else
					{
						localText.setText("[ " + formattedNumber + " " + local
								+ " ]");
					}
				}
				else
				{
					if (!displayNumber)
					{
						numberText.setText(formattedNumber);
					}
					else
					{
						localText.setText("[ " + formattedNumber + " ]");
					}
				}
				break;
			}
		}
	};

	private float downX;
	private float downY;
	private float upX;
	private float upY;

	/**
	 * 监听设备状态
	 */
	private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
	{

		/**
		 * 如果是来电
		 * 尝试自动接听
		 */
		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			// The broadcast's "state" extra holds one of TelephonyManager's state strings.
			String state = arg1.getStringExtra("state");

			// A ringing call means the callback is arriving, so the auto-answer service is
			// started.
			if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
			{
				arg0.startService(new Intent(arg0, AutoAnswerIntentService.class));
			}
			else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				// Going off-hook or idle means the call has been picked up or has ended, so the
				// waiting screen closes.
				finish();
			}
			else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
			{
				finish();
			}
		}
	};

}
