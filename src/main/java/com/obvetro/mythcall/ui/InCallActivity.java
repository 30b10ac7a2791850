/*
 * Shows and controls an ongoing SIP call. It reads the number from the launching intent and binds
 * to the SIP service once an intent says registration is over. It keeps a snapshot of call
 * sessions, refreshed when the service connects and on each CALL_CHANGED broadcast, and each
 * refresh runs UpdateUiRunnable on the UI thread, which picks one main session with
 * pickMainSession and drives the state text, the call timer, the floating box and the delayed
 * exit. Buttons toggle mute, speaker and recording through the service, and swipes cycle a
 * persisted dimming mask and wallpaper. On destroy it releases sensors, receivers and the binding,
 * then sends an ordered broadcast with the final duration, number and recording flag.
 */
package com.obvetro.mythcall.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.csipsimple.service.SipService;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Note;
import com.obvetro.mythcall.models.Wallpaper;
import com.obvetro.mythcall.service.FloatingBoxService;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CrashHandler;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.SipAccountConfig;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.widget.Dialpad;
import com.obvetro.mythcall.widget.DialpadDialog;
import com.obvetro.mythcall.widget.HangupDialog;
import com.obvetro.mythcall.widget.MarqueeTextView;
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click listener, so every bottom button, the keyboard icon and the
 * hang-up layout are routed through onClick by view id.
 */
public class InCallActivity extends BaseActivity implements View.OnClickListener {

	// 用于系统浮窗回调
	public static final int REQUEST_OVERLAY = 0;

	/**
	 * Set in onCreate only after a non-empty number was found, and cleared in onDestroy, so
	 * getInstance returns null before setup and after teardown.
	 */
	private static InCallActivity sInstance;

	/**
	 * Message codes handled by UiHandler; MSG_ATTRIBUTION and MSG_DISPLAY_NAME carry the text to
	 * show in msg.obj, while MSG_HANGUP_TIMEOUT carries nothing and makes the handler call endCall
	 * again.
	 */
	private static final int MSG_ATTRIBUTION = 1;
	private static final int MSG_DISPLAY_NAME = 2;
	public static final int MSG_HANGUP_TIMEOUT = 1093;

	/**
	 * Delay, in milliseconds, that delayedQuit waits on quitTimer before finishing the activity.
	 */
	private static final int QUIT_DELAY_MS = 1000;

	public static final String KEY_IN_CALL_ACTIVITY_SHOWN = "IsInCallActivityShown";

	/**
	 * Read in onCreate; an empty or missing value makes the activity finish at once.
	 * EXTRA_REGISTERING is read in onNewIntent and decides when the service binding starts.
	 */
	public static final String EXTRA_CALL_NUMBER = "call_number";
	public static final String EXTRA_REGISTERING = "registering";

	/**
	 * Both actions are registered for AutoRecordReceiver, which only syncs the record button state
	 * and the isRecording flag and does not call the service itself.
	 */
	public static final String ACTION_RECORD_FAILURE = "action_record_failure";
	public static final String ACTION_AUTO_RECORD = "Action_Auto_Record";

	// 是否结束通话之后再拨打电话的锁
	public static final String LOCK_END_CALL = "Lock_EndCall_MakeCall";

	// ui
	private RelativeLayout rootLayout;// 根布局

	private MarqueeTextView displayNameView;// 名字号码view
	private TextView attributionView;// 归属地view
	private TextView dialedNumberView;// 拨号盘numView

	private LinearLayout durationAndStateLayout;// 通话状态以及时间布局
	private Chronometer durationChronometer;// 时间view
	private TextView durationText;// 状态

	private RelativeLayout avatarLayout;// 头像布局
	private ImageView avatarView;// 头像view

	private LinearLayout menuLayout; // 底部静音扬声器
	private RelativeLayout silentLayout;// 静音布局
	private TextView silentLabel;// 静音布局label
	private RelativeLayout speakerLayout;// 扬声器布局
	private TextView speakerLabel;// 扬声器label
	private RelativeLayout recordLayout;// 录音布局
	private TextView callStateViewUnused;// 录音label
	private RelativeLayout contactLayout;// 底部到通讯录布局

	private RelativeLayout endCallLayout;// 挂断布局

	/**
	 * Static so getKeyboardView can hand the icon to other classes; it is assigned in onCreate and
	 * stays set after the activity is gone.
	 */
	private static ImageView keyboardIcon;// 键盘图标
	private Bitmap openDialpadBitmap;// 键盘图标打开(着色后)
	private Bitmap closeDialpadBitmap;// 键盘图标关闭(着色后)
	private BitmapDrawable openDialpadDrawable;// 键盘图标打开iv
	private BitmapDrawable closeDialpadDrawable;// 键盘图标关闭iv

	/**
	 * Created lazily by the first showDialpad call and reused afterwards; onWindowFocusChanged
	 * uses its presence to decide whether to restore the call layout.
	 */
	private DialpadDialog dialpadManager;// 拨号盘

	// 手势
	private float downX;
	/**
	 * Raw screen coordinates stored by the mask touch listener: the down pair at ACTION_DOWN and
	 * the up pair at ACTION_UP. Their differences decide whether a swipe is vertical or horizontal
	 * and which way it went.
	 */
	private float downY;
	private float upX;
	private float upY;

	// 传感器管理器
	private SensorManager sensorManager;

	// 距离传感器
	private PowerManager powerManager;// 电源管理器
	/**
	 * Proximity wake lock created as non-reference-counted, so a single release undoes any number
	 * of acquire calls made by the sensor listener.
	 */
	private PowerManager.WakeLock proximityLock;// 距离传感器熄屏锁

	private ProximitySensorListener proximityListener;// 距离传感器监听器

	private AutoRecordReceiver autoRecordReceiver;// 录音广播

	private UiHandler uiHandler;

	private ISipService sipService;// sip服务

	private Timer quitTimer;

	private ActivityPhoneBook phoneBook;

	private String phoneNumber;// 电话号码

	private boolean hasClickedHangup = false;// 是否点击了挂断按钮

	private boolean suppressUpdates = false;

	private boolean isSmallScreen = false;// 是否是小屏幕

	/**
	 * Monitor that serializes writes and reads of sessions among the call-changed receiver,
	 * onNewIntent and UpdateUiRunnable.
	 */
	private Object sessionLock = new Object();// 会话锁
	/**
	 * Latest call sessions, either the single session passed in an intent or the array from the
	 * service; null until one of those arrives and again after the service disconnects.
	 */
	private SipCallSession[] sessions = null;

