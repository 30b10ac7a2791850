/*
 * Lets the user enter an Alipay account and sends it to the server on a background thread.
 * submitAlipay rejects an empty field on the device. Otherwise it starts a SetAlipayThread, which
 * passes the stored phone number and the account to
 * ApiClient.getErrorHelper().buildRegisterRequest and posts MSG_SUCCESS or MSG_FAILURE to
 * resultHandler. On success the account is written into the saved balance info and the ActivityWo
 * instance and returned as the alipayAccount extra, and the screen finishes; a failure only shows
 * a toast. A screenshot cached under screenShootKey serves as background and is evicted in
 * onDestroy.
 */
package com.obvetro.mythcall.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAlipayActivity extends BaseActivity implements View.OnClickListener {

	private class SetAlipayThread extends Thread {

		/**
		 * Captured at submit time, so later edits to the field do not change the request.
		 */
		private String account;

		public SetAlipayThread(String account) {
			this.account = account;
		}

		@Override
		public void run() {
			super.run();
			AppPreferences prefs = AppPreferences.getInstance();
			String phoneNumber = prefs.getPhoneNumber();
			// The account goes in the last of the six slots; the address and the other three slots
			// are null.
			String jsonResult = ApiClient.getErrorHelper().buildRegisterRequest(phoneNumber, null, null, null, null, account);

			Message msg = resultHandler.obtainMessage();

			// An empty or null reply skips parsing and is reported as a connection error.
			if (!TextUtils.isEmpty(jsonResult)) {
				try {
					jsonResult = jsonResult.trim();
					JSONObject jsonObject = new JSONObject(jsonResult);
					// A missing resultCode or reason makes getString throw, and that is reported
					// as unreadable server data.
					String resultCode = jsonObject.getString("resultCode");

					// Code "0" carries the submitted account back to the handler; any other code
					// carries the server's reason.
					if (resultCode.equals("0")) {
						
						msg.what = MSG_SUCCESS;
						msg.obj = account;

					} else {
						msg.what = MSG_FAILURE;
						msg.obj = jsonObject.getString("reason");
					}
				} catch (JSONException e) {
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.server_data_cannot_resolve);
				}

			} else {
				msg.what = MSG_FAILURE;
				msg.obj = getString(R.string.server_connection_error);
			}

			resultHandler.sendMessage(msg);

		}

	}

	/**
	 * Message codes shared by SetAlipayThread and resultHandler.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;

	/**
	 * Same key under which the search and address screens read the screenshot.
	 */
	final public static String screenShootKey = "WEAK_BM_SCREEN_SHOOT";

	private RelativeLayout rootLayout;

	private TextView hintView;
	private EditText accountInput;
	private Button okButton;
	private Button cancelButton;

	private String alipayAccount;

	/**
	 * Set from UiStyleUtils.isHighDensity; true picks the smaller text sizes.
	 */
	private boolean isSmallScreen = false;

	private int themeColor;

	private Animation shakeAnimation;
	private Vibrator vibrator;

	/**
	 * Created with the activity on the main thread, so its messages run where views may be
	 * changed.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_SUCCESS: {

				String account = (String) msg.obj;
				// Updates the persisted balance info only if a saved copy exists.
				ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(SetAlipayActivity.this);
				if (balanceInfo != null) {
					balanceInfo.setAlipayAccount(account);
					FileStore.saveBalanceInfo(SetAlipayActivity.this, balanceInfo);
				}

				// When no ActivityWo instance exists, only the stored copy and the result intent
				// get the account.
				ActivityWo wo = ActivityWo.getInstance();

				if (wo != null) {
					wo.setAlipayAccount(account);
				}

				// The launching intent is returned as result data with the account under
				// alipayAccount.
				Intent intent = getIntent();
				intent.putExtra("alipayAccount", account);
				setResult(RESULT_OK, intent);
				finish();

				WarningDialog.showToastWithAnim(SetAlipayActivity.this, getString(R.string.congraulations_for_you_to_set_alipay_success),
						R.style.ToastAnim, Toast.LENGTH_LONG);
				break;
			}

			case MSG_FAILURE: {

				// Fills the set_alipay_fail format with either the server's reason or a local
				// error string.
				String reason = (String) msg.obj;
				WarningDialog.showToastWithAnim(SetAlipayActivity.this, getString(R.string.set_alipay_fail, reason), R.style.ToastAnim,
						Toast.LENGTH_LONG);

				break;
			}

			}
		}

	};

	private void submitAlipay() {
		String account = accountInput.getText().toString();

		// Empty input gets a toast, a shake, a vibration and the keyboard, and no thread is
		// started.
		if (TextUtils.isEmpty(account)) {

			WarningDialog.showToastWithAnim(SetAlipayActivity.this, getString(R.string.alipay_is_empty), R.style.ToastAnim, Toast.LENGTH_LONG);

			accountInput.startAnimation(shakeAnimation);
			// Delay 200 ms, vibrate 200 ms, pause 300 ms, played once because the repeat index is
			// -1.
			long[] pattern = { 200, 200, 300 };
			vibrator.vibrate(pattern, -1);
			UiStyleUtils.showKeyboardDelayed(accountInput);
			return;
		}

		// The request starts at once with no progress dialog; the result arrives later through
		// resultHandler.
		new SetAlipayThread(account).start();
	}

	/**
	 * Two-state rounded background with 5 dp corners, the same as on the address screen.
	 */
	private StateListDrawable createButtonBackground(int normalColor, int pressedColor) {
		StateListDrawable selector = new StateListDrawable();

		GradientDrawable normalDrawable = new GradientDrawable();

		normalDrawable.setColor(normalColor);
		normalDrawable.setCornerRadius(UiStyleUtils.dpToPixel(this, 5));

		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setColor(pressedColor);
		pressedDrawable.setCornerRadius(UiStyleUtils.dpToPixel(this, 5));

		// The pressed entry comes before the empty catch-all set, because StateListDrawable picks
		// the first entry that matches.
		selector.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		selector.addState(new int[] {}, normalDrawable);

		return selector;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			submitAlipay();
			break;
		case R.id.btn_cancel:
			onBackPressed();
			break;

		// A tap on the backdrop closes the screen like Cancel.
		case R.id.rl_parent:
			onBackPressed();
			break;
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_alipay);

		isSmallScreen = UiStyleUtils.isHighDensity(this);

		hintView = (TextView) findViewById(R.id.tv_hint);

		// Prefills the field from the alipayAccount extra and puts the cursor after it.
		alipayAccount = getIntent().getStringExtra("alipayAccount");
		accountInput = (EditText) findViewById(R.id.et_address);
		if (!TextUtils.isEmpty(alipayAccount)) {
			accountInput.setText(alipayAccount);
			accountInput.setSelection(alipayAccount.length());
		}

		accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submits on the Done key and returns false, so the action is not consumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitAlipay();
				}
				return false;
			}
		});

		BitmapCache bitmapCache = BitmapCache.getInstance();

		Bitmap bitmap = (Bitmap) bitmapCache.get(screenShootKey);

		rootLayout = (RelativeLayout) findViewById(R.id.rl_parent);

		// The screenshot is used only while it is still cached and not recycled.
		if (bitmap != null && !bitmap.isRecycled()) {
			ApiUtil.setViewBackground(rootLayout, new SafeBitmapDrawable(getResources(), bitmap));
		}
		rootLayout.setOnClickListener(this);

		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);

		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		int normalColor = UiStyleUtils.withAlpha(themeColor, 125);
		int pressedColor = UiStyleUtils.brightenColor(themeColor, 60);
		// Each button gets its own drawable instance so their pressed states stay separate.
		StateListDrawable okDrawable = createButtonBackground(normalColor, pressedColor);
		StateListDrawable cancelDrawable = createButtonBackground(normalColor, pressedColor);

		ApiUtil.setViewBackground(okButton, okDrawable);
		ApiUtil.setViewBackground(cancelButton, cancelDrawable);

		UiStyleUtils.setTransparentStatusBar(this, true);

		// Tints the top and bottom edges with the theme color at alpha 50 and leaves the middle
		// transparent.
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				UiStyleUtils.withAlpha(themeColor, 50), 0x00ffffff, 0x00ffffff, 0x00ffffff, UiStyleUtils.withAlpha(themeColor, 50) });
		ApiUtil.setViewBackground(findViewById(R.id.view_parentBg), gradientDrawable);

		// Shakes sideways by up to 1% of the field's width, two swings in 200 ms, ending back in
		// place.
		shakeAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0.01f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
		CycleInterpolator cycleInterpolator = new CycleInterpolator(2);
		shakeAnimation.setDuration(200);
		shakeAnimation.setRepeatCount(0);
		shakeAnimation.setInterpolator(cycleInterpolator);
		shakeAnimation.setFillAfter(false);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Text sizes drop from 18 and 17 to 15 and 14 when isSmallScreen is true.
		hintView.setTextSize(isSmallScreen ? 15 : 18);
		accountInput.setTextSize(isSmallScreen ? 15 : 18);
		okButton.setTextSize(isSmallScreen ? 14 : 17);
		cancelButton.setTextSize(isSmallScreen ? 14 : 17);

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the root background, then evicts the shared screenshot key.
		ApiUtil.setViewBackground(rootLayout, null);

		BitmapCache bitmapCache = BitmapCache.getInstance();
		bitmapCache.evict(screenShootKey);

	}
}
