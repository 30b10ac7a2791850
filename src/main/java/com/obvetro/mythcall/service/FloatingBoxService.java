/*
 * Shows a small draggable overlay label on top of other apps during a call and keeps it up until
 * it is explicitly dismissed. onCreate builds the window and registers a receiver for
 * ACTION_CLOSE_SERVICE, and onStartCommand records the caller name passed in EXTRA_NAME. Touch
 * handling moves the window and tracks the total drag distance so a long drag is not taken as a
 * click. A click turns the speaker on, through the open InCallActivity or otherwise directly, and
 * opens a note titled with the caller name. A long press or the close broadcast clears keepAlive
 * and stops the service; destruction while keepAlive is still true starts it again.
 */
package com.obvetro.mythcall.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Note;
import com.obvetro.mythcall.ui.AdMemoActivity;
import com.obvetro.mythcall.ui.InCallActivity;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * 通话悬浮窗
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility", "RtlHardcoded" })
public class FloatingBoxService extends Service {

	public static final String ACTION_CLOSE_SERVICE = "com.obvetro.mythcall.services.FloatingBoxService.ACTION_CLOSE_SERVICE";

	// Cleared only by dismiss; onDestroy restarts the service while this is still true.
	private boolean keepAlive = true;
	// Last raw screen coordinates of the pointer, used to turn each MOVE event into a pixel delta.
	private float lastRawX;
	private float lastRawY;
	// Sum of |dx| + |dy| in pixels since ACTION_DOWN; it decides whether a gesture was a drag.
	private float totalMoved;
	private CloseReceiver closeReceiver;
	private WindowManager.LayoutParams layoutParams;
	private LinearLayout floatLayout;
	private WindowManager windowManager;
	private TextView textView;
	public static final String EXTRA_NAME = "KEY_NAME";
	// Stays empty until onStartCommand receives a non-empty EXTRA_NAME; while it is empty, the
	// note opened on click has no title.
	private String callerName = "";

