/*
 * Asks for a password for a phone number and country code received through the Intent, in either
 * register or reset mode. The title string chosen from the "isRegister" extra also decides which
 * mode submitPassword runs. After local validation, a background thread calls ApiClient with the
 * full number and password. It then queues dismissal of the loading dialog and sends one message
 * to messageHandler. On success the handler stores the credentials in AppPreferences, sets the
 * result to RESULT_OK and finishes; on failure it shows the error and reopens the keyboard. Back
 * always asks for confirmation; confirming broadcasts a finish action and closes the screen.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

public class ActivitySetPSW extends BaseActivity implements View.OnClickListener {
	private String phone;
	private String password;
	private TextView titleText;
	private RelativeLayout titleBar;
	private Button submitButton;
	private RelativeLayout clearContainer;
	private RelativeLayout eyeContainer;
	private LinearLayout backButton;
	private ImageView eyeIcon;
	private EditText passwordEdit;

	private Bitmap eyeBitmap;
	private String registerTitle;
	private String resetTitle;
	private String currentTitle;
	private WarningDialog exitDialog;
	private boolean isRegister;
	private String countryCode;
	private int themeColor;
	private boolean useSmallText = false;
	/**
	 * True while the password shows as plain text. onCreate sets it to true and the eye toggle
	 * flips it.
	 */
	private boolean passwordVisible = false;

	/**
	 * What codes the worker threads in submitPassword send to messageHandler. Each thread sends
	 * exactly one of these per submission.
	 */
	protected static final int MSG_REGISTER_SUCCESS = 0;
	protected static final int MSG_REGISTER_FAILED = 1;
	protected static final int MSG_RESET_SUCCESS = 2;
	protected static final int MSG_RESET_FAILED = 3;
	/**
	 * Broadcast action sent when the user confirms leaving in showExitDialog.
	 */
	protected static final String ACTION_FINISH_IDENTIFY_NUM_PAGE = "com.obvetro.mythcall.ui.IdentifyNumPage.finish_identifynumpage";

	/**
	 * Created with the activity, so it is bound to the main looper and may touch views and finish
	 * the activity.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_SUCCESS:
				// Stores the phone, password and country code that were used for the request.
				AppPreferences.getInstance().setPhoneNumber(phone);
				AppPreferences.getInstance().setPassword(password);
				AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", countryCode);

				// Any country code other than "86" overwrites the stored area code. For example,
				// "44" becomes "0044".
				if (!countryCode.equals("86")) {
					AppPreferences.getInstance().setAreaCode("00" + countryCode);
				}

				AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", true);
				String successMessage = ActivitySetPSW.this.getString(R.string.register_success);
				WarningDialog.showToastWithAnim(ActivitySetPSW.this, successMessage,
						R.style.ToastAnim, Toast.LENGTH_LONG);
				AppPreferences.getInstance().setBooleanObject("KEY_IS_NEW_USER", true);
				AppPreferences.getInstance().setBooleanObject("KEY_BOL_REMINDED_CHARGE", true);
				// -1 is the value of RESULT_OK.
				setResult(-1);
				finish();
				break;
			case MSG_REGISTER_FAILED:
				// For both failure codes, obj holds the AppException message set by the worker
				// thread.
				String errorMessage = (String) msg.obj;
				WarningDialog.showToastWithAnim(ActivitySetPSW.this, errorMessage, R.style.ToastAnim,
						Toast.LENGTH_LONG);
				UiStyleUtils.showKeyboardDelayed(passwordEdit);
				break;
			case MSG_RESET_SUCCESS:
				AppPreferences.getInstance().setPhoneNumber(phone);
				AppPreferences.getInstance().setPassword(password);
				AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", countryCode);
				// Unlike registration, reset sets the area code only when none is stored yet.
				if (TextUtils.isEmpty(AppPreferences.getInstance().getAreaCode()) && !countryCode.equals("86")) {
					AppPreferences.getInstance().setAreaCode("00" + countryCode);
				}
				AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", true);
				// Reset also sets "has_logined_background" to false, which registration leaves
				// untouched.
				AppPreferences.getInstance().setBooleanObject("has_logined_background", false);
				String resetSuccessMessage = ActivitySetPSW.this.getString(R.string.resetpassword_success);
				WarningDialog.showToastWithAnim(ActivitySetPSW.this, resetSuccessMessage,
						R.style.ToastAnim, Toast.LENGTH_LONG);
				AppPreferences.getInstance().setBooleanObject("KEY_BOL_REMINDED_CHARGE", true);
				setResult(-1);
				finish();
				break;
			case MSG_RESET_FAILED:
				String resetErrorMessage = (String) msg.obj;
				WarningDialog.showToastWithAnim(ActivitySetPSW.this, resetErrorMessage,
						R.style.ToastAnim, Toast.LENGTH_LONG);
				UiStyleUtils.showKeyboardDelayed(passwordEdit);
				break;
			}
		}
	};

	/**
	 * Runs in three stages: an empty check, then a StringMatcher.isValidPassword check, then the
	 * network call for the current mode. Each failed check shows a dialog whose OK reopens the
	 * keyboard and returns without a request.
	 */
	private void submitPassword() {
		String passwordInput = passwordEdit.getText().toString();

		if (TextUtils.isEmpty(passwordInput)) {
			String title = ActivitySetPSW.this.getString(R.string.hint);
			String message = ActivitySetPSW.this.getString(R.string.please_input_password);
			String confirmText = ActivitySetPSW.this.getString(R.string.ok);
			String cancelText = ActivitySetPSW.this.getString(R.string.cancel);
			WarningDialog dialog = new WarningDialog(ActivitySetPSW.this, title, message, confirmText,
					cancelText, true, false, true, 260, themeColor,
					true, true);
			dialog.show();
			dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
				@Override
				public void onClickOkBtn() {
					UiStyleUtils.showKeyboardDelayed(passwordEdit);
				}
			});
			return;
		}

		if (!StringMatcher.isValidPassword(passwordInput)) {
			String title = ActivitySetPSW.this.getString(R.string.hint);
			String message = ActivitySetPSW.this.getString(R.string.psw_should_be_digital_or_letter);
			String confirmText = ActivitySetPSW.this.getString(R.string.ok);
			String cancelText = ActivitySetPSW.this.getString(R.string.cancel);
			WarningDialog dialog = new WarningDialog(ActivitySetPSW.this, title, message, confirmText,
					cancelText, true, false, true, 260, themeColor,
					true, true);
			dialog.show();
			// Invalid input is wiped so the user starts over.
			passwordEdit.setText("");
			dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
				@Override
				public void onClickOkBtn() {
					UiStyleUtils.showKeyboardDelayed(passwordEdit);
				}
			});
			return;
		}

		// The mode is chosen by comparing the displayed title string with the two loaded titles.
		if (currentTitle.equals(registerTitle)) {
			LoadingDialog loadingDialog = new LoadingDialog(ActivitySetPSW.this,
					UiStyleUtils.getSubBasecolor(ActivitySetPSW.this), false, true);
			loadingDialog.show();
			// Assigned before the thread starts, so the thread and the success handler both use
			// this same value.
			password = passwordInput;
			new Thread("register") {
				public void run() {
					Thread.currentThread().setName("ActivitySetPSW--before register");
					super.run();
					String phoneNumber = phone;

					// A country code other than "86" is prefixed with "00". For example, country
					// "44" and phone "12345" send "004412345", while "86" sends the phone
					// unchanged.
					if (!countryCode.equals("86")) {
						phoneNumber = "00" + countryCode + phone;
					}

					Message msg = Message.obtain();
					try {
						ApiClient.getErrorHelper().startRecharge(ActivitySetPSW.this, phoneNumber, password);
						msg.what = MSG_REGISTER_SUCCESS;
					} catch (AppException e) {
						msg.what = MSG_REGISTER_FAILED;
						msg.obj = e.getMessage();
					}

					// The dismissal is queued on the main thread before the message is sent. Both
					// run on the main looper in that order, so the dialog closes before
					// handleMessage runs.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						}
					});
					messageHandler.sendMessage(msg);
				}
			}.start();
		}

		// Reset mode builds the number the same way, then calls saveLocal instead of
		// startRecharge.
		if (currentTitle.equals(resetTitle)) {
			LoadingDialog loadingDialog = new LoadingDialog(ActivitySetPSW.this,
					UiStyleUtils.getSubBasecolor(ActivitySetPSW.this), false, true);
			loadingDialog.show();

			password = passwordInput;
			new Thread("register") {
				public void run() {
					super.run();
					String phoneNumberToSave = phone;
					if (!countryCode.equals("86")) {
						phoneNumberToSave = "00" + countryCode + phoneNumberToSave;
					}
					Message msg = Message.obtain();
					try {
						ApiClient.getErrorHelper().saveLocal(phoneNumberToSave, password);
						msg.what = MSG_RESET_SUCCESS;
					} catch (AppException e) {
						msg.what = MSG_RESET_FAILED;
						msg.obj = e.getMessage();
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						}
					});
					messageHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Shows the clear control only while the field has at least one character.
	 */
	public class ClearTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s == null || s.length() < 1) {
				ActivitySetPSW.this.clearContainer.setVisibility(View.GONE);
			} else {
				ActivitySetPSW.this.clearContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_psw);
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		useSmallText = UiStyleUtils.isHighDensity(this);

		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
			layoutParams.height = UiStyleUtils.dpToPixel(this, 35.0F);
		} else {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
			layoutParams.height = UiStyleUtils.dpToPixel(this, 50.0F);
		}

		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		// A missing "isRegister" extra defaults to register mode.
		isRegister = intent.getBooleanExtra("isRegister", true);
		countryCode = intent.getStringExtra("country");

		titleText = (TextView) findViewById(R.id.tv_title);
		registerTitle = getResources().getString(R.string.title_set_password);
		resetTitle = getResources().getString(R.string.title_reset_password);
		// currentTitle serves as the mode flag that submitPassword checks.
		currentTitle = isRegister ? registerTitle : resetTitle;
		titleText.setText(currentTitle);

		clearContainer = (RelativeLayout) findViewById(R.id.rl_clear1);

		passwordEdit = (EditText) findViewById(R.id.et_enter_psw);
		passwordEdit.addTextChangedListener(new ClearTextWatcher());

		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitPassword();
				}
				return false;
			}
		});

		eyeContainer = (RelativeLayout) findViewById(R.id.rl_perspect1);
		eyeContainer.setOnClickListener(this);
		eyeIcon = (ImageView) findViewById(R.id.iv_perspect1);
		// A theme-tinted copy of the eye icon, shown while the password is visible. The hidden
		// state uses the untinted drawable.
		eyeBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.setpsw_perspect, themeColor);

		// HideReturnsTransformationMethod shows the text plainly, so the field starts visible with
		// the tinted icon.
		passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		passwordVisible = true;
		eyeIcon.setImageBitmap(eyeBitmap);

		backButton = (LinearLayout) findViewById(R.id.ll_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitySetPSW.this.onBackPressed();
			}
		});

		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleText, null, backIcon);

		submitButton = (Button) findViewById(R.id.btn_submit);
		// The submit button uses themeColor normally and a translucent version of it when pressed.
		int pressedColor = UiStyleUtils.withTranslucentAlpha(themeColor);
		int cornerRadius = UiStyleUtils.dpToPixel(this, 5.0F);
		StateListDrawable backgroundSelector = UiStyleUtils.createPressedRoundSelector(themeColor,
				pressedColor, cornerRadius);
		ApiUtil.setViewBackground(submitButton, backgroundSelector);

		// High-density screens get 13sp password text and a 15sp button, others 16sp and 18sp.
		float passwordTextSize = useSmallText ? 13f : 16f;
		float buttonTextSize = useSmallText ? 15f : 18f;
		passwordEdit.setTextSize(passwordTextSize);
		passwordEdit.setTypeface(Typeface.SANS_SERIF);
		submitButton.setTextSize(buttonTextSize);
	}

	/**
	 * Public with a View parameter, the signature android:onClick expects. Empties the field,
	 * which also hides the clear control through ClearTextWatcher.
	 */
	public void clear1(View view) {
		passwordEdit.setText("");
		passwordEdit.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_perspect1:
			// The caret position is read before the transformation method changes and restored
			// afterward, so it stays where it was.
			int cursorPosition = passwordEdit.getSelectionStart();

			if (passwordVisible) {
				passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordVisible = false;
				eyeIcon.setImageDrawable(ApiUtil.getCompatDrawable(ActivitySetPSW.this, R.drawable.setpsw_perspect));
			} else {
				passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				passwordVisible = true;
				eyeIcon.setImageBitmap(eyeBitmap);
			}

			passwordEdit.setSelection(cursorPosition);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	private void showExitDialog() {
		String title = getString(R.string.hint);
		String message = getString(R.string.verify_to_come_back);
		String confirmText = getString(R.string.ok);
		String cancelText = getString(R.string.cancel);
		exitDialog = new WarningDialog(this, title, message, confirmText, cancelText, true, true, true,
				260, themeColor, true, true);
		exitDialog.show();

		exitDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
			@Override
			public void onClickOkBtn() {
				// Confirming leaves both this screen and, through the broadcast, any listener for
				// ACTION_FINISH_IDENTIFY_NUM_PAGE.
				Intent finishIntent = new Intent(ACTION_FINISH_IDENTIFY_NUM_PAGE);
				sendBroadcast(finishIntent);
				finish();
			}
		});

		exitDialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
			@Override
			public void onClickCancelBtn() {
				// Cancelling keeps the user here and brings the keyboard back to the password
				// field.
				UiStyleUtils.showKeyboardDelayed(passwordEdit);
			}
		});
	}

	/**
	 * android:onClick entry point that shares submitPassword with the keyboard's Done action.
	 */
	public void submit(View view) {
		submitPassword();
	}
}
