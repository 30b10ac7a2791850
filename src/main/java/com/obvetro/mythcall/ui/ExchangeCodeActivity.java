/*
 * Runs the exchange-code screen, where the user enters a phone number and an exchange code and
 * redeems them. submitExchange validates both inputs and then asks for confirmation. Confirming
 * starts ExchangeConfirmListener, which starts ExchangeRequestThread; that thread posts its raw
 * result string to ExchangeResultHandler. The handler parses the result and shows the outcome. On
 * success it refreshes and returns to HomeActivity. The activity's resultHandler, loadingDialog4,
 * codeInput and themeColor are shared with these helpers. onCreate must have run before any of
 * that flow starts.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.CountryPickerDialog;
import com.obvetro.mythcall.widget.CountryPickerDialog.OnCountrySelectedListener;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;
import com.obvetro.mythcall.widget.WarningDialog.OnDialogDismissListener;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeCodeActivity extends BaseActivity implements OnClickListener {

	/**
	 * The only message code that ExchangeResultHandler acts on. Messages with any other what value
	 * are ignored.
	 */
	protected static final int MSG_EXCHANGE_RESULT = 0;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null when no screen is
	 * alive.
	 */
	private static ExchangeCodeActivity currentInstance;
	private int themeColor;
	private RelativeLayout titleLayout;
	private TextView titleView;
	private LinearLayout backButtonLayout;
	private EditText phoneInput;//电话号码输入框
	private TextView countryCodeView;//区号
	private EditText codeInput;//兑换码输入框
	private RelativeLayout clearPhoneButton;//清除电话号码的按钮
	private RelativeLayout clearCodeButton;//清除兑换码的按钮
	private Button exchangeButton;//兑换按钮
	/**
	 * Built in onCreate on the main thread, so its messages run on the main looper even when a
	 * background thread sends them.
	 */
	ExchangeResultHandler resultHandler;
	/**
	 * Shown by ExchangeConfirmListener when the request starts and dismissed by
	 * ExchangeResultHandler when the result arrives.
	 */
	LoadingDialog loadingDialog4;
	/**
	 * True on high-density screens, where onCreate picks the smaller text sizes.
	 */
	private boolean compactLayout = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_code);
		
		currentInstance = this;
		
		/*设置titleBar*/
		this.themeColor = UiStyleUtils.getCurrentBaseColor(this);
		compactLayout = UiStyleUtils.isHighDensity(this);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		// If the status bar colour was applied, the title bar is 35dp high; otherwise it is 50dp.
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			//已经设置过状态栏颜色
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			params.height = UiStyleUtils.dpToPixel(this, 35);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			params.height = UiStyleUtils.dpToPixel(this, 50);
		}
		titleView = (TextView) findViewById(R.id.tv_title);
		backButtonLayout = (LinearLayout) findViewById(R.id.ll_back);
		backButtonLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ImageView backButtonView = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleView, null, backButtonView);
		
		/*绑定清除按钮点击事件*/
		clearPhoneButton = (RelativeLayout) findViewById(R.id.rl_clear1);
		clearCodeButton = (RelativeLayout) findViewById(R.id.rl_clear2);
		clearPhoneButton.setOnClickListener(this);
		clearCodeButton.setOnClickListener(this);
		
		/*绑定区号点击事件*/
		countryCodeView = (TextView) findViewById(R.id.tv_country_num);
		// The saved code is shown with a leading plus. submitExchange later reads the code back
		// from this view rather than from preferences.
		String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
		countryCodeView.setText("+" + countryCode);
		countryCodeView.setOnClickListener(this);
		
		/*设置电话号码框文字*/
		phoneInput = (EditText) findViewById(R.id.et_input_num);
		codeInput = (EditText) findViewById(R.id.et_input_exchangecode);
		// The watcher is attached before the saved number is set. Setting the number therefore
		// already updates the clear button and may move focus to the code field.
		phoneInput.addTextChangedListener(new PhoneNumberTextWatcher());
		String phone = AppPreferences.getInstance().getPhoneNumber();
		phoneInput.setText(phone);
		// Puts the cursor after the restored number.
		phoneInput.setSelection(phone.length());
		
		/*设置兑换码输入框文字*/
		codeInput.addTextChangedListener(new ExchangeCodeTextWatcher());
		codeInput.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key submits like the button. Returning false still lets the keyboard
				// apply its default Done handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitExchange();
				}
				return false;
			}
		});
		
		/*设置兑换按钮的颜色*/
		exchangeButton = (Button) findViewById(R.id.btn_exchange);
		// Builds a rounded background with 5dp corners: the theme colour normally and a
		// translucent version of it while pressed.
		int pressedColor = UiStyleUtils.withTranslucentAlpha(themeColor);
		int radius = UiStyleUtils.dpToPixel(this, 5);
		StateListDrawable selector = UiStyleUtils.createPressedRoundSelector(themeColor, pressedColor, radius);
		ApiUtil.setViewBackground(exchangeButton, selector);
		exchangeButton.setOnClickListener(this);
		
		this.resultHandler = new ExchangeResultHandler(this);
		this.loadingDialog4 = new LoadingDialog(this, themeColor, true, true);
		
		// Compact screens use 13 for the inputs and 15 for the button; other screens use 15 and
		// 18.
		float smallSize = 13;
		float largeSize = 15;
		codeInput.setTextSize(compactLayout ? smallSize:largeSize);
		countryCodeView.setTextSize(compactLayout ? smallSize:largeSize);
		phoneInput.setTextSize(compactLayout ? smallSize:largeSize);
		exchangeButton.setTextSize(compactLayout ? largeSize:18);
	}
	
	/**
	 * Clears the static reference so getInstance stops returning a destroyed activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (currentInstance != null) {
			currentInstance = null;
		}
	}
	
	public static ExchangeCodeActivity getInstance() {
		return currentInstance;
	}
	
	public class PhoneNumberTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			// Once the text passes isChinaMobileNumber, focus jumps to the exchange-code field so
			// the user can keep typing.
			if (UiStyleUtils.isChinaMobileNumber(s.toString())) {
				codeInput.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The clear button is visible only while the field holds at least one character.
			if (s != null && s.length() >= 1) {
				clearPhoneButton.setVisibility(View.VISIBLE);
			} else {
				clearPhoneButton.setVisibility(View.GONE);
			}
		}
	}
	
	public class ExchangeCodeTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s != null && s.length() >= 1) {
				clearCodeButton.setVisibility(View.VISIBLE);
			} else {
				clearCodeButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_clear1://清除电话号码
			phoneInput.setText("");
			phoneInput.requestFocus();
			break;
		case R.id.rl_clear2://清除兑换码
			codeInput.setText("");
			codeInput.requestFocus();
			break;
		case R.id.tv_country_num://区号
			// A blurred capture is put in BitmapCache under WEAK_BM_SCREEN_SHOOT before the picker
			// is built.
			Bitmap bitmap = UiStyleUtils.getBlurredBottomBar(this);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bitmap);
			CountryPickerDialog dialog = new CountryPickerDialog(this);
			dialog.showDialog();
			dialog.setListener(new OnCountrySelectedListener() {

				@Override
				public void onCountrySelected(Map<String, String> country) {
					// Only the displayed code changes; the saved preference stays as it was. The
					// new value still drives validation and the number prefix in submitExchange.
					String code = country.get("country_code");
					code = "+"+code;
					countryCodeView.setText(code);
				}
			});
			break;
		case R.id.btn_exchange://兑换按钮
			submitExchange();
			break;
		}
	}

	/**
	 * 点击兑换按钮后触发事件
	 */
	private void submitExchange() {
		// 先校验手机号码
		String phoneNumber = phoneInput.getText().toString();
		// The view holds text such as "+86". It goes through StringMatcher.digitsOnly before it is
		// compared with "86" and put in front of the number.
		final String countryCode = StringMatcher.digitsOnly(countryCodeView.getText().toString());
		boolean match = false;
		if (TextUtils.isEmpty(phoneNumber)) {
			match = false;
		} else {
			// With code 86, the number must be exactly 11 digits starting with 1. For example,
			// "13812345678" passes and "2381234567" fails. Any other code accepts any non-empty
			// number.
			if (countryCode.equals("86")) {
				match = StringMatcher.matchesRegex("1\\d{10}", phoneNumber);
			} else {
				match = true;
			}
		}
		if (!match) {
			String title = getString(R.string.hint);
			String message = getString(R.string.account_format_wrong);
			String okBtnText = getString(R.string.ok);
			String canBtnText = getString(R.string.cancel);
			WarningDialog wrongPhoneFormatDialog = new WarningDialog(
					this, 
					title, 
					message, 
					okBtnText, 
					canBtnText, 
					true, 
					false, 
					true, 
					260, 
					themeColor, 
					true, 
					true);
			wrongPhoneFormatDialog.show();
			// Leaves the cursor at the end of the rejected number, and the dismiss listener
			// reopens the keyboard on it.
			phoneInput.setSelection(phoneInput.getText().length());
			wrongPhoneFormatDialog.setDismissListener(new OnDialogDismissListener() {
				
				@Override
				public void onDialogDismiss() {
					UiStyleUtils.showKeyboardDelayed(phoneInput);
				}
			});
			return;
		}
		// 校验兑换码
		if (TextUtils.isEmpty(codeInput.getText().toString())) {
			String title = getString(R.string.hint);
			String message = getString(R.string.pls_input_exchangecode);
			String okBtnText = getString(R.string.ok);
			String canBtnText = getString(R.string.cancel);
			WarningDialog wrongCodeFormatDialog = new WarningDialog(
					this, 
					title, 
					message, 
					okBtnText, 
					canBtnText, 
					true, 
					false, 
					true, 
					260, 
					themeColor, 
					true, 
					true);
			wrongCodeFormatDialog.show();
			codeInput.setText("");
			wrongCodeFormatDialog.setDismissListener(new OnDialogDismissListener() {
				
				@Override
				public void onDialogDismiss() {
					UiStyleUtils.showKeyboardDelayed(codeInput);	
				}
			});
			return;
		}
		
		//如果手机号和兑换码都有填写，则弹出对话框，要求确认
		String cancelBtnText = getString(R.string.cancel);
		String okBtnText = getString(R.string.ok);
		String fullPhone = phoneInput.getText().toString();
		// Numbers outside 86 get "00" plus the country code in front. For example, code "44" and
		// "7700900123" become "00447700900123". This full form is shown in the confirmation and
		// sent.
		if (!countryCode.equals("86")) {
			fullPhone = "00"+countryCode+fullPhone;
		}
		final String phone = fullPhone;
		final String exchangeCode = codeInput.getText().toString();
		String message = getString(R.string.confirm_to_exchange, phone);
		String title = getString(R.string.hint);
		WarningDialog warningDialog = new WarningDialog(
				this, 
				title, 
				message, 
				okBtnText, 
				cancelBtnText, 
				true, 
				false, 
				true, 
				260, 
				themeColor, 
				true, 
				true);
		// Nothing is sent until the user presses OK; the listener captures the number and code as
		// they were at this moment.
		warningDialog.setOkListener(new ExchangeConfirmListener(this, phone, exchangeCode));
		warningDialog.show();
	}

	/**
	 * Static, with only a weak reference to the activity, so a pending result does not keep a
	 * closed screen alive. If the activity has been collected, the message is dropped.
	 */
	static class ExchangeResultHandler extends Handler {
		WeakReference<ExchangeCodeActivity> activityRef;

		private ExchangeResultHandler(ExchangeCodeActivity activity) {
			this.activityRef = new WeakReference<ExchangeCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ExchangeCodeActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			if (msg.what == MSG_EXCHANGE_RESULT) {
				try {
					// The loading dialog is dismissed first, so it closes on every path through
					// this method, including when parsing fails.
					activity.loadingDialog4.dismiss();

					String resultStr = (String) msg.obj;
					String resultText = "";
					String title = "";
					final String resultMessage;
					String okBtnText = "";
					String canBtnText = "";
					// An empty, null or unparseable response is reported as a network error.
					JSONObject jsonObj = TextUtils.isEmpty(resultStr) ? null : parseJson(resultStr);
					if (jsonObj == null) {
						resultMessage = activity.getString(R.string.network_error);
					} else {
						// org.json throws JSONException when resultCode is absent. The catch below
						// then skips the result dialog entirely.
						String resultCode = (String) jsonObj.get("resultCode");
						String resultMsg = jsonObj.optString("reason");
						// "0" counts as success. Any other code shows the exchange_fail text
						// filled with a reason.
						if (resultCode.equals("0")) {
							resultMessage = activity.getString(R.string.exchange_success);
						} else {
							// For 30030 the reason shown is the app's exchange_wrong_code string;
							// for other codes it is the server's "reason" field, or "" if that
							// field is absent.
							if (resultCode.equals("30030")) {
								resultText = activity.getString(R.string.exchange_wrong_code);
							} else {
								resultText = resultMsg;
							}
							resultMessage = activity.getString(R.string.exchange_fail, resultText);
						}
					}
					title = activity.getString(R.string.exchange_result);
					okBtnText = activity.getString(R.string.ok);
					canBtnText = activity.getString(R.string.cancel);
					WarningDialog dialog = new WarningDialog(
							activity,
							title,
							resultMessage,
							okBtnText,
							canBtnText,
							true,
							false,
							true,
							260,
							activity.themeColor,
							true,
							true
					);
					// Both listeners decide success by comparing resultMessage with the
					// exchange_success string. On success they broadcast the REFRESH action, bring
					// HomeActivity forward with CLEAR_TOP and finish this screen. On failure they
					// return the keyboard to the code field.
					dialog.setOkListener(new OnClickOkBtnListener() {

						@Override
						public void onClickOkBtn() {
							if (resultMessage.equals(activity.getString(R.string.exchange_success))) {
								Intent i = new Intent("com.obvetro.mythcall.ui.MoveAccountActivity.REFRESH");
								activity.sendBroadcast(i);
								Intent intent = new Intent(activity, HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(intent);
								activity.finish();
							} else {
								UiStyleUtils.showKeyboardDelayed(activity.codeInput);
							}
						}
					});
					// Mirrors the OK handler, so the same outcome follows when the dialog is
					// dismissed. On failure it also moves the cursor to the end of the code.
					dialog.setDismissListener(new OnDialogDismissListener() {

						@Override
						public void onDialogDismiss() {
							if (resultMessage.equals(activity.getString(R.string.exchange_success))) {
								Intent i = new Intent("com.obvetro.mythcall.ui.MoveAccountActivity.REFRESH");
								activity.sendBroadcast(i);
								Intent intent = new Intent(activity, HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(intent);
								activity.finish();
							} else {
								activity.codeInput.setSelection(activity.codeInput.getText().length());
								UiStyleUtils.showKeyboardDelayed(activity.codeInput);
							}
						}
					});
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Returns null instead of throwing for unparseable text. handleMessage reports that case
		 * as a network error.
		 */
		private static JSONObject parseJson(String text) {
			try {
				return new JSONObject(text);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

}
