/*
 * Lets a signed-in user move an older phone-number account onto the current one. onCreate wires up
 * the title bar, a country-code picker, the account and password fields with their clear buttons
 * and a show/hide toggle, and a hint with tappable contact links. The transfer button, or the
 * keyboard's done action, opens a confirmation dialog; its OK runs transferAccount, which
 * validates the input and then calls ApiClient.moveAccount on a worker thread. ResultHandler gets
 * the raw reply on the main thread, turns its resultCode into a message, and on success broadcasts
 * a refresh and returns to HomeActivity. Validation and the number format that is sent depend on
 * the code shown in countryCodeView, not on the stored one.
 */
package com.obvetro.mythcall.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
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
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.FileStore;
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

public class MoveAccountActivity extends BaseActivity implements OnClickListener {
	/**
	 * Message code the worker thread in transferAccount sets and ResultHandler checks.
	 */
	protected static final int MSG_TRANSFER_RESULT = 0;

	private RelativeLayout	titleBar;
	private TextView		titleView;
	private LinearLayout	backLayout;
	private EditText		accountInput;
	private EditText		passwordInput;
	private TextView		hintView;

	private TextView		countryCodeView;

	// 初始值为false
	private boolean			passwordVisible	= false;
	/**
	 * Eye icon tinted with the theme color, shown while the password is visible; the untinted
	 * drawable is shown while it is hidden.
	 */
	private Bitmap			perspectBitmap;
	private ImageView		perspectIcon;
	private RelativeLayout	perspectLayout;

	private Button			transferButton;

	/**
	 * Shown just before the worker thread starts and dismissed by ResultHandler when the reply
	 * arrives.
	 */
	private LoadingDialog	loadingDialog10;

	private int				colorTheme;

	private ResultHandler	resultHandler;

	private RelativeLayout	clearAccountLayout;

	private RelativeLayout	clearPasswordLayout;

	/**
	 * Static handle to the most recently created activity, set in onCreate and cleared in
	 * onDestroy, so getInstance returns null when no instance is alive.
	 */
	private static MoveAccountActivity instance;