	// Creates the overlay window at the screen's top-left corner, styles its label, and wires
	// touch, click and long-click handling. onCreate catches and logs any exception thrown here.
	private void showFloatingBox() {
		layoutParams = new WindowManager.LayoutParams();
		windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
		int version = Build.VERSION.SDK_INT;
		if (version < 23) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		} else if (version >= Build.VERSION_CODES.O) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		// Window type by API level: above 25 it is TYPE_APPLICATION_OVERLAY, at 25
		// TYPE_SYSTEM_ALERT, and below that TYPE_TOAST. For example, API 24 ends up with
		// TYPE_TOAST.
		if (version > 25) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else if (version == 25) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		}
		layoutParams.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE keeps key input going to the window below, so the overlay does not
		// take focus from the call screen.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;// 悬浮窗的属性
		// With LEFT | TOP gravity, x and y are pixel offsets from the top-left corner, and the
		// drag handler adds its deltas to them directly.
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;// 悬浮窗的初始大小
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		floatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.service_floating_box, null);
		windowManager.addView(floatLayout, layoutParams);
		textView = (TextView) floatLayout.findViewById(R.id.tv_float);
		ColorStateList foregroundColorStates = UiStyleUtils.createPressedColorList(Color.WHITE, 0xffffff);
		textView.setTextColor(foregroundColorStates);
		// 10 dp is converted to pixels for the corner radius of a translucent black background.
		int r = UiStyleUtils.dpToPixel(this, 10);
		GradientDrawable bgCommonDrawable = UiStyleUtils.createRoundedRect(0x44000000, r);
		ApiUtil.setViewBackground(textView, bgCommonDrawable);
		boolean isHighDensity = UiStyleUtils.isHighDensity(this);
		// High-density screens get the smaller text size.
		textView.setTextSize(isHighDensity ? 14 : 16);
		textView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN and MOVE return false so the view's own press and click handling still
				// runs. Only an UP after more than 100 px of travel returns true, which consumes
				// it.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					totalMoved = 0f;
					lastRawX = event.getRawX();
					lastRawY = event.getRawY();
				}
					break;
				case MotionEvent.ACTION_MOVE: {
					float rawX = event.getRawX();
					float x = rawX - lastRawX;
					lastRawX = rawX;
					float rawY = event.getRawY();
					float y = rawY - lastRawY;
					lastRawY = rawY;

					// Example: moves of (3, -4) then (2, 0) give totalMoved = 7 + 2 = 9 px.
					totalMoved += Math.abs(x) + Math.abs(y);

					// 手机的左上角为坐标系的起点
					layoutParams.x += x;
					layoutParams.y += y;
					// 更新悬浮窗位置
					try {
						// updateViewLayout throws IllegalArgumentException when the view is not
						// attached to the window manager; the error is only logged and the drag
						// goes on.
						windowManager.updateViewLayout(floatLayout, layoutParams);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					// Past 1.5 px of movement the label drops its pressed look, so a drag does not
					// appear as a press.
					if (totalMoved > 1.5) {
						textView.setPressed(false);
					}
				}
					break;
				case MotionEvent.ACTION_UP: {
					// Example: a 150 px drag returns true here and is consumed, while a 50 px drag
					// falls through to return false.
					if (totalMoved > 100) {
						return true;
					}
				}
					break;
				}
				return false;
			}
		});

		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When InCallActivity has a current instance, it switches the speaker on.
				// Otherwise the service turns the speaker on itself and opens AdMemoActivity.
				InCallActivity inCall = InCallActivity.getInstance();
				if (inCall != null) {
					inCall.openSpeaker();
				} else {
					// 通话界面已关闭，直接打开扬声器，并开启笔记界面
					setSpeakerphone(true, FloatingBoxService.this);
					Intent intent = new Intent(FloatingBoxService.this, AdMemoActivity.class);
					// NEW_TASK is needed to start an activity from a service context. CLEAR_TOP
					// together with SINGLE_TOP reuses an AdMemoActivity already on top of its task
					// instead of stacking another.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The intent carries position -1 and a new Note whose title is set only when a
					// caller name is known.
					intent.putExtra("KEY_POSITION", -1);
					Note note = new Note();
					if (!TextUtils.isEmpty(callerName))
						note.setTitle(getString(R.string.call_note_title, callerName));
					intent.putExtra("KEY_NOTE", note);
					startActivity(intent);
				}
			}
		});
		textView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				dismiss();
				return true;
			}
		});
	}

	// Switches audio to MODE_IN_CALL first, then changes the speakerphone only when its current
	// state differs from enable; a matching state is left untouched.
	public static void setSpeakerphone(boolean enable, Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Service.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		boolean isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
		if ((false == isSpeakerphoneOn) && (true == enable)) {
			audioManager.setSpeakerphoneOn(true);
		} else if ((true == isSpeakerphoneOn) && (false == enable)) {
			audioManager.setSpeakerphoneOn(false);
		}
	}

	// keepAlive must be false by the time onDestroy runs, or the service starts itself again.
	public void dismiss() {
		keepAlive = false;
		stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Overlay failures are only logged, so the close receiver is still registered and the
		// service can still be dismissed by broadcast.
		try {
			showFloatingBox();
		} catch (Exception e) {
			e.printStackTrace();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CLOSE_SERVICE);
		closeReceiver = new CloseReceiver();
		registerReceiver(closeReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// floatLayout is null when showFloatingBox failed before inflating the layout.
			if (floatLayout != null) {
				windowManager.removeView(floatLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		unregisterReceiver(closeReceiver);
		closeReceiver = null;
		// When the service is destroyed without dismiss, it asks to be started again. The new
		// instance gets no EXTRA_NAME, so its caller name starts empty.
		if (keepAlive) {
			try {
				startService(new Intent(this, FloatingBoxService.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing or empty name keeps the caller name already stored.
			String name = intent.getStringExtra(EXTRA_NAME);
			if (!TextUtils.isEmpty(name))
				callerName = name;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Lets other components close the overlay by broadcasting ACTION_CLOSE_SERVICE; going through
	// dismiss means no restart follows.
	private class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(FloatingBoxService.ACTION_CLOSE_SERVICE)) {
				dismiss();
			}
		}
	}

}
