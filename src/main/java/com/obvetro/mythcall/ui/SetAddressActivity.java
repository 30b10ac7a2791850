/*
 * Lets the user enter a postal address and sends it to the server on a background thread.
 * submitAddress checks the input, shows a loading dialog and starts a SetAddressThread. The thread
 * passes the stored phone number and the address to
 * ApiClient.getErrorHelper().buildRegisterRequest, parses the JSON reply and posts MSG_SUCCESS or
 * MSG_FAILURE to resultHandler. On success the handler writes the address into the saved balance
 * info and the ActivityWo instance, returns it as the userAddr extra and finishes; on failure it
 * shows the reason and brings the keyboard back. A screenshot cached under screenShootKey serves
 * as background and is evicted in onDestroy.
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
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAddressActivity extends BaseActivity implements View.OnClickListener {

	private class SetAddressThread extends Thread {

		/**
		 * Captured at submit time, so edits made to the field while the request runs do not change
		 * what is sent.
		 */
		private String address;

		public SetAddressThread(String address) {
			this.address = address;
		}

		@Override
		public void run() {
			super.run();
			AppPreferences prefs = AppPreferences.getInstance();
			String phoneNumber = prefs.getPhoneNumber();
			// Only the address slot is filled; the other four optional arguments are null.
			String jsonResult = ApiClient.getErrorHelper().buildRegisterRequest(phoneNumber, address, null, null, null, null);

			// Taken from resultHandler, so sendMessage delivers it to that handler's thread.
			Message msg = resultHandler.obtainMessage();

			if (!TextUtils.isEmpty(jsonResult)) {
				try {
					jsonResult = jsonResult.trim();
					JSONObject jsonObject = new JSONObject(jsonResult);
					// getString throws JSONException when a key is missing, so a reply without
					// resultCode, or a failure reply without reason, ends in the parse-error
					// branch.
					String resultCode = jsonObject.getString("resultCode");

					// Code "0" means success and carries the submitted address; any other code
					// carries the server's reason text.
					if (resultCode.equals("0")) {
						
						msg.what = MSG_SUCCESS;
						msg.obj = address;

					} else {
						msg.what = MSG_FAILURE;
						msg.obj = jsonObject.getString("reason");
					}
				} catch (JSONException e) {
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.server_data_cannot_resolve);
				}

			} else {
				// An empty or null reply is reported as a connection error.
				msg.what = MSG_FAILURE;
				msg.obj = getString(R.string.server_connection_error);
			}

			resultHandler.sendMessage(msg);

		}

	}

	/**
	 * Message codes shared by SetAddressThread and resultHandler.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;

	/**
	 * Same cache key as the search screen; this screen evicts the entry when it is destroyed.
	 */
	final protected static String screenShootKey = "WEAK_BM_SCREEN_SHOOT";

	private RelativeLayout rootLayout;

	private TextView hintView;
	private EditText addressInput;
	private Button okButton;
	private Button cancelButton;

	private String userAddress;

	/**
	 * Set from UiStyleUtils.isHighDensity; true selects the smaller text sizes.
	 */
	private boolean isSmallScreen = false;

	private int themeColor;

	private LoadingDialog loadingDialog;

	private Animation shakeAnimation;
	private Vibrator vibrator;

	/**
	 * Built with the activity on the main thread, so it is bound to that Looper and handleMessage
	 * may touch views.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_SUCCESS: {
				loadingDialog.dismiss();
				String address = (String) msg.obj;
				// The saved balance info is updated only when one already exists; with none,
				// nothing is written.
				ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(SetAddressActivity.this);
				if (balanceInfo != null) {
					balanceInfo.setUserAddr(address);
					FileStore.saveBalanceInfo(SetAddressActivity.this, balanceInfo);
				}

				// ActivityWo.getInstance may return null, and then only the stored copy and the
				// result intent receive the address.
				ActivityWo wo = ActivityWo.getInstance();

				if (wo != null) {
					wo.setUserAddress(address);
				}

				// Reuses the launching intent as the result data, with the new address under
				// userAddr.
				Intent intent = getIntent();
				intent.putExtra("userAddr", address);
				setResult(RESULT_OK, intent);
				finish();

				WarningDialog.showToastWithAnim(SetAddressActivity.this, getString(R.string.congraulations_for_you_to_set_address_success),
						R.style.ToastAnim, Toast.LENGTH_LONG);
				break;
			}

			case MSG_FAILURE: {
				loadingDialog.dismiss();
				// The reason is either the server's text or a local message from the thread, and
				// it fills the set_address_fail format string.
				String reason = (String) msg.obj;
				WarningDialog.showToastWithAnim(SetAddressActivity.this, getString(R.string.set_address_fail, reason), R.style.ToastAnim, Toast.LENGTH_LONG);
				UiStyleUtils.showKeyboardDelayed(addressInput);
				break;
			}

			}
		}

	};

	private void submitAddress() {
		String address = addressInput.getText().toString();

		// An empty field is rejected on the device with a toast, a shake, a vibration and the
		// keyboard, and no request is sent.
		if (TextUtils.isEmpty(address)) {
			
			WarningDialog.showToastWithAnim(SetAddressActivity.this, getString(R.string.please_set_address),
					R.style.ToastAnim, Toast.LENGTH_LONG);
			
			addressInput.startAnimation(shakeAnimation);
			// Waits 200 ms, vibrates 200 ms, then pauses 300 ms; repeat index -1 plays the pattern
			// once.
			long[] pattern = { 200, 200, 300 };
			vibrator.vibrate(pattern, -1);
			UiStyleUtils.showKeyboardDelayed(addressInput);
			return;
		}

		// The dialog stays up until resultHandler dismisses it in either branch.
		loadingDialog.show();
		new SetAddressThread(address).start();
	}

	/**
	 * Builds a two-state background with 5 dp rounded corners from the given colors.
	 */
	private StateListDrawable createButtonBackground(int normalColor, int pressedColor) {
		StateListDrawable selector = new StateListDrawable();

		GradientDrawable normalDrawable = new GradientDrawable();

		normalDrawable.setColor(normalColor);
		normalDrawable.setCornerRadius(UiStyleUtils.dpToPixel(this, 5));

		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setColor(pressedColor);
		pressedDrawable.setCornerRadius(UiStyleUtils.dpToPixel(this, 5));

		// Pressed has to be added first: StateListDrawable uses the first matching entry, and the
		// empty state set matches every state, so if it came first the pressed look would never
		// show.
		selector.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		selector.addState(new int[] {}, normalDrawable);

		return selector;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			submitAddress();
			break;
		case R.id.btn_cancel:
			onBackPressed();
			break;

		// A tap on the backdrop outside the content closes the screen, the same as Cancel.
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
		setContentView(R.layout.activity_set_address);

		isSmallScreen = UiStyleUtils.isHighDensity(this);

		hintView = (TextView) findViewById(R.id.tv_hint);

		// Prefills the field from the userAddr extra with the cursor at the end; a missing or
		// empty extra leaves it blank.
		userAddress = getIntent().getStringExtra("userAddr");
		addressInput = (EditText) findViewById(R.id.et_address);
		if (!TextUtils.isEmpty(userAddress)) {
			addressInput.setText(userAddress);
			addressInput.setSelection(userAddress.length());
		}

		addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key submits; returning false leaves the action unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitAddress();
				}
				return false;
			}
		});

		BitmapCache bitmapCache = BitmapCache.getInstance();

		Bitmap bitmap = (Bitmap) bitmapCache.get(screenShootKey);

		rootLayout = (RelativeLayout) findViewById(R.id.rl_parent);

		if (bitmap != null && !bitmap.isRecycled()) {
			ApiUtil.setViewBackground(rootLayout, new SafeBitmapDrawable(getResources(), bitmap));
		}
		rootLayout.setOnClickListener(this);

		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);

		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		// Both buttons share one color pair but each gets its own drawable, since a drawable
		// tracks the pressed state of one view.
		int normalColor = UiStyleUtils.withAlpha(themeColor, 125);
		int pressedColor = UiStyleUtils.brightenColor(themeColor, 60);
		StateListDrawable okDrawable = createButtonBackground(normalColor, pressedColor);
		StateListDrawable cancelDrawable = createButtonBackground(normalColor, pressedColor);

		ApiUtil.setViewBackground(okButton, okDrawable);
		ApiUtil.setViewBackground(cancelButton, cancelDrawable);

		UiStyleUtils.setTransparentStatusBar(this, true);

		// Top-to-bottom gradient with the theme color at alpha 50 at both ends and transparent
		// white in the three middle stops.
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				UiStyleUtils.withAlpha(themeColor, 50), 0x00ffffff, 0x00ffffff, 0x00ffffff, UiStyleUtils.withAlpha(themeColor, 50) });
		ApiUtil.setViewBackground(findViewById(R.id.view_parentBg), gradientDrawable);

		// Moves the field sideways by up to 1% of its own width; CycleInterpolator(2) gives two
		// back-and-forth swings within 200 ms, and with fillAfter false it ends in place.
		shakeAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0.01f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
		CycleInterpolator cycleInterpolator = new CycleInterpolator(2);
		shakeAnimation.setDuration(200);
		shakeAnimation.setRepeatCount(0);
		shakeAnimation.setInterpolator(cycleInterpolator);
		shakeAnimation.setFillAfter(false);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		loadingDialog = new LoadingDialog(this, themeColor, true, true);

		// High-density screens get 15 and 14 instead of 18 and 17.
		hintView.setTextSize(isSmallScreen ? 15 : 18);
		addressInput.setTextSize(isSmallScreen ? 15 : 18);
		okButton.setTextSize(isSmallScreen ? 14 : 17);
		cancelButton.setTextSize(isSmallScreen ? 14 : 17);

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The root drops its background before the cache key is evicted.
		ApiUtil.setViewBackground(rootLayout, null);

		BitmapCache bitmapCache = BitmapCache.getInstance();
		bitmapCache.evict(screenShootKey);

	}
}