	/**
	 * Connection used by the bind in onNewIntent. On connect it fetches the calls and always
	 * schedules a UI refresh, even when the fetch throws, so the screen still reflects whatever
	 * sessions were already held.
	 */
	private ServiceConnection sipConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			isServiceBound = true;

			sipService = ISipService.Stub.asInterface(iBinder);
			try {
				// 获取当前sip呼叫会话
				sessions = sipService.getCalls();
				AppLogger.info("slizp",
						"InCallActivity--connection--onServiceConnected--callsInfo:" + sessions.length);
				// 刷新界面ui
				runOnUiThread(new UpdateUiRunnable());
			} catch (RemoteException e) {
				e.printStackTrace();
				runOnUiThread(new UpdateUiRunnable());
			}
		}

		// On disconnect the session snapshot is dropped, so later refreshes see no main call until
		// the service is bound again.
		public void onServiceDisconnected(ComponentName componentName) {
			AppLogger.info("slizp", "InCallActivity--connection--onServiceDisconnected");
			isServiceBound = false;
			sessions = null;
		}
	};

	/**
	 * Starts true; onNewIntent can only turn it false, never back to true. While it is true the
	 * service is not bound and an empty call list does not trigger the exit in UpdateUiRunnable.
	 */
	private boolean isRegistering = true;// 是否正在注册
	private boolean isServiceBound = false;// 是否绑定sip服务
	/**
	 * Set when bindService is issued, so onDestroy unbinds even if onServiceConnected never ran
	 * and sipService is still null.
	 */
	private boolean isBindRequested = false;

	/** 通话结束时，记录的通话持续时间 */
	private String durationTextValue = "";

	/** 联系人id */
	private String contactId = null;

	/** 录音状态，true为正在录音 */
	private boolean isRecording = false;
	/** 静音状态，true为静音 */
	private boolean isMuted = false;
	/** 扬声器状态，true为打开，false为关闭 */
	private boolean isSpeakerOn = false;
	/** 通话中是否已经震动 */
	private boolean hasVibrated = false;
	/** 通话背景的索引 */
	private int wallpaperIndex = -1;

	/**
	 * Wallpaper list from CallWallpaperActivity. Element 0 also stores the currently chosen index
	 * through setIndex/getIndex, and the whole list is saved back after every horizontal swipe.
	 */
	private List<Wallpaper> wallpapers = new ArrayList<>();

	/** 是否通话录音 */
	private boolean shouldRecord = false;

	/**
	 * Time of the last record toggle-on, used by onClick to cancel shouldRecord if recording is
	 * turned off within two seconds.
	 */
	private long recordStartMillis = 0;

	/**
	 * Built-in backgrounds, used only when the chosen wallpaper has an empty path and its index is
	 * below the length of this array.
	 */
	public static final int[] DEFAULT_WALLPAPERS = {R.drawable.waiting_tonghua_bg1, R.drawable.waiting_tonghua_bg2,
			R.drawable.waiting_tonghua_bg3};

	/**
	 * Seven mask colours indexed by the KEY_CALL_MASK preference; vertical swipes step through
	 * them with wrap-around in both directions.
	 */
	public static final int[] MASK_COLORS = {0x33000000, 0x4C000000, 0x66000000, 0x7F000000, 0x99000000,
			0xB2000000, 0xCC000000};
	private RelativeLayout maskLayout;

	@Override
	public void onClick(View v) {
		// Each branch matches one clickable view id registered in onCreate.
		int i = v.getId();

		if (i == R.id.rl_record) {
			if (isRecording) {
				isRecording = false;
				// Stopping within 2000 ms of starting clears shouldRecord, so onDestroy reports no
				// recording; for example a start at t=10000 and a stop at t=11500 gives 1500 <
				// 2000 and the flag is cleared.
				if (System.currentTimeMillis() - recordStartMillis < 2 * 1000) {
					shouldRecord = false;
				}
				recordLayout.setBackgroundResource(R.drawable.call_handsfree_normal_bg);
			} else {
				isRecording = true;
				shouldRecord = true;

				recordStartMillis = System.currentTimeMillis();
				recordLayout.setBackgroundResource(R.drawable.call_handsfree_pressed_bg);

			}

			// The service call depends on the toggled flag: turning on starts recording only if
			// the service allows recording for the main call, it is not already recording and the
			// call state is 5 (the state getCallStateText shows as R.string.zhengzaitonghua);
			// turning off stops only a recording the service reports as running.
			try {
				SipCallSession mainCall = null;

				// Folding all sessions through pickMainSession leaves the single preferred call in
				// mainCall, or null if every entry is null.
				if (sessions != null) {
					for (SipCallSession call : sessions) {
						mainCall = pickMainSession(call, mainCall);
					}

					if (sipService != null && mainCall != null) {
						int mainCallId = mainCall.getCallId();
						if (isRecording) {
							int callState = mainCall.getCallState();
							if (sipService.canRecord(mainCallId)) {
								if (!sipService.isRecording(mainCallId)) {
									if (callState == 5) {
										sipService.startRecording(mainCallId, 3);
									}
								}
							}
						} else {
							if (sipService.isRecording(mainCallId)) {
								sipService.stopRecording(mainCallId);
							}
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (i == R.id.rl_speaker) {
			AppLogger.info("slizp", "click speaker isHandfree:" + isSpeakerOn);
			// The local flag and background are toggled first; the service is told only when
			// bound, so before binding the button changes but the audio route does not.
			try {
				if (isSpeakerOn) {
					isSpeakerOn = false;
					speakerLayout.setBackgroundResource(R.drawable.call_handsfree_normal_bg);
				} else {
					isSpeakerOn = true;
					speakerLayout.setBackgroundResource(R.drawable.call_handsfree_pressed_bg);
				}
				if (sipService != null) {
					sipService.setSpeakerphoneOn(isSpeakerOn);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (i == R.id.rl_endcall) {
			endCall();
		} else if (i == R.id.iv_keyboard) {
			SipCallSession mainCall = null;
			// The dialpad opens only when the chronometer text looks like a running timer such as
			// "05:12" or "1:02:03" and sessions exist; otherwise the click is ignored.
			if (StringMatcher.matchesRegex("(\\d+:)*\\d+", durationChronometer.getText().toString())
					&& sessions != null) {
				for (SipCallSession call : sessions) {
					mainCall = pickMainSession(call, mainCall);
				}

				int mainCallId = -1;
				if (mainCall != null) {
					mainCallId = mainCall.getCallId();
					if (mainCallId != -1) {
						showDialpad(mainCallId);
						ApiUtil.setViewBackground(keyboardIcon, openDialpadDrawable);
						// These layouts are hidden while the dialpad is up; onWindowFocusChanged
						// uses the GONE state of durationAndStateLayout as the sign to bring them
						// back.
						durationAndStateLayout.setVisibility(View.GONE);
						menuLayout.setVisibility(View.GONE);
						avatarLayout.setVisibility(View.GONE);
					}
				}

			}
		} else if (i == R.id.rl_contact) {

			// Sets the stop_refresh_dial flag before opening HomeActivity in a new task; onResume
			// sets it back to false when this screen returns.
			AppPreferences.getInstance().setBooleanObject("stop_refresh_dial", Boolean.TRUE);
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} else if (i == R.id.rl_silent) {
			try {
				// Mute follows the same order as the speaker toggle: local state and background
				// first, then the service only when bound.
				if (isMuted) {
					isMuted = false;
					silentLayout.setBackgroundResource(R.drawable.call_handsfree_normal_bg);
				} else {
					isMuted = true;
					silentLayout.setBackgroundResource(R.drawable.call_handsfree_pressed_bg);
				}
				if (sipService != null) {
					sipService.setMicrophoneMute(isMuted);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Static handler holding only a weak reference, so queued messages, including the delayed
	 * hang-up retry, do not keep a destroyed activity alive; messages arriving after the activity
	 * is collected are dropped.
	 */
	private static class UiHandler extends Handler {

		WeakReference<InCallActivity> activityRef;

		@Override
		public void handleMessage(Message msg) {

			InCallActivity inCallActivity = activityRef.get();
			if (inCallActivity == null) {
				return;
			}
			String result;
			switch (msg.what) {
			case MSG_ATTRIBUTION:
				// The background lookup thread cannot touch views, so the text travels in msg.obj
				// and is applied here on the handler's thread.
				result = (String) msg.obj;
				inCallActivity.attributionView.setText(result);
				break;
			case MSG_DISPLAY_NAME:
				result = (String) msg.obj;
				inCallActivity.displayNameView.setText(result);
				break;
			case MSG_HANGUP_TIMEOUT:
				inCallActivity.endCall();
				break;
			default:
			}
		}

		private UiHandler(InCallActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

	}

	/**
	 * 异步加载联系人头像
	 *
	 */
	public static class AvatarLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private ImageView imageView;
		private String contactId;
		private Context context;


		public AvatarLoadTask(Context context, ImageView imageView, String contactId) {
			this.context = context;
			this.imageView = imageView;
			this.contactId = contactId;
		}

		@Override
		protected void onPostExecute(Bitmap avatar) {
			super.onPostExecute(avatar);
			ActivityContactDetail.setCachedAvatar(avatar, imageView, contactId,
					context.getResources().getColor(R.color.touxiang));
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// 加载联系人头像
			return ActivityContactDetail.loadContactPhoto(context, contactId);
		}

	}

	/**
	 * 挂断当前通话并延迟退出
	 */
	private void endCall() {
		// Synchronizes on a String constant; identical literals refer to one shared object in the
		// process, so any code locking on the same literal text is serialized with this block.
		synchronized (LOCK_END_CALL) {
			// Set before hanging up so that a later refresh whose state text is not the hang-up
			// text schedules MSG_HANGUP_TIMEOUT, calling endCall again one second later.
			hasClickedHangup = true;
			AppLogger.info("slizp",
					StringMatcher.newDateFormat("HH:mm:ss").format(new Date()) + ",InCallActivity--endCall--hangup");
			try {
				SipCallSession mainCall = null;
				if (sessions != null) {
					for (SipCallSession call : sessions) {
						mainCall = pickMainSession(call, mainCall);
					}
					// Because && binds tighter than ||, the hang-up is sent when the main call is
					// incoming and not yet confirmed, or when it has not ended yet; an
					// already-ended call is not hung up again.
					if (mainCall != null && (mainCall.isBeforeConfirmed() && mainCall.isIncoming() || !mainCall.isAfterEnded())) {
						if (sipService != null) {
							sipService.hangup(mainCall.getCallId(), 0);
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				CrashHandler.saveCrashLog(CrashHandler.buildCrashReport(this, e), this);
			}
			// The timer is stopped and the exit scheduled whether or not a hang-up request was
			// actually sent.
			durationChronometer.stop();
			delayedQuit();
		}
	}

	/**
	 * Returns the preferred of two sessions: a non-null one over null, a not-ended one over an
	 * ended one, a not locally held one over a held one, then the one with the smaller callStart;
	 * on a tie the first argument wins. For example, two active unheld calls with callStart 100
	 * and 200 give the one with 100.
	 */
	private SipCallSession pickMainSession(SipCallSession mainCallSession, SipCallSession tempCallSession) {

		SipCallSession result = null;

		if (mainCallSession == null) {
			result = tempCallSession;
		} else if (tempCallSession == null) {
			result = mainCallSession;
		} else if (mainCallSession.isAfterEnded()) {
			result = tempCallSession;
		} else if (tempCallSession.isAfterEnded()) {
			result = mainCallSession;
		} else if (mainCallSession.isLocalHeld()) {
			result = tempCallSession;
		} else if (tempCallSession.isLocalHeld()) {
			result = mainCallSession;
		} else if (mainCallSession.callStart > tempCallSession.callStart) {
			result = tempCallSession;
		} else {
			result = mainCallSession;
		}
		return result;
	}

	/**
	 * 延迟退出
	 */
	private synchronized void delayedQuit() {
		AppLogger.info("slizp", "InCallActivity--delayedQuit");
		if (quitTimer != null) {
			quitTimer.schedule(new QuitTask(), QUIT_DELAY_MS);
		} else {
			finish();
		}
	}

	/**
	 * 根据通话状态获取状态文字
	 * 
	 * @param sipCall
	 *            sip通话会话
	 * @param context
	 *            上下文
	 * @return 通话状态文字
	 */
	private String getCallStateText(SipCallSession sipCall, Context context) {
		String callStateText = "";

		switch (sipCall.getCallState()) {
		case 0:
			callStateText = context.getString(R.string.error);
			break;
		case 1:
			callStateText = context.getString(R.string.calling);
			break;
		case 2:
			callStateText = context.getString(R.string.incoming);
			break;
		case 3:
			// Could be either ringing or in progress
			callStateText = context.getString(R.string.ringing);
			break;
		case 4:
			callStateText = context.getString(R.string.connecting);
			break;
		case 5:
			callStateText = context.getString(R.string.zhengzaitonghua);
			break;
		case 6:
			callStateText = context.getString(R.string.guaduan);
			break;
		default:
			break;
		}

		return callStateText;

	}

	/**
	 * 窗口获得焦点时，若拨号盘已显示则收起拨号盘并恢复通话界面
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only acts when focus returns while the call layout is hidden by the dialpad, restoring
		// the closed keyboard icon and the three layouts.
		if (hasFocus && dialpadManager != null && durationAndStateLayout.getVisibility() == View.GONE) {
			dialpadManager.hideDialpad();
			ApiUtil.setViewBackground(keyboardIcon, closeDialpadDrawable);
			durationAndStateLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.VISIBLE);
			avatarLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 点击键盘按钮出现键盘盘
	 * 
	 * @param callId
	 */
	private void showDialpad(final int callId) {
		System.out.println("InCallActivity--showDialpad");
		if (dialpadManager == null) {
			dialpadManager = new DialpadDialog(this);

			Dialpad dialpad = dialpadManager.getDialpad();
			dialpad.setForceWidth(true);
			dialedNumberView = dialpadManager.getDigitsView();
			dialpad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {

				@Override
				public void onDialKey(int keyCode, int duration) {
					// KeyEvent.getNumber turns the key code into its digit character, which is
					// appended to the digits view before the tone is sent with the raw key code.
					char number = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).getNumber();
					StringBuilder sb = new StringBuilder(dialedNumberView.getText());
					sb.append(number);
					dialedNumberView.setText(sb.toString());
					if (callId != -1 && sipService != null) {
						try {
							// A failed DTMF send is ignored; the digit stays visible in the digits
							// view.
							sipService.sendDtmf(callId, keyCode);
						} catch (RemoteException e) {
						}
					}
				}
			});
		}
		dialpadManager.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Return from the overlay permission screen: the floating box starts when drawing over
		// other apps is now allowed, or unconditionally below Android N_MR1.
		if (requestCode == REQUEST_OVERLAY) {
			if (PermissionUtils.canDrawOverlay(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
				startService(new Intent(this, FloatingBoxService.class));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incall);
		// Without a number there is nothing to show, so the activity finishes before any receiver,
		// sensor or timer is set up; onDestroy therefore meets null fields on this path.
		phoneNumber = getIntent().getStringExtra(EXTRA_CALL_NUMBER);
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = getString(R.string.unknown_number);
			finish();
			return;
		}

		UiStyleUtils.setTransparentStatusBar(this, true);
		sInstance = this;
		isSmallScreen = UiStyleUtils.isHighDensity(this);

		// Any failure while choosing the wallpaper, including an index outside the list, is only
		// logged and leaves the layout's own background in place.
		try {
			wallpapers = CallWallpaperActivity.loadWallpapers(this);
			if (wallpapers.size() > 0) {
				wallpaperIndex = wallpapers.get(0).getIndex();
			}
			rootLayout = findViewById(R.id.rl_parent);
			// The index read from element 0 selects the wallpaper; an empty path falls back to
			// DEFAULT_WALLPAPERS, otherwise the file is decoded scaled to the screen.
			String wallpaperPath = wallpapers.get(wallpaperIndex).getPath();
			if (TextUtils.isEmpty(wallpaperPath)) {
				if (wallpaperIndex < DEFAULT_WALLPAPERS.length) {
					int wallpaperId = DEFAULT_WALLPAPERS[wallpaperIndex];
					rootLayout.setBackgroundResource(wallpaperId);
				}
			} else {
				Bitmap background = UiStyleUtils.loadScaledFileBitmap(wallpaperPath, this);
				ApiUtil.setViewBackground(rootLayout, new BitmapDrawable(getResources(), background));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The saved mask index picks one of MASK_COLORS, so the stored value must stay between 0
		// and six.
		int maskColor = AppPreferences.getInstance().getIntWithDefault("KEY_CALL_MASK");
		maskLayout = findViewById(R.id.rl_subParent);
		maskLayout.setBackgroundColor(MASK_COLORS[maskColor]);

		maskLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:

					downX = event.getRawX();
					downY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:

					try {
						upX = event.getRawX();
						upY = event.getRawY();

						// The larger of the vertical and horizontal travel decides the axis, and a
						// move of 20 pixels or less along that axis does nothing.
						boolean isVertical = (Math.abs(upY - downY) > Math.abs(upX - downX)) ? true : false;// 是否垂直方向滑动

						if (isVertical) {
							if (upY - downY > 20) {
								int maskIndex = AppPreferences.getInstance().getIntWithDefault("KEY_CALL_MASK");
								// Swiping down raises the index with wrap-around: with seven
								// colours, index 6 becomes 0.
								maskIndex = ++maskIndex % MASK_COLORS.length;
								AppPreferences.getInstance().setInt("KEY_CALL_MASK", maskIndex);
								maskLayout.setBackgroundColor(MASK_COLORS[maskIndex]);
							} else if (upY - downY < -20) {
								int maskIndex = AppPreferences.getInstance().getIntWithDefault("KEY_CALL_MASK");
								// Swiping up lowers the index with wrap-around: index 0 becomes 6,
								// index 3 becomes 2.
								maskIndex = (maskIndex == 0 ? MASK_COLORS.length : maskIndex) - 1;
								AppPreferences.getInstance().setInt("KEY_CALL_MASK", maskIndex);
								maskLayout.setBackgroundColor(MASK_COLORS[maskIndex]);
							}
						} else {// 水平方向滑动
							if (upX - downX > 20) {// 向右滑动
								wallpapers.get(wallpaperIndex).setShown(false);

								// Swiping right advances with wrap-around over the wallpaper list;
								// with three wallpapers, index 2 goes to 0. The new index is
								// stored in element 0 and the shown flags are moved before the
								// list is saved.
								wallpaperIndex = (wallpaperIndex + 1) % wallpapers.size();
								wallpapers.get(0).setIndex(wallpaperIndex);// 记录背景的索引
								wallpapers.get(wallpaperIndex).setShown(true);
								String wallpaperPath = wallpapers.get(wallpaperIndex).getPath();

								if (TextUtils.isEmpty(wallpaperPath)) {
									if (wallpaperIndex < DEFAULT_WALLPAPERS.length) {
										int wallpaperId = DEFAULT_WALLPAPERS[wallpaperIndex];
										rootLayout.setBackgroundResource(wallpaperId);
									}
								} else {
									Bitmap background = UiStyleUtils.loadScaledFileBitmap(wallpaperPath,
											InCallActivity.this);
									ApiUtil.setViewBackground(rootLayout, new BitmapDrawable(getResources(), background));
								}

								CallWallpaperActivity.saveWallpapers(InCallActivity.this, wallpapers);

							} else if (upX - downX < -20) {// 向左滑动
								wallpapers.get(wallpaperIndex).setShown(false);

								// Swiping left steps back, wrapping from 0 to the last index, then
								// updates the stored index, shown flags, background and saved list
								// the same way as a right swipe.
								if (wallpaperIndex == 0) {
									wallpaperIndex = wallpapers.size() - 1;
								} else {
									wallpaperIndex--;
								}
								wallpapers.get(0).setIndex(wallpaperIndex);// 记录背景的索引
								wallpapers.get(wallpaperIndex).setShown(true);
								String wallpaperPath = wallpapers.get(wallpaperIndex).getPath();

								if (TextUtils.isEmpty(wallpaperPath)) {
									if (DEFAULT_WALLPAPERS.length > wallpaperIndex) {
										int wallpaperId = DEFAULT_WALLPAPERS[wallpaperIndex];
										rootLayout.setBackgroundResource(wallpaperId);
									}
								} else {
									Bitmap background = UiStyleUtils.loadScaledFileBitmap(wallpaperPath,
											InCallActivity.this);
									ApiUtil.setViewBackground(rootLayout, new BitmapDrawable(getResources(), background));
								}

								CallWallpaperActivity.saveWallpapers(InCallActivity.this, wallpapers);

							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				default:
					break;
				}

				// Always consuming the event keeps ACTION_UP coming to this listener after every
				// ACTION_DOWN.
				return true;
			}

		});

		displayNameView = findViewById(R.id.mtv_displayName);
		displayNameView.setText(phoneNumber);

		RelativeLayout.LayoutParams dispNameParam = (RelativeLayout.LayoutParams) displayNameView.getLayoutParams();
		// The name sits 40 dp from the top, plus the status bar height when the transparent status
		// bar feature is enabled, so it is not drawn under the bar.
		dispNameParam.topMargin = UiStyleUtils.dpToPixel(this, 40) + (UiStyleUtils.isFeatureEnabled() ? UiStyleUtils.getStatusBarHeight(this) : 0);

		attributionView = findViewById(R.id.tv_numberAttribution);
		durationAndStateLayout = findViewById(R.id.ll_durAndState);
		durationChronometer = findViewById(R.id.chro_callDur);// 时间图表
		durationChronometer.setVisibility(View.GONE);
		durationText = findViewById(R.id.tv_callState);
		durationText.setText(R.string.connecting_to_server);
		avatarLayout = findViewById(R.id.rl_touxiang);

		// The id is kept as text; the values "-1" and "-2" are treated below as no photo to load.
		contactId = String.valueOf(ContactsHelper.getInstance().getContactIdByNumber(phoneNumber, this));

		// The shared avatar cache is created here if the phone book has not built it yet. Its
		// budget is one eighth of the heap limit in KB, for example a 256 MB limit gives 262144 /
		// 8 = 32768 KB, and sizeOf reports each bitmap in KB to match.
		if (ActivityPhoneBook.avatarCache == null) {

			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			int cacheSize = maxMemory / 8;

			ActivityPhoneBook.avatarCache = new LruCache<String, Bitmap>(cacheSize) {

				@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
				@Override
				protected int sizeOf(String key, Bitmap value) {

					if (MyApplication.getSdkVersion() >= 12) {
						return value.getByteCount() / 1024;
					} else {
						// Pre HC-MR1

						return (value.getRowBytes() * value.getHeight()) / 1024;
					}
				}
			};
		}

		ImageView container = findViewById(R.id.iv_circle);
		Bitmap bgBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.about_circle, 0x44ffffff);
		container.setImageBitmap(bgBitmap);
		// The tinted ring turns a full 360 degrees around its centre every 7 seconds, repeating
		// forever at constant speed.
		Animation operatingAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		operatingAnim.setDuration(7000);
		operatingAnim.setRepeatCount(RotateAnimation.INFINITE);
		operatingAnim.setRepeatMode(RotateAnimation.RESTART);
		operatingAnim.setInterpolator(new LinearInterpolator());
		container.startAnimation(operatingAnim);
		avatarView = findViewById(R.id.iv_touxiang);

		Bitmap cachedAvartar = null;

		// 从缓存获取联系人头像
		if ((phoneBook = ActivityPhoneBook.getInstance()) != null) {
			cachedAvartar = ActivityPhoneBook.getCachedAvatar(contactId);
		}

		if (cachedAvartar != null) {

			// A cached photo is cropped to a circle whose size is the bitmap's width.
			Bitmap circleBitmap = UiStyleUtils.createCircleBitmap(cachedAvartar, cachedAvartar.getWidth());

			avatarView.setImageBitmap(circleBitmap);
		} else if (!contactId.equals("-1") && !contactId.equals("-2")) {

			AvatarLoadTask task = new AvatarLoadTask(this, avatarView, contactId);
			task.execute();

		}

		// 底部视图
		menuLayout = findViewById(R.id.ll_fourMenus);
		silentLayout = findViewById(R.id.rl_silent);
		silentLayout.setOnClickListener(this);
		silentLabel = findViewById(R.id.tv_silent);
		speakerLayout = findViewById(R.id.rl_speaker);
		speakerLayout.setOnClickListener(this);
		speakerLabel = findViewById(R.id.tv_speaker);
		recordLayout = findViewById(R.id.rl_record);
		recordLayout.setOnClickListener(this);
		callStateViewUnused = findViewById(R.id.tv_record);
		contactLayout = findViewById(R.id.rl_contact);
		contactLayout.setOnClickListener(this);
		keyboardIcon = findViewById(R.id.iv_keyboard);
		keyboardIcon.setOnClickListener(this);

		// Both keyboard icon states are tinted white once here; the click and focus handlers then
		// only swap the two drawables.
		openDialpadBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.tab_dialboard_open_selected,
				getResources().getColor(R.color.White));
		closeDialpadBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.tab_dialboard_close_selected,
				getResources().getColor(R.color.White));
		openDialpadDrawable = new BitmapDrawable(getResources(), openDialpadBitmap);
		closeDialpadDrawable = new BitmapDrawable(getResources(), closeDialpadBitmap);

		ApiUtil.setViewBackground(keyboardIcon, closeDialpadDrawable);

		endCallLayout = findViewById(R.id.rl_endcall);
		endCallLayout.setOnClickListener(this);

		// 录音广播
		autoRecordReceiver = new AutoRecordReceiver();
		IntentFilter recordIntentFilter = new IntentFilter();
		recordIntentFilter.addAction(ACTION_RECORD_FAILURE);
		recordIntentFilter.addAction(ACTION_AUTO_RECORD);
		// Both receivers registered here are unregistered in onDestroy.
		registerReceiver(autoRecordReceiver, recordIntentFilter);

		// 注册电话状态变化广播
		registerReceiver(callChangedReceiver, new IntentFilter("com.obvetro.mythcall.CALL_CHANGED"));

		// 获取电源管理器对象
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the sensor is covered; the
		// lock is taken and released by ProximitySensorListener and released again in onPause.
		proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
				"com.csipsimple.onIncomingCall");
		proximityLock.setReferenceCounted(false);

		// 距离传感器
		proximityListener = new ProximitySensorListener();
		// 获取管理者对象
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// 获取距离传感器对象
		Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// 注册距离传感器监听器
		sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		// The timer exists for the whole life of the activity so delayedQuit can schedule a
		// delayed finish; onDestroy cancels it.
		if (quitTimer == null) {
			quitTimer = new Timer("Quit-timer");
		}

		uiHandler = new UiHandler(this);

		// Name and number info are looked up on a separate thread, which reports back through
		// uiHandler, created just before it.
		new ContactLookupThread().start();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		HangupDialog.loadHangupAd(this, UiStyleUtils.getCurrentBaseColor(InCallActivity.this), true);

		// isSmallScreen comes from UiStyleUtils.isHighDensity and picks the smaller of each pair
		// of text sizes.
		displayNameView.setTextSize(isSmallScreen ? 20 : 22);
		attributionView.setTextSize(isSmallScreen ? 11 : 13);
		durationChronometer.setTextSize(isSmallScreen ? 13 : 15);
		durationText.setTextSize(isSmallScreen ? 13 : 15);
		silentLabel.setTextSize(isSmallScreen ? 11 : 13);
		speakerLabel.setTextSize(isSmallScreen ? 11 : 13);
		callStateViewUnused.setTextSize(isSmallScreen ? 11 : 13);
	}

	/**
	 * Runs on the timer thread; Activity.finish may be called from any thread.
	 */
	private class QuitTask extends TimerTask {

		@Override
		public void run() {
			finish();
		}
	}

	protected void onPause() {
		super.onPause();
		// Releasing on pause ensures the proximity lock cannot keep the screen dark while the
		// activity is not in front.
		if (proximityLock != null) {
			proximityLock.release();
		}
	}

	/**
	 * Set in onStop and cleared in onResume; the proximity listener releases the lock instead of
	 * acquiring it while this is true.
	 */
	public boolean isStopped = false;

	protected void onResume() {
		super.onResume();
		isStopped = false;
		AppPreferences.getInstance().setBooleanObject("stop_refresh_dial", false);
	}

	protected void onStop() {
		super.onStop();
		isStopped = true;
	}

	private class AutoRecordReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Record failure only resets the button and flag, and auto-record only marks them on;
			// neither touches shouldRecord, which only onClick changes.
			if (action.equals(ACTION_RECORD_FAILURE)) {
				if (isRecording) {
					isRecording = false;
					recordLayout.setBackgroundResource(R.drawable.call_handsfree_normal_bg);
				}
			} else if (action.equals(ACTION_AUTO_RECORD)) {
				if (!isRecording) {
					isRecording = true;
					recordLayout.setBackgroundResource(R.drawable.call_handsfree_pressed_bg);
				}
			}
		}
	}

	private class ProximitySensorListener implements SensorEventListener {

		public void onSensorChanged(SensorEvent event) {
			// Every proximity event, whatever the measured distance, re-applies the lock state:
			// held while visible, released while stopped; the screen-off behaviour itself comes
			// from the wake lock type.
			if (event.values != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				if (isStopped) {
					if (proximityLock.isHeld()) {
						proximityLock.release();
					}
				} else {
					if (!proximityLock.isHeld()) {
						proximityLock.acquire();
					}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * Teardown order: sensors and receivers, the quit timer so no pending QuitTask runs, any
	 * running recording, the service binding, the account switch, the floating box close
	 * broadcast, and finally the result broadcast built from the stopped timer.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (sensorManager != null) {
			sensorManager.unregisterListener(proximityListener);
		}
		try {
			// Unregistering is wrapped in a catch because the receiver may not be registered, for
			// example when onCreate finished early on an empty number.
			if (callChangedReceiver != null) {
				unregisterReceiver(callChangedReceiver);
			}
		} catch (Exception e) {
		}

		if (autoRecordReceiver != null) {
			unregisterReceiver(autoRecordReceiver);
			autoRecordReceiver = null;
		}

		if (quitTimer != null) {
			quitTimer.cancel();
			quitTimer.purge();
			quitTimer = null;
		}

		if (avatarView != null) {
			avatarView.setImageBitmap(null);
		}

		try {
			SipCallSession mainCall = null;
			if (sessions != null) {
				for (SipCallSession call : sessions) {
					mainCall = pickMainSession(call, mainCall);
				}
				if (isRecording) {
					isRecording = false;
					if (sipService != null && mainCall != null) {
						sipService.stopRecording(mainCall.getCallId());
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Unbinding uses the application context because the bind in onNewIntent was made through
		// it.
		if (sipService != null || isBindRequested) {
			sipService = null;
			isBindRequested = false;
			getApplicationContext().unbindService(sipConnection);
		}

		SipAccountConfig.switchSipAccount(this, false);
		sInstance = null;

		sendBroadcast(new Intent("com.obvetro.mythcall.services.FloatingBoxService.ACTION_CLOSE_SERVICE"));

		if (durationText != null) {
			durationText.setVisibility(View.GONE);
		}

		// The chronometer is stopped and its current text captured as the duration reported to the
		// dialer.
		if (durationChronometer != null) {
			durationChronometer.stop();
			durationChronometer.setVisibility(View.VISIBLE);
			durationTextValue = durationChronometer.getText().toString();

		}

		Intent returnIntent = new Intent();

		// An ordered broadcast to the dialer carrying the duration text, the number without
		// country code as "hint", and whether a recording was kept.
		returnIntent.setAction("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity");

		returnIntent.putExtra("duration", durationTextValue);
		returnIntent.putExtra("hint", StringMatcher.phoneDigitsNoCountry(phoneNumber));

		if (shouldRecord) {
			returnIntent.putExtra("key_is_record", true);
		} else {
			returnIntent.putExtra("key_is_record", false);
		}

		sendOrderedBroadcast(returnIntent, null);

	}

	private BroadcastReceiver callChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A refresh happens only once the service is bound; broadcasts arriving earlier are
			// ignored and the next one after binding catches up.
			if (action.equals("com.obvetro.mythcall.CALL_CHANGED")) {
				if (sipService != null) {
					AppLogger.info("slizp",
							"InCallActivity--callStateReceiver--onReceive--action:" + action + ",service:" + sipService);

					try {
						// The new snapshot is taken under sessionLock, and the refresh runs later
						// on the UI thread, where UpdateUiRunnable takes the same lock to read it.
						synchronized (sessionLock) {
							sessions = sipService.getCalls();
							runOnUiThread(new UpdateUiRunnable());
						}
					} catch (RemoteException e) {
					}
				}
			}
		}
	};

	/**
	 * Back presses are swallowed, so the call screen can only be left through hang-up or the
	 * automatic exit.
	 */
	@Override
	public void onBackPressed() {
	}

	protected void onStart() {
		super.onStart();

	}

	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		Intent myIntent = getIntent();
		SipCallSession info = myIntent.getParcelableExtra("call_info");
		// Once an intent has reported that registration is finished, the flag stays false; later
		// intents cannot set it back to true.
		if (isRegistering) {
			isRegistering = myIntent.getBooleanExtra(EXTRA_REGISTERING, true);
		}

		synchronized (sessionLock) {
			if (info != null) {
				// A session delivered in the intent replaces the whole snapshot as a one-element
				// array, so the screen can show it before the service connects.
				sessions = new SipCallSession[] {
						info
				};
				AppLogger.info("slizp", "InCallActivity--onNewIntent--initialSession:" + info.getRemoteContact());

			}
		}

		// The service is bound only after registration is over and only when no binding is active,
		// so repeated intents do not bind twice.
		if (!isRegistering && !isServiceBound) {
			isBindRequested = true;
			getApplicationContext().bindService(new Intent(this, SipService.class), sipConnection,
					Context.BIND_AUTO_CREATE);
		}

		super.onNewIntent(intent);
	}

	/** 查询联系人名字及号码归属地 */
	private class ContactLookupThread extends Thread {
		public void run() {
			boolean callerNameExists = false;
			String callerName = phoneNumber;
			if (PermissionUtils.checkPermissionsAndOps(InCallActivity.this, new String[] {"android.permission.READ_CONTACTS"},
					new String[] {ApiUtil.getReadContactsAppOp()})) {

				callerName = ContactsWrapper.getInstance().getContactNameByNumber(InCallActivity.this, phoneNumber);

				// A name counts as found only when neither string contains the other; for example,
				// a lookup that returns the number itself is treated as no name.
				callerNameExists = !phoneNumber.contains(callerName) && !callerName.contains(phoneNumber);

				if (callerNameExists) {
					Message msg = Message.obtain();
					msg.what = MSG_DISPLAY_NAME;
					msg.obj = callerName;
					uiHandler.sendMessage(msg);
				}
			}
			// Number info is always queried; without a contact name, the "formattedNumber" value
			// replaces the display name.
			Map<String, String> cityMap = ApiClient.getErrorHelper().queryNumberInfo(StringMatcher.phoneDigitsNoCountry(phoneNumber));
			String attribution = cityMap.get("local");
			String network = cityMap.get("formattedNumber");

			if (!callerNameExists) {
				Message msg = Message.obtain();
				msg.what = MSG_DISPLAY_NAME;
				msg.obj = network;
				uiHandler.sendMessage(msg);
			}

			Message msg = Message.obtain();
			msg.what = MSG_ATTRIBUTION;
			// Attribution text: with a name, network "A" and attribution "B" give "[ A B ]";
			// without a name and with attribution "B" it is "[ B ]"; with an empty attribution it
			// is "[ A ]" when a name exists and an empty string otherwise.
			msg.obj = TextUtils.isEmpty(attribution) ? (callerNameExists ? "[ " + network + " ]" : "")
					: (callerNameExists ? "[ " + network + " " + attribution + " ]" : "[ " + attribution + " ]");

			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Rebuilds the screen from the current snapshot: it counts live calls as held or main, chooses
	 * the main call, updates the state text and timer, handles the hang-up state, and schedules
	 * the exit when the call ends or no live call remains.
	 */
	private class UpdateUiRunnable implements Runnable {
		public void run() {
			SipCallSession mainCall = null;
			int mainsCalls = 0;
			int heldsCalls = 0;
			synchronized (sessionLock) {
				if (sessions != null) {
					for (SipCallSession call : sessions) {

						String callInfo = "InCallActivity--UpdateUIFromCallRunnable--run--callInfo(callId,callState,mediaStatus,isAfterEnded,isLocalHeld):";
						if (call != null) {
							callInfo += call.getCallId() + " / " + call.getCallState() + "/" + call.getMediaStatus() + "/"
									+ call.isAfterEnded() + "/" + call.isLocalHeld();
						} else {
							callInfo += "null";
						}
						AppLogger.info("slizp", callInfo);
						// Ended calls are not counted; a live call counts as held if locally held
						// and as main otherwise, and the sum decides the final exit check.
						if (!call.isAfterEnded()) {
							if (call.isLocalHeld()) {
								heldsCalls++;
							} else {
								mainsCalls++;
							}

						}

						mainCall = pickMainSession(call, mainCall);
					}

					AppLogger.info("slizp", "InCallActivity--UpdateUIFromCallRunnable--run--mainCallInfo(callId):"
							+ (mainCall != null ? mainCall.getCallId() : mainCall));
				}
			}

			AppLogger.info("slizp", "InCallActivity--UpdateUIFromCallRunnable--run--(mainsCalls + heldsCalls):"
					+ (mainsCalls + heldsCalls));

			if (mainCall != null) {
				String stringCallState = getCallStateText(mainCall, InCallActivity.this);

				durationText.setText(stringCallState);
				AppLogger.info("slizp",
						"InCallActivity--UpdateUIFromCallRunnable--run--Update ui from callId " + mainCall.getCallId()
								+ ",stringCallState:" + stringCallState);
				// Detected by the state text containing the hang-up string; the first account id
				// in the SIP profile table is read and, if found, the account is switched off. The
				// switch below then schedules the exit for this state.
				if (stringCallState.contains(getString(R.string.guaduan))) {

					// 通话断开时，取消注册sip账号登录
					Long accountId = -1L;
					Cursor cursor = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {// projection
							SipProfile.FIELD_ID
					}, null, null, null);

					if (cursor != null && cursor.getCount() > 0) {
						try {
							cursor.moveToFirst();
							accountId = cursor.getLong(cursor.getColumnIndex(SipProfile.FIELD_ID));
						} catch (Exception e) {

						} finally {
							cursor.close();
						}
					} else if (cursor != null) {
						cursor.close();
					}

					// accountId stays -1 when the table is empty or reading fails, and then no
					// switch is made.
					if (accountId >= 0) {
						int accountIdInt = accountId.intValue();
						AppLogger.info("slizp",
								"InCallActivity--UpdateUIFromCallRunnable--run--before unregister accountId:"
										+ accountIdInt);
						SipAccountConfig.switchSipAccount(InCallActivity.this, false);
						AppLogger.info("slizp",
								"InCallActivity--UpdateUIFromCallRunnable--run--after unregister accountId::"
										+ accountIdInt);
					}
				} else if (hasClickedHangup) {

					AppLogger.info("slizp",
							"InCallActivity--UpdateUIFromCallRunnable--hasClickedHangup:" + hasClickedHangup);
					// After a hang-up click, each refresh that does not yet show the hang-up text
					// queues a retry of endCall one second later.
					Message timeoutHangup = uiHandler.obtainMessage();
					timeoutHangup.what = MSG_HANGUP_TIMEOUT;
					uiHandler.sendMessageDelayed(timeoutHangup, 1 * 1000L);
				}

				switch (mainCall.getCallState()) {
				case 1:
				case 2:
				case 3:
				case 4: {
					durationChronometer.setVisibility(View.GONE);
					durationText.setVisibility(View.VISIBLE);
					break;
				}
				case 5:
					if (mainCall.isLocalHeld()) {

						durationChronometer.stop();
						durationChronometer.setVisibility(View.GONE);
						durationText.setVisibility(View.VISIBLE);
					} else {
						// The timer is started only on the first refresh that finds the call
						// connected and not held, while it is still hidden; its base is the
						// session's connect start, so the count begins from the connection rather
						// than from this refresh.
						if (durationChronometer.getVisibility() == View.GONE) {
							// 以接通时间为计时起点
							durationChronometer.setBase(mainCall.getConnectStart());

							durationChronometer.start();
							durationChronometer.setVisibility(View.VISIBLE);
							durationText.setVisibility(View.GONE);
							// When the floating box option is on, it starts if overlays are
							// allowed or the SDK is below N_MR1; otherwise a one-time hint offers
							// the permission screen, and the cancel button turns the hint off for
							// good.
							if (AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_FLOATING")) {
								if (PermissionUtils.canDrawOverlay(InCallActivity.this)
										|| Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {

									// 启动悬浮框
									Intent floatWinIntent = new Intent(InCallActivity.this, FloatingBoxService.class);
									startService(floatWinIntent);
								} else {
									if (AppPreferences.getInstance()
											.getBooleanWithDefault("KEY_SHOW_OPEN_POPUP_HINT")) {
										String negative = getString(R.string.not_remind);
										String positive = getString(R.string.go_to_open);
										String content = getString(R.string.call_note_open_author);
										String title = getString(R.string.hint);
										WarningDialog dialog = new WarningDialog(InCallActivity.this, title, content,
												positive, negative);
										dialog.showDialog();
										dialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {

											public void onClickOkBtn() {
												PermissionUtils.requestOverlayPermission(InCallActivity.this, REQUEST_OVERLAY);
											}
										});

										dialog.setOnClickCancelBtnListener(new WarningDialog.OnClickCancelBtnListener() {

											public void onClickCancelBtn() {
												AppPreferences.getInstance().setBooleanObject("KEY_SHOW_OPEN_POPUP_HINT", false);
											}
										});
									}
								}
							}
							// The vibration runs at most once per activity, guarded by
							// hasVibrated. The pattern alternates off and on durations starting
							// with a wait, and -1 means it does not repeat.
							if (AppPreferences.getInstance().isVibrateAfterAnswer() && !hasVibrated) {
								// 震动
								hasVibrated = true;
								long[] pattern = {
										200L, 200L, 300L, 300L, 1000L
								}; // 停止 开启 停止 开启
								vibrator.vibrate(pattern, -1);
							}
						}
					}

					break;
				// Error and hang-up states schedule the exit and return, skipping the live-call
				// count check below.
				case 0:
				case 6:
					delayedQuit();
					return;
				default:
					break;
				}
			} else {
				// With no main call the timer is frozen and shown in place of the state text.
				durationChronometer.stop();
				durationChronometer.setVisibility(View.VISIBLE);
				durationText.setVisibility(View.GONE);

			}
			// While isRegistering is still true, an empty call list is expected and does not close
			// the screen.
			if (mainsCalls + heldsCalls == 0 && !isRegistering) {
				// 如果既不存在主动通话的call，也不存在保留的call，且不在注册中
				delayedQuit();
			}
		}
	}

	public static InCallActivity getInstance() {
		return sInstance;
	}

	/**
	 * Returns the static icon set by the last onCreate.
	 */
	public static ImageView getKeyboardView() {
		return keyboardIcon;
	}

	public boolean isHangupClicked() {
		return hasClickedHangup;
	}

	private Vibrator vibrator;

	public boolean isSpeakerOn() {
		return isSpeakerOn;
	}

	/**
	 * Turns the speaker off in the same way as the speaker button, without toggling.
	 */
	public void closeSpeaker() {
		AppLogger.info("slizp", "destroy notepad--closeSpeaker");

		try {

			isSpeakerOn = false;
			speakerLayout.setBackgroundResource(R.drawable.call_handsfree_normal_bg);
			if (sipService != null) {
				sipService.setSpeakerphoneOn(isSpeakerOn);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the speaker on, sets stop_refresh_dial, and opens AdMemoActivity with a new note
	 * titled from the current display name and position -1; the speaker is switched on before the
	 * note screen opens.
	 */
	public void openSpeaker() {
		AppLogger.info("slizp", "click notepad--openSpeaker");
		AppPreferences.getInstance().setBooleanObject("stop_refresh_dial", Boolean.TRUE);

		try {
			isSpeakerOn = true;
			speakerLayout.setBackgroundResource(R.drawable.call_handsfree_pressed_bg);
			if (sipService != null) {
				sipService.setSpeakerphoneOn(isSpeakerOn);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(this, AdMemoActivity.class);
		intent.putExtra("KEY_POSITION", -1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Note note = new Note();
		note.setTitle(getString(R.string.call_note_title, displayNameView.getText().toString()));
		intent.putExtra("KEY_NOTE", note);
		startActivity(intent);
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Replaces the state text with the connected-to-server string; the next refresh overwrites it
	 * with the call state text.
	 */
	public void showConnectedState() {
		durationText.setText(R.string.connected_to_server);
	}

	public void setSuppressUpdates(boolean b) {
		suppressUpdates = b;
	}

}