	/**
	 * Picks the smaller text sizes applied at the end of onCreate.
	 */
	private boolean			smallScreen	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_account);
		instance = this;

		colorTheme = UiStyleUtils.getThemeColor(this);
		smallScreen = UiStyleUtils.isSmallScreen(this);

		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		// When the status bar can be colored, the title bar is 35dp tall, otherwise 50dp; the cast
		// requires the title bar's parent to be a LinearLayout.
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			((LinearLayout.LayoutParams) titleBar.getLayoutParams()).height = UiStyleUtils.dip2px(this, 35F);
		} else {
			((LinearLayout.LayoutParams) titleBar.getLayoutParams()).height = UiStyleUtils.dip2px(this, 50F);
		}

		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.setting_set);

		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.styleTitleBar(this, titleBar, titleView, null, backIcon);

		clearAccountLayout = (RelativeLayout) findViewById(R.id.rl_clear1);
		clearPasswordLayout = (RelativeLayout) findViewById(R.id.rl_clear2);
		clearAccountLayout.setOnClickListener(this);
		clearPasswordLayout.setOnClickListener(this);

		countryCodeView = (TextView) findViewById(R.id.tv_country_num);
		// The stored code is shown with a "+" prefix; transferAccount strips non-digits before
		// comparing it, so the prefix does not affect validation.
		String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
		countryCodeView.setText("+" + countryCode);
		countryCodeView.setOnClickListener(this);

		accountInput = (EditText) findViewById(R.id.et_input_old_account);
		accountInput.addTextChangedListener(new AccountTextWatcher());

		passwordInput = (EditText) findViewById(R.id.et_input_old_psw);

		passwordInput.setTypeface(Typeface.SANS_SERIF);
		passwordInput.addTextChangedListener(new PasswordTextWatcher());
		// The done key on the password keyboard triggers the same confirmation as the transfer
		// button; returning false leaves the system's default handling of the action in place.
		passwordInput.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					confirmTransfer();
				}
				return false;
			}
		});

		perspectLayout = (RelativeLayout) findViewById(R.id.rl_perspect);
		perspectLayout.setOnClickListener(this);
		perspectIcon = (ImageView) findViewById(R.id.iv_perspect);
		perspectBitmap = UiStyleUtils.createTintedBitmap(this, R.drawable.setpsw_perspect, colorTheme);

		// 打开眼睛
		passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		// The password field starts visible, and this flag must match the transformation and icon
		// because the toggle in onClick flips state based on it alone.
		passwordVisible = true;
		perspectIcon.setImageBitmap(perspectBitmap);

		transferButton = (Button) findViewById(R.id.btn_zhuanyi);
		int cornerRadius = 0;
		int normalColor = colorTheme;
		// The pressed state uses a translucent form of the theme color; both states get 5dp
		// rounded corners.
		int pressedColor = UiStyleUtils.withTranslucentAlpha(colorTheme);
		cornerRadius = UiStyleUtils.dip2px(this, 5F);
		StateListDrawable btnBg = UiStyleUtils.createPressedRoundSelector(normalColor, pressedColor, cornerRadius);
		ApiUtil.setViewBackground(transferButton, btnBg);
		transferButton.setOnClickListener(this);

		hintView = (TextView) findViewById(R.id.tv_zhuanyi_hint);
		setupHintText();

		// Created on the main thread, so messages the worker thread sends are handled on the UI
		// thread.
		resultHandler = new ResultHandler(this);
		loadingDialog10 = new LoadingDialog(this, colorTheme, true, true);

		passwordInput.setTypeface(Typeface.SANS_SERIF);

		// Each size pair is chosen by smallScreen, e.g. the button uses 13sp on small screens and
		// 15sp otherwise.
		transferButton.setTextSize(smallScreen ? 13F : 15F);
		accountInput.setTextSize(smallScreen ? 13F : 15F);
		passwordInput.setTextSize(smallScreen ? 13F : 15F);
		hintView.setTextSize(smallScreen ? 11F : 13F);
		countryCodeView.setTextSize(smallScreen ? 15F : 18F);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance != null) {
			instance = null;
		}
	}

	public static MoveAccountActivity getInstance() {
		return instance;
	}

	/**
	 * Shows the clear button while the account field has text, and moves focus to the password
	 * field as soon as the text passes isChinaMobileNumber, whichever country code is shown;
	 * otherwise focus stays on the account field.
	 */
	public class AccountTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Null or empty text hides the clear button, so clearing the field through rl_clear1
			// also hides it.
			if (s != null && s.length() >= 1) {
				clearAccountLayout.setVisibility(View.VISIBLE);
			} else {
				clearAccountLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable string) {
			String text = string.toString();
			boolean inputComplete = UiStyleUtils.isChinaMobileNumber(text);
			if (inputComplete) {
				passwordInput.requestFocus();
			} else {
				accountInput.requestFocus();
			}
		}
	}

	/**
	 * Only toggles the password clear button; the password has no format check while typing.
	 */
	public class PasswordTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s != null && s.length() >= 1) {
				clearPasswordLayout.setVisibility(View.VISIBLE);
			} else {
				clearPasswordLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_country_num:
			// A screenshot is put into BitmapCache under WEAK_BM_SCREEN_SHOOT before the picker
			// opens.
			Bitmap bm = UiStyleUtils.takeScreenshot(this);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bm);
			final CountryPickerDialog dialog = new CountryPickerDialog(this);
			dialog.show();
			dialog.setOnCountrySelectedListener(new OnCountrySelectedListener() {

				@Override
				public void onCountrySelected(Map<String, String> country) {
					// The chosen code replaces only the displayed code; the stored
					// KEY_STR_COUNTRY_CODE is unchanged, so the choice affects only this screen's
					// confirmation, validation and request.
					String countryCode = "+" + country.get("country_code");
					countryCodeView.setText(countryCode);
				}
			});
			break;
		case R.id.rl_clear1:
			// Emptying the field also fires the watcher, which hides this clear button.
			accountInput.setText("");
			accountInput.requestFocus();
			break;
		case R.id.rl_clear2:
			passwordInput.setText("");
			passwordInput.requestFocus();
			break;
		case R.id.rl_perspect:
			// The cursor position is saved so that the cursor stays where it was after the
			// transformation method changes.
			int selStart = passwordInput.getSelectionStart();
			if (passwordVisible) { // 关闭眼睛
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordVisible = false;

				perspectIcon.setImageDrawable(ApiUtil.getCompatDrawable(MoveAccountActivity.this, R.drawable.setpsw_perspect));
			} else { // 打开眼睛
				passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				passwordVisible = true;

				perspectIcon.setImageBitmap(perspectBitmap);
			}
			passwordInput.setSelection(selStart);
			break;
		case R.id.btn_zhuanyi:
			confirmTransfer();

			break;
		}
	}

	/**
	 * Builds a confirmation that shows the typed number with the displayed code and the current
	 * account with the stored code, which fills the second and third placeholders alike. Example:
	 * shown "+44", typed "7700900123", stored "86" and account "13800000000" give "+447700900123"
	 * and "+8613800000000". No input is checked here; checks run only after OK, in
	 * transferAccount.
	 */
	private void confirmTransfer() {
		String cancelBtn = getString(R.string.cancel);
		String okBtn = getString(R.string.ok);
		String centerText = "";

		String countryCode00 = countryCodeView.getText().toString();
		String oldAccount = accountInput.getText().toString();
		String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
		String account = AppPreferences.getInstance().getAccount();
		centerText = getString(R.string.zhuanyi_warn, countryCode00 + oldAccount, "+" + countryCode + account, "+" + countryCode + account);
		String title = getString(R.string.hint);

		WarningDialog dlg = new WarningDialog(this, title, centerText, okBtn, cancelBtn, true, false, true, 260, colorTheme, true, true);
		dlg.setOnClickOkBtnListener(new OnClickOkBtnListener() {

			@Override
			public void onClickOkBtn() {
				transferAccount();
			}
		});

		dlg.show();
	}

	/**
	 * Checks the number format, then that the number differs from the current account, then that
	 * the password is non-empty. Each failure shows a warning, clears the offending field, reopens
	 * the keyboard on it when the dialog is dismissed and returns, so the request starts only when
	 * all three pass.
	 */
	private void transferAccount() {
		final String oldAccount = accountInput.getText().toString();

		// 检查号码格式是否正确
		final String countryCode = StringMatcher.digitsOnly(countryCodeView.getText().toString());
		String phone = oldAccount;

		// An empty number always fails; with code 86 the number must be "1" followed by ten
		// digits, e.g. "13800000000" passes and "23800000000" fails; any other code accepts any
		// non-empty text.
		boolean flagNumberFormatWrong = TextUtils.isEmpty(phone) ? true : countryCode.equals("86") ? !StringMatcher.matches("1\\d{10}", phone) : false;
		if (flagNumberFormatWrong) {
			String title = getString(R.string.hint);
			String centerText = getString(R.string.account_format_wrong);
			String okBtn = getString(R.string.ok);
			String cancelBtn = getString(R.string.cancel);
			WarningDialog dialog = new WarningDialog(this, title, centerText, okBtn, cancelBtn, true, false, true, 260, colorTheme, true, true);
			dialog.show();
			accountInput.setText("");
			dialog.setOnDialogDismissListener(new OnDialogDismissListener() {

				@Override
				public void onDialogDismiss() {
					UiStyleUtils.showSoftInput(accountInput);
				}
			});
			return;
		}

		// 不能和当前用户相同
		String currAccount = AppPreferences.getInstance().getAccount();
		String currCountryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
		// Rejects only when both the typed number and the digits of the shown code equal the
		// stored account and stored code.
		if (oldAccount.equals(currAccount) && countryCode.equals(currCountryCode)) {
			String title = getString(R.string.hint);
			String centerText = getString(R.string.move_account_old_is_now);
			String okBtn = getString(R.string.ok);
			String cancelBtn = getString(R.string.cancel);
			WarningDialog dialog = new WarningDialog(this, title, centerText, okBtn, cancelBtn, true, false, true, 260, colorTheme, true, true);
			dialog.show();
			accountInput.setText("");
			dialog.setOnDialogDismissListener(new OnDialogDismissListener() {

				@Override
				public void onDialogDismiss() {
					UiStyleUtils.showSoftInput(accountInput);
				}
			});
			return;
		}

		final String password = passwordInput.getText().toString();
		if (TextUtils.isEmpty(password)) {
			String title = getString(R.string.hint);
			String centerText = getString(R.string.input_old_psw);
			String okBtn = getString(R.string.ok);
			String cancelBtn = getString(R.string.cancel);
			WarningDialog dialog = new WarningDialog(this, title, centerText, okBtn, cancelBtn, true, false, true, 260, colorTheme, true, true);
			dialog.show();
			passwordInput.setText("");
			dialog.setOnDialogDismissListener(new OnDialogDismissListener() {

				@Override
				public void onDialogDismiss() {
					UiStyleUtils.showSoftInput(passwordInput);
				}
			});
			return;
		}

		// The loading dialog stays up until ResultHandler dismisses it.
		loadingDialog10.show();
		Thread modifyPSWThread = new Thread("ModifyPSWActivity--findPSW") {

			public void run() {
				// obtainMessage ties the message to resultHandler, so sendMessage below delivers
				// it to handleMessage on the main thread.
				Message msg = resultHandler.obtainMessage();
				msg.what = MSG_TRANSFER_RESULT;

				// The current stored account is the target the old account is moved onto.
				String newAccount = AppPreferences.getInstance().getAccount();
				// 非中国号码加上 00 和国家代码
				String countryCode00 = StringMatcher.digitsOnly(countryCodeView.getText().toString());

				String phone = oldAccount;
				// Numbers with code 86 are sent as typed; any other code gets "00" and the code
				// prepended, e.g. code 44 and "7700900123" become "00447700900123".
				if (!countryCode00.equals("86")) {
					phone = "00" + countryCode00 + phone;
				}
				// Whatever moveAccount returns is passed on as msg.obj; ResultHandler reports an
				// empty or null result as a network error.
				msg.obj = ApiClient.getInstance().moveAccount(phone, password, newAccount);
				resultHandler.sendMessage(msg);
			}
		};
		modifyPSWThread.start();
	}

	/**
	 * Sets the base hint from two HTML strings, then appends clickable contact lines chosen by the
	 * stored country code: for "86", two lines that each launch an external app by package name or
	 * warn, copy a value to the clipboard and show a toast; for any other code, one email line.
	 * Contact values are read from the CONTACT system parameter with getJsonValue.
	 */
	private void setupHintText() {
		String currCountryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");

		String hintStr1 = getString(R.string.zhuanyi_hint1);
		String hintStr2 = getString(R.string.zhuanyi_hint2);
		hintView.setText(ApiUtil.parseHtml(hintStr1 + hintStr2));

		String contactText = (String) FileStore.loadSysParams(MyApplication.getAppContext()).get("CONTACT");
		final String qq = StringMatcher.getJsonValue("qq", contactText);
		final String email = StringMatcher.getJsonValue("email", contactText);

		if (currCountryCode.equals("86")) {
			final String weixin = StringMatcher.getJsonValue("wx", contactText);
			String hintStr3 = getString(R.string.about_weixin, weixin);
			SpannableStringBuilder spannableHintStr3 = new SpannableStringBuilder(hintStr3);
			LinkSpan span = new LinkSpan(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// This link copies the weixin_weibo string resource; the looked-up wx value
					// only fills the visible text.
					AboutActivity.launchAppOrWarn(MoveAccountActivity.this, "com.tencent.mm", getString(R.string.app_name_weixin));
					ApiUtil.copyToClipboard(MoveAccountActivity.this, getString(R.string.weixin_weibo));
					WarningDialog.showToastWithAnim(MoveAccountActivity.this, getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, 1);
				}
			});

			// The span covers the whole appended string, so every character of that line is
			// tappable.
			spannableHintStr3.setSpan(span, 0, spannableHintStr3.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			hintView.append(spannableHintStr3);
			// hintStr4是HTML文本
			String hintStr4 = getString(R.string.zhuanyi_hint4);
			hintView.append(ApiUtil.parseHtml(hintStr4));

			String hintStr5 = getString(R.string.about_qq, qq);
			SpannableStringBuilder qqSSB = new SpannableStringBuilder(hintStr5);
			LinkSpan qqLinkSpan = new LinkSpan(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// This link copies the same qq value that fills the visible text.
					AboutActivity.launchAppOrWarn(MoveAccountActivity.this, "com.tencent.mobileqq", getString(R.string.app_name_qq));
					ApiUtil.copyToClipboard(MoveAccountActivity.this, qq);
					WarningDialog.showToastWithAnim(MoveAccountActivity.this, getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, 1);
				}
			});
			qqSSB.setSpan(qqLinkSpan, 0, qqSSB.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			hintView.append(qqSSB);
			// LinkMovementMethod is what delivers taps to the ClickableSpans; long-click is turned
			// off on the hint.
			hintView.setMovementMethod(LinkMovementMethod.getInstance());
			hintView.setLongClickable(false);
		} else {
			String hintTxt = getString(R.string.about_email, email);
			SpannableStringBuilder emailSSB = new SpannableStringBuilder(hintTxt);
			LinkSpan qqLinkSpan = new LinkSpan(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The email is read again from the system parameters when tapped, then copied
					// before sendErrorReport is called.
					String contactText = (String) FileStore.loadSysParams(MyApplication.getAppContext()).get("CONTACT");
					String email = StringMatcher.getJsonValue("email", contactText);
					ApiUtil.copyToClipboard(MoveAccountActivity.this, email);
					WarningDialog.showToastWithAnim(MoveAccountActivity.this, getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, 1);
					AboutActivity.sendErrorReport(MoveAccountActivity.this);
				}
			});
			emailSSB.setSpan(qqLinkSpan, 0, emailSSB.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			hintView.append(emailSSB);
			hintView.setMovementMethod(LinkMovementMethod.getInstance());
			hintView.setLongClickable(false);
		}
	}

	/**
	 * Static, holding the activity only weakly, so a reply that arrives late does not keep a
	 * destroyed activity alive; handleMessage returns early if the activity is gone or finishing.
	 */
	private static class ResultHandler extends Handler {

		WeakReference<MoveAccountActivity> activityRef;

		private ResultHandler(MoveAccountActivity activity) {
			activityRef = new WeakReference<MoveAccountActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MoveAccountActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (msg.what == MSG_TRANSFER_RESULT) {
				try {
					activity.loadingDialog10.dismiss();
					String result = (String) msg.obj;
					String title = activity.getString(R.string.account_transfer_result);
					String centerTxt = "";
					String okBtn = activity.getString(R.string.ok);
					String cancelBtn = activity.getString(R.string.cancel);

					// An empty or null reply skips parsing and shows the network error text.
					if (TextUtils.isEmpty(result)) {
						centerTxt = activity.getString(R.string.network_error);
					} else {
						JSONObject resultJson = new JSONObject(result);
						// Both keys must exist as JSON strings. A missing key throws
						// JSONException, which is caught below and reported as a network
						// error.
						String resultCode = (String) resultJson.get("resultCode");
						String reason = (String) resultJson.get("reason");

						// "0" means success, two specific codes map to dedicated messages, and any
						// other code shows the failure text filled with the server's reason.
						if (resultCode.equals("0")) {
							centerTxt = activity.getString(R.string.account_tranfer_success);
						} else if (resultCode.equals("-10082")) {
							centerTxt = activity.getString(R.string.account_not_exist);
						} else if (resultCode.equals("10003")) {
							centerTxt = activity.getString(R.string.account_or_psw_wrong);
						} else {
							centerTxt = activity.getString(R.string.account_transfer_failure, reason);
						}
					}

					WarningDialog resultDialog = new WarningDialog(activity, title, centerTxt, okBtn, cancelBtn, true, false, true, 260, activity.colorTheme, true, true);
					// The message text is captured so the OK handler can tell success from failure
					// by comparing it to the success string.
					final String resultText = centerTxt;
					resultDialog.setOnClickOkBtnListener(new OnClickOkBtnListener() {

						@Override
						public void onClickOkBtn() {
							if (resultText.equals(activity.getString(R.string.account_tranfer_success))) {
								// 转移成功后发送刷新广播
								Intent refreshIntent = new Intent("com.obvetro.mythcall.ui.MoveAccountActivity.REFRESH");
								activity.sendBroadcast(refreshIntent);

								Intent intent = new Intent(activity, HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(intent);
								activity.finish();

							} else {
								// After any failure the keyboard reopens on the password field for
								// another try.
								UiStyleUtils.showSoftInput(activity.passwordInput);
							}
						}
					});
					resultDialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
					new WarningDialog(activity, activity.getString(R.string.account_transfer_result), activity.getString(R.string.network_error), activity.getString(R.string.ok), activity.getString(R.string.cancel), true, false, true, 260, activity.colorTheme, true, true).show();
				}
			}

		}

	}

	/**
	 * Forwards taps to the given listener and draws its text in a fixed grey without underline
	 * instead of the default link style.
	 */
	class LinkSpan extends ClickableSpan {

		private OnClickListener	listener;

		public LinkSpan(OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(View widget) {
			listener.onClick(widget);
			// The highlight color is set after the listener runs.
			hintView.setHighlightColor(0xffffff00);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Applied after super.updateDrawState, so these values override the default link color
			// and underline.
			ds.setColor(0xff959595);
			ds.setUnderlineText(false);
		}

	}
}
