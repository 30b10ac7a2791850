/*
 * Runs a phone-number-and-password sign-in screen whose results are saved to AppPreferences.
 * onCreate builds the views, prefills the country code and number from the intent or device, and
 * sets up the agreement text with tappable links. The submit button's path runs through onClick
 * validation, then a worker thread that calls ApiClient, then resultHandler on the main thread,
 * which either saves the credentials and finishes with RESULT_OK or shows the error.
 * UsernameWatcher keeps the number field formatted with dashes for the chosen country code. A
 * static INSTANCE points at the live activity from onCreate until onDestroy.
 */
package com.obvetro.mythcall.ui;

import android.support.annotation.NonNull;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.DeviceIdUtil;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.CountryPickerDialog;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.Map;

public class ActivityLogin extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no screen has
     * been created or after it was destroyed.
     */
    private static ActivityLogin INSTANCE;
    public static final String WARNING_WORDS_KEY = "warning_words";
    protected static final String SIP_ACCOUNT_RESULT_KEY = "sip_account_result";

    protected static final String COUNTRY_CODE_KEY = "countryCode";
    protected static final int MODE_FIRST = 0;
    protected static final int MODE_SECOND = 1;
    /**
     * Request code used when opening RegisterPage; it must stay 0 to match the requestCode check
     * in onActivityResult.
     */
    private static final int DEFAULT_FLAG = 0;
    /**
     * True on high-density screens per UiStyleUtils; onCreate then picks the smaller text sizes.
     */
    private boolean isCompact = false;
    private TextView titleText;
    private RelativeLayout titleLayout; // title relative layout
    private LinearLayout backLayout; // back
    private TextView countryCodeText;
    private EditText usernameEdit;
    private EditText passwordEdit;

    private RelativeLayout clearUsernameLayout;
    private RelativeLayout clearPasswordLayout;
    /**
     * Tracks whether the password is shown in plain text; only perspect flips it, and
     * resultHandler reads it to decide whether to reveal the password after a failed attempt.
     */
    private boolean passwordVisible = false;
    private ImageView perspectIcon;// password hide
    private TextView findPasswordText;// find back password
    private Button submitButton;

    /**
     * Digits-only number used to prefill the field in onCreate; the find-password click later
     * overwrites it with the field's formatted text.
     */
    private String phoneNumber;
    public static final String TELNUM_KEY = "telnum";

    private int themeColor;
    /**
     * Translucent variant of themeColor, used for the not-agreed state and pressed colors.
     */
    private int secondaryColor;

    private ImageView agreeIcon;
    private TextView agreeText;
    private RelativeLayout perspectLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // A successful RegisterPage result counts as signed in, so this screen passes
            // RESULT_OK on to its caller and closes.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();

            } else { // 忘记密码的情况

                String regUsr = usernameEdit.getText().toString();
                // When the field already holds an 11-digit number, the cursor moves to the end of
                // the password field; otherwise it goes back to the end of the number field. For
                // example, "138-1234-5678" has 11 digits once the dashes are stripped.
                if (!TextUtils.isEmpty(regUsr) && StringMatcher.digitsOnly(regUsr).length() == 11) {
                    passwordEdit.requestFocus();
                    String regPin = passwordEdit.getText().toString();
                    if (!TextUtils.isEmpty(regPin)) {
                        passwordEdit.setSelection(regPin.length());
                    }
                } else {
                    usernameEdit.requestFocus();
                    if (!TextUtils.isEmpty(regUsr)) {
                        usernameEdit.setSelection(regUsr.length());
                    }
                }
            }
        }

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_agree:
                // Toggles acceptance of the terms and recolors the icon and text to match;
                // submission is blocked while this is false.
                agreed = !agreed;
                if (agreed) {
                    agreeIcon.setImageBitmap(agreeOnBitmap);
                    agreeText.setTextColor(themeColor);
                } else {
                    agreeIcon.setImageBitmap(agreeOffBitmap);
                    agreeText.setTextColor(secondaryColor);
                }
                break;

            case R.id.btn_submit: { // submit
                // The field shows dashes, so only the digits are sent and checked.
                final String username = StringMatcher.digitsOnly(usernameEdit.getText().toString());
                String password = passwordEdit.getText().toString();
                // Checks run in this order: terms accepted, number present, number shape for code
                // 86, password present. The first failure shows a message and stops submission.
                if (!agreed) {
                    PermissionUtils.hideSoftInput(v);
                    WarningDialog.showToastFromApp("请阅读并同意服务条款和隐私政策");
                    break;
                }
                if (TextUtils.isEmpty(username)) {
                    String title = getString(R.string.hint);
                    String titleInfo = getString(R.string.login_number_null);
                    String ok = getString(R.string.ok);
                    String cancel = getString(R.string.cancel);

                    WarningDialog warnDg = new WarningDialog(this, title, titleInfo, ok, cancel, true,
                            false, true, 260, themeColor, true, true);
                    warnDg.show();
                    warnDg.setOkListener(new WarningDialog.OnClickOkBtnListener() {

                        @Override
                        public void onClickOkBtn() {
                            UiStyleUtils.showKeyboardDelayed(usernameEdit);
                        }
                    });
                    break;
                }
                if (StringMatcher.digitsOnly(countryCodeText.getText().toString()).equals("86")) {
                    // For code 86 the number must be exactly 11 digits, start with 1 and not start
                    // with 10. "13812345678" passes, while "10812345678" and the 10-digit
                    // "1381234567" both show the wrong-number dialog.
                    if (!TextUtils.isEmpty(username) && (!(username.startsWith("1") && !username.startsWith("10")) || username.length() != 11)) {
                        String title = getString(R.string.hint);
                        WarningDialog warnDg = new WarningDialog(this, title, getString(R.string.phone_number_wrong),
                                getString(R.string.ok), "");
                        warnDg.show();
                        warnDg.setOkListener(new WarningDialog.OnClickOkBtnListener() {

                            @Override
                            public void onClickOkBtn() {
                                UiStyleUtils.showKeyboardDelayed(usernameEdit);
                            }
                        });
                        break;
                    }
                }

                if (TextUtils.isEmpty(password)) {
                    String title = getString(R.string.hint);
                    String titleInfo = getString(R.string.login_password_null);
                    String ok = getString(R.string.ok);
                    String cancel = getString(R.string.cancel);

                    WarningDialog warnDg = new WarningDialog(this, title, titleInfo, ok, cancel, true,
                            false, true, 260, themeColor, true, true);
                    warnDg.show();
                    warnDg.setOkListener(new WarningDialog.OnClickOkBtnListener() {

                        @Override
                        public void onClickOkBtn() {
                            // password visible
                            UiStyleUtils.showKeyboardDelayed(passwordEdit);
                        }
                    });
                    break;
                }
                // Shown before the worker thread starts and dismissed by it on the UI thread
                // whether the call succeeds or fails.
                final LoadingDialog loadingDialog = new LoadingDialog(this, UiStyleUtils.getSubBasecolor(this), false, true);
                loadingDialog.show();
                new Thread("login") {

                    @Override
                    public void run() {
                        super.run();
                        Thread.currentThread().setName("ActivityLogin2--login");
                        String phone = username;
                        // The country code is read again on the worker thread. Numbers for any
                        // code other than 86 are sent in international form: code 44 with
                        // 7700900123 becomes "00447700900123".
                        String country = StringMatcher.digitsOnly(countryCodeText.getText().toString());
                        if (!country.equals("86")) {
                            phone = "00" + country + phone;
                        }

                        // Message.what carries the outcome for resultHandler: 0 means the call
                        // returned normally, and 1 means it threw AppException, whose message goes
                        // in obj for the error dialog.
                        Message msg = Message.obtain();
                        try {
                            // Success is defined only by this call not throwing AppException; on
                            // success a preference flag is also set before the result is posted.
                            ApiClient.getErrorHelper().startPayment(ActivityLogin.this, phone, password);
                            msg.what = 0;
                            AppPreferences.getInstance().setBooleanObject("KEY_BOL_REMINDED_CHARGE", true);
                        } catch (AppException e) {
                            msg.what = 1;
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
                        // resultHandler was created with the activity on the main thread, so the
                        // result is handled there and can touch views.
                        resultHandler.sendMessage(msg);
                    }
                }.start();
                break;
            }
            case R.id.tv_country_num: { // country num
                // A blurred capture of the screen is stored in BitmapCache under a fixed key
                // before the country picker opens.
                Bitmap bmp = UiStyleUtils.getBlurredBottomBar(this);
                BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bmp);
                CountryPickerDialog dialog = new CountryPickerDialog(this);
                dialog.showDialog();
                dialog.setListener(new CountryPickerDialog.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(Map<String, String> country) {
                        // The current digits are reformatted for the new code. The cursor is
                        // computed before setText because setText moves it. Because the digits
                        // don't change, UsernameWatcher's lastText check skips a second reformat.
                        String countryCode = country.get("country_code");
                        String display = "+" + countryCode;
                        countryCodeText.setText(display);
                        String phoneNumber = StringMatcher.formatPhoneWithDashes(StringMatcher.digitsOnly(usernameEdit.getText().toString()), countryCode);
                        int cursor = StringMatcher.adjustCursorForDashes(phoneNumber, usernameEdit);
                        usernameEdit.setText(phoneNumber);
                        usernameEdit.setSelection(cursor);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        INSTANCE = this;
        init();

        themeColor = UiStyleUtils.getCurrentBaseColor(this);
        secondaryColor = UiStyleUtils.withTranslucentAlpha(themeColor);

        isCompact = UiStyleUtils.isHighDensity(this);

        // title
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp when the status bar color could be applied and 50dp otherwise.
        if (UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg))) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            lp.height = UiStyleUtils.dpToPixel(this, 35f);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            lp.height = UiStyleUtils.dpToPixel(this, 50f);
        }

        Intent it = getIntent();
        String reminder = it.getStringExtra(WARNING_WORDS_KEY);
        phoneNumber = it.getStringExtra(TELNUM_KEY);
        String countryCode = it.getStringExtra(COUNTRY_CODE_KEY);

        // An optional warning text passed in the intent is shown in a dialog as soon as the screen
        // opens.
        if (!TextUtils.isEmpty(reminder)) {
            String title = getString(R.string.tixing);
            String titleInfo = reminder;
            String ok = getString(R.string.i_know);
            String cancel = getString(R.string.cancel);

            WarningDialog warnDg = new WarningDialog(this, title, titleInfo, ok, cancel, true,
                    false, true, 260, themeColor, true, true);
            warnDg.show();
        }

        titleText = (TextView) findViewById(R.id.tv_title);
        String noAccount = getString(R.string.smssdk_title_login);
        titleText.setText(noAccount);
        countryCodeText = (TextView) findViewById(R.id.tv_country_num);
        // With no code in the intent, the device's country id is used when it is positive,
        // otherwise "86".
        if (TextUtils.isEmpty(countryCode)) {
            int code = DeviceIdUtil.getCountryId();
            String define = "86";
            if (code > 0) {
                define = String.valueOf(code);
            }
            countryCode = define;
        }
        countryCodeText.setText("+" + countryCode);
        countryCodeText.setOnClickListener(this);

        // An empty number falls back to the one MyApplication provides, unless the app channel
        // matches one fixed name, ignoring case.
        if (TextUtils.isEmpty(phoneNumber) && !MyApplication.getInstance().getChannel().equalsIgnoreCase("Vivo")) {
            phoneNumber = MyApplication.getInstance().getPhoneNumber();
        }
        phoneNumber = StringMatcher.digitsOnly(phoneNumber);
        usernameEdit = (EditText) findViewById(R.id.et_enter_username);
        String phoneWithDashes = StringMatcher.formatPhoneWithDashes(phoneNumber, countryCode);
        // Text is set before the watchers are attached, so the prefill doesn't trigger
        // reformatting or focus changes.
        usernameEdit.setText(phoneWithDashes);
        if (!TextUtils.isEmpty(phoneNumber)) {
            usernameEdit.setSelection(usernameEdit.getText().length());
        }
        passwordEdit = (EditText) findViewById(R.id.et_enter_psw);
        usernameEdit.addTextChangedListener(new UsernameWatcher());
        passwordEdit.addTextChangedListener(new PasswordWatcher());
        // A prefilled number that UiStyleUtils treats as a China mobile number needs no editing,
        // so focus starts in the password field.
        if (UiStyleUtils.isChinaMobileNumber(phoneNumber)) {
            passwordEdit.requestFocus();
        } else {
            usernameEdit.requestFocus();
        }

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's Done action submits the form through the same onClick path.
                    // Returning false lets the system handle the action too.
                    submitButton.performClick();
                }
                return false;
            }
        });

        clearUsernameLayout = (RelativeLayout) findViewById(R.id.rl_clear1);
        clearPasswordLayout = (RelativeLayout) findViewById(R.id.rl_clear2);
        // The clear button's visibility is set here for the prefill because the watcher isn't yet
        // attached when the text is set.
        if (!TextUtils.isEmpty(phoneNumber)) {
            clearUsernameLayout.setVisibility(View.VISIBLE);
        } else {
            clearUsernameLayout.setVisibility(View.GONE);
        }
        perspectLayout = (RelativeLayout) findViewById(R.id.rl_perspect);
        perspectIcon = (ImageView) findViewById(R.id.iv_perspect);

        findPasswordText = (TextView) findViewById(R.id.tv_findPSW);
        TextPaint paint = findPasswordText.getPaint();
        paint.setFakeBoldText(true);
        ColorStateList csl = UiStyleUtils.createPressedColorList(themeColor, secondaryColor);
        findPasswordText.setTextColor(csl);
        // Opens RegisterPage in a non-registering mode with the current number and country digits.
        // The result comes back to onActivityResult under request code 0.
        findPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = usernameEdit.getText().toString();
                Intent intent = new Intent(ActivityLogin.this, RegisterPage.class);
                intent.putExtra("isRegister", false);
                intent.putExtra("number", phoneNumber);
                intent.putExtra("country", StringMatcher.digitsOnly(countryCodeText.getText().toString()));
                startActivityForResult(intent, DEFAULT_FLAG);
            }
        });

        // On touch, the link becomes focusable and takes focus away from the edit fields.
        // Returning false lets the normal click still reach the click listener.
        findPasswordText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                findPasswordText.setFocusable(true);
                findPasswordText.setFocusableInTouchMode(true);
                findPasswordText.requestFocus();
                return false;
            }
        });


        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleText, null, backIcon);

        submitButton = (Button) findViewById(R.id.btn_submit);
        int radius = UiStyleUtils.dpToPixel(this, 5f);
        int backgroundColor2 = UiStyleUtils.withTranslucentAlpha(themeColor);

        // The submit button gets a rounded background that uses themeColor normally and the
        // translucent color when pressed, with a 5dp corner radius.
        StateListDrawable stateShape = UiStyleUtils.createPressedRoundSelector(themeColor, backgroundColor2, radius);
        ApiUtil.setViewBackground(submitButton, stateShape);
        submitButton.setOnClickListener(this);

        agreeIcon = (ImageView) findViewById(R.id.iv_agree);
        // Both checkbox images are tinted once here and reused on every toggle.
        agreeOffBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.agree_not, backgroundColor2);
        agreeOnBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.registerpage_agree, themeColor);
        if (agreed) {
            agreeIcon.setImageBitmap(agreeOnBitmap);
        } else {
            agreeIcon.setImageBitmap(agreeOffBitmap);
        }
        agreeIcon.setOnClickListener(this);


        agreeText = (TextView) findViewById(R.id.tv_readAndAgree);
        String agreementString = getString(R.string.login_agreement);
        String privacyString = getString(R.string.login_privacy);
        // The agreement and privacy labels are inserted into a formatted string. Their positions
        // are then found with indexOf so each can be underlined and made tappable. This relies on
        // each label appearing in the full string.
        String fullString = getString(R.string.login_read_and_agree_agreement_privacy, agreementString, privacyString);
        SpannableStringBuilder spannable = new SpannableStringBuilder(fullString);
        int aS = fullString.indexOf(agreementString);
        int aE = aS + agreementString.length();
        UnderlineSpan aSpan = new UnderlineSpan();
        spannable.setSpan(aSpan, aS, aE, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        int pS = fullString.indexOf(privacyString);
        int pE = pS + privacyString.length();
        UnderlineSpan pSpan = new UnderlineSpan();
        spannable.setSpan(pSpan, pS, pE, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ClickableSpan proclickSpan_agreement = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {//点击事件
                Intent intent = new Intent(ActivityLogin.this, AgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {//链接样式定义
                // The parent call keeps the default link look such as the underline, and the color
                // is then replaced with themeColor.
                super.updateDrawState(ds);//下划线
                ds.setColor(themeColor);//另外设置颜色
            }
        };
        spannable.setSpan(proclickSpan_agreement, aS, aE, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan proclickSpan_privacy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {//点击事件
                Intent intent = new Intent(ActivityLogin.this, PrivacyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {//链接样式定义
                super.updateDrawState(ds);//下划线
                ds.setColor(themeColor);//另外设置颜色
            }
        };
        // ClickableSpan taps only work when the TextView uses LinkMovementMethod.
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        spannable.setSpan(proclickSpan_privacy, pS, pE, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreeText.setText(spannable);


        // agreed is false on first creation, so this normally shows the translucent not-agreed
        // color, matching what onClick uses after a toggle.
        if (agreed) {
            agreeText.setTextColor(themeColor);
        } else {
            agreeText.setTextColor(backgroundColor2);
        }


        // Compact screens get smaller text: 15 instead of 18 for the main fields and button, 10
        // instead of 12 for the link, and 13 instead of 15 for the agreement text.
        countryCodeText.setTextSize(isCompact ? 15f : 18f);
        usernameEdit.setTextSize(isCompact ? 15f : 18f);
        passwordEdit.setTextSize(isCompact ? 15f : 18f);
        // Setting the typeface explicitly keeps the password field in the same sans-serif face as
        // the other inputs.
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        findPasswordText.setTextSize(isCompact ? 10f : 12f);
        submitButton.setTextSize(isCompact ? 15f : 18f);
        agreeText.setTextSize(isCompact ? 13f : 15f);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Clears the static reference so getInstance stops returning this destroyed activity.
        if (INSTANCE != null) {
            INSTANCE = null;
        }
    }

    /**
     * Checkbox images created in onCreate. agreed starts false, so the terms must be accepted on
     * each new screen before submitting.
     */
    private Bitmap agreeOffBitmap, agreeOnBitmap;
    private boolean agreed = false;

    /**
     * Empty; onCreate calls it before any view is looked up.
     */
    private void init() {
    }

    /**
     * Runs on the main thread and receives the worker thread's result: what 0 for success and 1
     * for failure with the error text in obj.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0: { // sucess
                    // Saves the digits-only number, the password, a launch-succeeded flag and the
                    // country code. A "00"-prefixed area code, such as "00852" for code 852, is
                    // saved only when none is stored yet and the code isn't 86.
                    AppPreferences.getInstance().setPhoneNumber(StringMatcher.digitsOnly(usernameEdit.getText().toString()));
                    AppPreferences.getInstance().setPassword(passwordEdit.getText().toString());
                    AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", true);
                    String countryCode = StringMatcher.digitsOnly(countryCodeText.getText().toString());
                    AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", countryCode);
                    if (TextUtils.isEmpty(AppPreferences.getInstance().getAreaCode()) && !countryCode.equals("86")) {
                        AppPreferences.getInstance().setAreaCode("00" + countryCode);
                    }
                    // The logging switch is restored from the saved preference first, so a flag
                    // set in an earlier session stays in effect.
                    AppLogger.defaultEnabled = AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_SEND_ERROR");


                    // If the hexadecimal form of the stored number matches one of four fixed
                    // values, the logging preference is turned on and saved. Each check runs only
                    // while logging is still off.
                    String phone = AppPreferences.getInstance().getPhoneNumber();
                    if (!TextUtils.isEmpty(phone)) {
                        //输出日志，方便调试
                        if (Long.toHexString(Long.valueOf(phone)).equals("451be8fbf") && !AppLogger.defaultEnabled) {
                            AppPreferences.getInstance().setBooleanObject("KEY_SHOW_SEND_ERROR", true);
                            AppLogger.defaultEnabled = true;
                        }
                        if (Long.toHexString(Long.valueOf(phone)).equals("437bfc95c") && !AppLogger.defaultEnabled) {
                            AppPreferences.getInstance().setBooleanObject("KEY_SHOW_SEND_ERROR", true);
                            AppLogger.defaultEnabled = true;
                        }
                        if (Long.toHexString(Long.valueOf(phone)).equals("2dfdc1c35") && !AppLogger.defaultEnabled) {
                            AppPreferences.getInstance().setBooleanObject("KEY_SHOW_SEND_ERROR", true);
                            AppLogger.defaultEnabled = true;
                        }
                        if (Long.toHexString(Long.valueOf(phone)).equals("1753ee4d3") && !AppLogger.defaultEnabled) {
                            AppPreferences.getInstance().setBooleanObject("KEY_SHOW_SEND_ERROR", true);
                            AppLogger.defaultEnabled = true;
                        }

                    }
                    // With logging on, the logger is started if not already running and set to
                    // level 5; otherwise the level is set to 1.
                    if (AppLogger.defaultEnabled) {
                        if (!AppLogger.running) {
                            AppLogger.getInstance(ActivityLogin.this).startLogging();
                        }
                        AppLogger.setLogLevel(5);
                    } else {
                        AppLogger.setLogLevel(1);
                    }

                    // The caller receives RESULT_OK and this screen closes.
                    ActivityLogin.this.setResult(RESULT_OK);
                    finish();
                    break;
                }
                case 1: {
                    String stringTitle = getString(R.string.login_result);
                    String stringOk = getString(R.string.ok);
                    String stringCancel = getString(R.string.cancel);
                    // Shows the exception message from the worker thread; OK then reopens the
                    // keyboard on the password field.
                    WarningDialog warnDg = new WarningDialog(ActivityLogin.this, stringTitle, (String) msg.obj, stringOk, stringCancel, true,
                            false, true, 260, themeColor, true, true);
                    warnDg.show();
                    // While the password is hidden, a click is performed on the show/hide layout
                    // so the text that was entered can be checked.
                    if (!passwordVisible) {
                        perspectLayout.performClick();
                    }
                    warnDg.setOkListener(new WarningDialog.OnClickOkBtnListener() {
                        @Override
                        public void onClickOkBtn() {
                            UiStyleUtils.showKeyboardDelayed(passwordEdit);
                        }
                    });
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Switches the password between masked and plain text and updates the eye icon, tinted with
     * themeColor when shown. Changing the transformation method moves the cursor, so the selection
     * start is saved first and restored afterwards.
     */
    public void perspect(View view) {
        int endIndex = passwordEdit.getSelectionStart();
        if (passwordVisible) {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordVisible = false;
            perspectIcon.setImageDrawable(ApiUtil.getCompatDrawable(ActivityLogin.this, R.drawable.setpsw_perspect));
        } else {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordVisible = true;
            Bitmap bitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.setpsw_perspect, themeColor);
            perspectIcon.setImageBitmap(bitmap);
        }
        passwordEdit.setSelection(endIndex);
    }

    /**
     * Shows the password clear button only while the field has text.
     */
    public class PasswordWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s == null || s.length() < 1) {
                clearPasswordLayout.setVisibility(View.GONE);
            } else {
                clearPasswordLayout.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    /**
     * Keeps the number field formatted with dashes for the current country code and shows the
     * clear button only while there is text.
     */
    public class UsernameWatcher implements TextWatcher {

        /**
         * Last digits-only value formatted. setText inside onTextChanged fires this watcher again,
         * and this check stops that nested call from reformatting again and looping.
         */
        private String lastText = "";

        @Override
        public void afterTextChanged(Editable s) {
            // Focus moves to the password field once the digits form a China mobile number per
            // UiStyleUtils, and stays on or returns to the number field otherwise.
            String denum = StringMatcher.digitsOnly(s.toString());
            if (UiStyleUtils.isChinaMobileNumber(denum)) {
                ActivityLogin.this.passwordEdit.requestFocus();
            } else {
                ActivityLogin.this.usernameEdit.requestFocus();
            }
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null || s.length() < 1) {
                clearUsernameLayout.setVisibility(View.GONE);
            } else {

                clearUsernameLayout.setVisibility(View.VISIBLE);
            }
            // Only a change in the digits triggers reformatting, so typing or deleting just a dash
            // does not. The cursor is worked out before setText replaces the text.
            String digits = StringMatcher.digitsOnly(s.toString());
            if (!digits.equals(lastText)) {
                lastText = digits;
                String countryCode = StringMatcher.digitsOnly(countryCodeText.getText().toString());
                String phoneNumber = StringMatcher.formatPhoneWithDashes(digits, countryCode);
                int cursor = StringMatcher.adjustCursorForDashes(phoneNumber, usernameEdit);
                usernameEdit.setText(phoneNumber);
                usernameEdit.setSelection(cursor);
            }
        }
    }

    /**
     * Clearing the text fires UsernameWatcher, which hides the clear button because the field is
     * now empty.
     */
    public void clear1(View view) {
        usernameEdit.setText("");
    }

    /**
     * Clearing the text fires PasswordWatcher, which hides the password clear button.
     */
    public void clear2(View view) {
        passwordEdit.setText("");

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns the activity most recently created and not yet destroyed, or null.
     */
    public static ActivityLogin getInstance() {
        return INSTANCE;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
