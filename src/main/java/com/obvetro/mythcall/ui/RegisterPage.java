/*
 * Collects a phone number and country code, then starts either registration or password recovery
 * depending on the "isRegister" intent extra. onCreate builds the screen, and PhoneTextWatcher
 * re-formats the digits as the user types. The next button checks the agreement toggle and the
 * number, then a background thread asks ApiClient about the number and shows a confirm dialog, the
 * already-registered dialog or a toast. Confirming runs PhoneCheckThread, or skips it once a
 * stored counter is exceeded, and ResultHandler turns the outcome into an IdentifyNumPage or
 * ActivitySetPSW launch. onActivityResult finishes with RESULT_OK when any of those screens
 * returns RESULT_OK.
 */
package com.obvetro.mythcall.ui;

import android.support.annotation.NonNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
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
import com.obvetro.mythcall.utils.ObvetroNative;
import com.obvetro.mythcall.utils.OneClickLoginHelper;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.CountryPickerDialog;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册验证页
 */
public class RegisterPage extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; every
     * one of them finishes this page on RESULT_OK.
     */
    protected static final int REQUEST_CODE_IDENTIFY = 0;
    protected static final int REQUEST_CODE_LOGIN2 = 1;
    public static final int REQUEST_CODE_SET_PASSWORD = 2;
    /**
     * Values for Message.what, sent from PhoneCheckThread and the confirm dialog and switched on
     * in ResultHandler.handleMessage.
     */
    protected static final int MSG_SUCCESS2 = 0;
    protected static final int MSG_FAILED = 1;
    private static final int MSG_PASSWORD_NEXT = 2;
    /**
     * Set to the newest page in onCreate and cleared in onDestroy, so getInstance returns null
     * while no page is alive.
     */
    private static RegisterPage INSTANCE;
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_ALTERNATE = 1;

    private LinearLayout backLayout;
    private TextView titleText;
    private TextView countryCodeText;
    private Button nextButton;
    private boolean isRegister;//用于区分注册和忘记密码分支
    private RelativeLayout clearContainer;
    private EditText phoneEdit;
    private ImageView clearIcon;
    private RelativeLayout titleBar;
    /**
     * Created lazily on the UI thread by showLoading or hideLoading; ResultHandler dismisses it
     * directly, relying on showLoading having run earlier in the same flow.
     */
    private LoadingDialog loadingDialog13;
    /**
     * Digits only. It is written on the main thread before the check thread starts, and both the
     * dialogs and ResultHandler read it when building intents.
     */
    private String phoneNumber;
    private int countryPickerRequest;
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper even
     * when they are sent from worker threads.
     */
    private ResultHandler resultHandler;
    private int grayColor;
    private boolean isSmallScreen = false;
    private int themeColor;
    private StateListDrawable nextBackground;
    private GradientDrawable nextSolidDrawable;
    private ImageView agreeIcon;
    /**
     * Starts false and changes only through the agreement icon; it gates the next button, the
     * keyboard Done action and the initial icon and text colours.
     */
    private boolean isAgreed = false;
    private TextView agreeTextView;
    private Bitmap agreeOnBitmap;
    private Bitmap agreeOffBitmap;
    /**
     * Passed to IdentifyNumPage as the "platform" extra; it is only assigned in the confirm
     * dialog's OK handler.
     */
    private String smsPlatform;

    /**
     * Keeps the field showing the digits grouped by StringMatcher for the current country code,
     * and toggles the clear button as text appears or disappears.
     */
    public class PhoneTextWatcher implements TextWatcher {
        private String lastText = "";   // 记录上次的文字

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Raw length, dashes included, so the clear button shows as soon as any character is
            // present.
            int len = s.length();
            String curTxt = StringMatcher.digitsOnly(s.toString());
            int lenNum = curTxt.length();
            if (len >= 1) {
                clearContainer.setVisibility(View.VISIBLE);
            } else {
                clearContainer.setVisibility(View.GONE);
            }
            // Read on every change, so the grouping follows a country picked after typing started.
            String countryCode = StringMatcher.digitsOnly(countryCodeText.getText().toString());
            if (lenNum == 11 && isAgreed && countryCode.equals("86") || !countryCode.equals("86") && isAgreed) {
                if (curTxt.equals(lastText)) {
                }
            }
            // setText below calls onTextChanged again; because the re-formatted text has the same
            // digits as lastText, that nested call skips this block and the loop stops after one
            // pass.
            if (!curTxt.equals(lastText)) {
                lastText = curTxt;
                String resultString = StringMatcher.formatPhoneWithDashes(curTxt, countryCode);
                // The cursor position is worked out from the field's state before setText replaces
                // the text, so the cursor keeps its place among the digits when dashes are added
                // or removed.
                int selection = StringMatcher.adjustCursorForDashes(resultString, phoneEdit);
                phoneEdit.setText(resultString);
                phoneEdit.setSelection(selection);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Opens ActivityLogin prefilled with the entered digits and country code. Cancelling or
     * dismissing the dialog brings the keyboard back so the user can correct the number.
     */
    private void showAlreadyRegisteredDialog() {
        String hint = getString(R.string.hint);
        String message = getString(R.string.already_registered_two_choices);
        String okText = getString(R.string.go_to_login);
        String cancelText = getString(R.string.cancel);
        boolean showCancelButton = true;
        boolean showOverlay = false;
        boolean dismissOnOverlay = true;
        int buttonRadius = 260;

        WarningDialog warningDialog = new WarningDialog(RegisterPage.this, hint, message,
                okText, cancelText, showCancelButton, showOverlay, dismissOnOverlay,
                buttonRadius, themeColor, true, true);
        warningDialog.show();

        // The login screen is started for a result, so a successful login also finishes this page
        // through onActivityResult.
        warningDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
            @Override
            public void onClickOkBtn() {
                Intent intent1 = new Intent(RegisterPage.this, ActivityLogin.class);
                intent1.putExtra("telnum", StringMatcher.digitsOnly(phoneEdit.getText().toString()));
                intent1.putExtra("countryCode", StringMatcher.digitsOnly(countryCodeText.getText().toString()));
                startActivityForResult(intent1, REQUEST_CODE_LOGIN2);
            }
        });

        // Both the cancel and dismiss listeners refocus the phone field, because the dialog can
        // close either way.
        warningDialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
            @Override
            public void onClickCancelBtn() {
                UiStyleUtils.showKeyboardDelayed(phoneEdit);
            }
        });
        warningDialog.setDismissListener(new WarningDialog.OnDialogDismissListener() {
            @Override
            public void onDialogDismiss() {
                UiStyleUtils.showKeyboardDelayed(phoneEdit);
            }
        });
    }

    /**
     * All three request codes follow the same rule: RESULT_OK is passed up to this page's caller
     * and the page closes; any other result reopens the keyboard. Other request codes go only to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_IDENTIFY) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                UiStyleUtils.showKeyboardDelayed(phoneEdit);
            }
        } else if (requestCode == REQUEST_CODE_LOGIN2) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                UiStyleUtils.showKeyboardDelayed(phoneEdit);
            }
        } else if (requestCode == REQUEST_CODE_SET_PASSWORD) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                UiStyleUtils.showKeyboardDelayed(phoneEdit);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Captured on the main thread before the worker thread starts, which then reads
                // this field and not the view.
                phoneNumber = StringMatcher.digitsOnly(phoneEdit.getText().toString());

                // The agreement check comes before any number check, so an empty number with the
                // terms unticked shows only the terms toast.
                if (!isAgreed) {
                    WarningDialog.showToastFromApp("请阅读并同意服务条款和隐私政策");
                    return;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    WarningDialog.showToastWithAnim(RegisterPage.this, getString(R.string.phone_number_should_not_be_null), R.style.ToastAnim, 1);
                    UiStyleUtils.showKeyboardDelayed(phoneEdit);
                    return;
                } else if (StringMatcher.digitsOnly(countryCodeText.getText().toString()).equals("86")) {
                    // For country code 86 the number must be 11 digits starting with "1" but not
                    // "10": "13800000000" passes, while "10012345678" and "1380000000" (10 digits)
                    // are rejected. Other country codes are not checked for length.
                    if (!TextUtils.isEmpty(phoneNumber) && (phoneNumber.length() != 11 || !phoneNumber.startsWith("1") || phoneNumber.startsWith("10"))) {
                        WarningDialog.showToastWithAnim(RegisterPage.this, getString(R.string.phone_number_wrong), R.style.ToastAnim, 1);
                        UiStyleUtils.showKeyboardDelayed(phoneEdit);
                        return;
                    }
                }
                // Network work runs off the main thread, and every UI change inside goes through
                // runOnUiThread, directly or through showLoading, hideLoading and
                // showConfirmPhoneDialog.
                new Thread() {// 检查手机号是否存在
                    @Override
                    public void run() {
                        showLoading();

                        String telnumingbiao = phoneNumber;
                        String countryCode = StringMatcher.digitsOnly(countryCodeText.getText().toString());
                        // Non-86 numbers are sent in international form: code 44 with 5551234
                        // becomes "00445551234". Code 86 numbers are sent as entered.
                        if (!countryCode.equals("86")) {
                            telnumingbiao = "00" + countryCode + telnumingbiao;
                        }
                        // Sets the reload flag and calls reloadSystemParams on this worker thread
                        // before the number is checked.
                        AppPreferences.getInstance().setBooleanObject("should_reload_system", true);
                        ActivityLauncher.reloadSystemParams(RegisterPage.this);

                        try {
                            int result = ApiClient.getErrorHelper().checkResult(telnumingbiao);
                            boolean checkExist = (result == 1);
                            // Register mode with result 1, or recovery mode with any other result,
                            // leads to the confirm dialog. Register mode with a result other than
                            // 1 shows the already-registered dialog, and recovery mode with result
                            // 1 shows the not-exist toast.
                            if ((isRegister && checkExist) || (!isRegister && !checkExist)) {
                                showConfirmPhoneDialog();
                            } else if (isRegister && !checkExist) {
                                // Dialogs must be built on the UI thread; showConfirmPhoneDialog
                                // posts itself, but this dialog method does not, so it is wrapped
                                // here.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAlreadyRegisteredDialog();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WarningDialog.showToastWithAnim(RegisterPage.this, getString(R.string.check_user_not_exist), R.style.ToastAnim, 1);
                                        UiStyleUtils.showKeyboardDelayed(phoneEdit);
                                    }
                                });
                            }
                        } catch (AppException e) {
                            // An AppException message is shown as a toast and the user stays on
                            // the page; hideLoading below still runs.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WarningDialog.showToastWithAnim(RegisterPage.this, e.getMessage(), R.style.ToastAnim, 1);
                                    UiStyleUtils.showKeyboardDelayed(phoneEdit);
                                }
                            });
                        }
                        // Runs after every branch, including the exception path; it is posted
                        // after any confirm dialog post, so the spinner closes after that dialog
                        // is queued.
                        hideLoading();
                    }
                }.start();
                break;
            case R.id.tv_country_num:
                countryPickerRequest = 1;
                // A blurred capture of the screen is stored in BitmapCache under this key right
                // before the picker opens.
                Bitmap bmp = UiStyleUtils.getBlurredBottomBar(this); // 获取截图
                BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bmp);
                final CountryPickerDialog countryPickerDialog = new CountryPickerDialog(this);
                countryPickerDialog.showDialog();
                countryPickerDialog.setListener(new CountryPickerDialog.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(Map<String, String> country) {
                        // The code arrives without "+", which is added for display; digitsOnly
                        // later removes it again wherever the code is read.
                        String code = country.get("country_code");
                        String countryStr = "+" + code;
                        countryCodeText.setText(countryStr);
                        String curTxt = StringMatcher.digitsOnly(phoneEdit.getText().toString());
                        // The digits already typed are regrouped for the new code, because the
                        // grouping depends on the country code.
                        String resultString = StringMatcher.formatPhoneWithDashes(curTxt, code);
                        int selection = StringMatcher.adjustCursorForDashes(resultString, phoneEdit);
                        phoneEdit.setText(resultString);
                        phoneEdit.setSelection(selection);
                    }
                });
                break;
            case R.id.iv_clear:
                // Clearing the text triggers PhoneTextWatcher, which hides the clear button once
                // the length reaches 0.
                phoneEdit.setText("");
                break;
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.iv_agree:
                // Flipping the flag changes the icon and text colour here; the next button and
                // keyboard Done action read the flag when they are used.
                isAgreed = !isAgreed;
                if (isAgreed) {
                    agreeIcon.setImageBitmap(agreeOnBitmap);
                    agreeTextView.setTextColor(themeColor);
                } else {
                    agreeIcon.setImageBitmap(agreeOffBitmap);
                    // This local variable hides the grayColor field; the off state uses the
                    // translucent theme colour, matching what onCreate sets when the page starts
                    // unagreed.
                    int grayColor = UiStyleUtils.withTranslucentAlpha(themeColor);
                    agreeTextView.setTextColor(grayColor);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smssdk_regist_page);
        // Set before any other work so getInstance returns this page while onCreate is still
        // running.
        INSTANCE = this;
        // vivo渠道每12小时最多初始化一次一键登录
        if (MyApplication.getInstance().getChannel().equalsIgnoreCase("Vivo")) {
            // The stored time defaults to 0, so on a first run the difference is always larger
            // than the window and the login page is attempted.
            final long lastvivoLoginTime = (Long) SharedPrefsHelper.get(RegisterPage.this, "vivoLoginLasttime", 0L);
            // 12 * 60 * 60 * 1000 = 43,200,000 ms, which is twelve hours since the last attempt.
            if (System.currentTimeMillis() - lastvivoLoginTime > 12 * 60 * 60 * 1000) {
                new Thread() {
                    @Override
                    public void run() {
                        // The timestamp is written before showLoginPage is called, so any page
                        // created within the next twelve hours skips this, whatever the outcome of
                        // the call.
                        SharedPrefsHelper.put(RegisterPage.this, "vivoLoginLasttime", System.currentTimeMillis());
                        OneClickLoginHelper oneClickLoginHelper = new OneClickLoginHelper();
                        oneClickLoginHelper.showLoginPage(RegisterPage.this);
                    }
                }.start();
            }
        } else {
            // Other channels call showLoginPage on a worker thread every time this page is
            // created, with no time limit.
            new Thread() {
                @Override
                public void run() {
                    OneClickLoginHelper oneClickLoginHelper = new OneClickLoginHelper();
                    oneClickLoginHelper.showLoginPage(RegisterPage.this);
                }
            }.start();
        }
        ObvetroNative.decode("");
        themeColor = UiStyleUtils.getCurrentBaseColor(this);
        // Chooses the smaller text sizes set at the end of onCreate.
        isSmallScreen = UiStyleUtils.isHighDensity(this);
        resultHandler = new ResultHandler(this);
        {
            titleBar = (RelativeLayout) findViewById(R.id.rl_title);
            int titleColor = getResources().getColor(R.color.status_bg);
            boolean setStatusBarSuccess = UiStyleUtils.setStatusBarColor(this, titleColor);
            // The title bar is 35dp tall when the status bar colour could be set and 50dp
            // otherwise; the layout params must be LinearLayout params for this cast.
            if (setStatusBarSuccess) {
                ((LinearLayout.LayoutParams) titleBar.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 35);
            } else {
                ((LinearLayout.LayoutParams) titleBar.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 50);
            }
        }

        Intent reqIntent = getIntent();
        // Defaults to register mode when the caller sends no extra.
        isRegister = reqIntent.getBooleanExtra("isRegister", true);
        countryCodeText = (TextView) findViewById(R.id.tv_country_num);
        String countryPhoneCode = reqIntent.getStringExtra("country");
        // Fallback order: the "country" extra, then a positive id from DeviceIdUtil, then "86".
        if (TextUtils.isEmpty(countryPhoneCode)) {
            int countryId = DeviceIdUtil.getCountryId();
            if (countryId > 0) {
                countryPhoneCode = String.valueOf(countryId);
            } else {
                countryPhoneCode = "86";
            }
        }
        countryCodeText.setText("+" + countryPhoneCode);
        countryCodeText.setOnClickListener(this);

        {
            clearIcon = (ImageView) findViewById(R.id.iv_clear); // 清除按钮的设置
            clearIcon.setOnClickListener(this);
            // The close icon is tinted white to sit on the grey oval set as the clear container's
            // background below.
            Bitmap closeBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.playrecord_close, getResources().getColor(R.color.White));
            clearIcon.setImageBitmap(closeBitmap);
            clearContainer = (RelativeLayout) findViewById(R.id.rl_clear);
            GradientDrawable bgMask = new GradientDrawable();
            bgMask.setShape(GradientDrawable.OVAL);
            grayColor = getResources().getColor(R.color.gray_in_enter_number_page);
            bgMask.setColor(grayColor);
            ApiUtil.setViewBackground(clearContainer, bgMask);
        }

        // 填写电话
        if (isRegister) {
            // In register mode the number is prefilled from MyApplication, except on the channel
            // handled separately above, which gets no prefill.
            if (!MyApplication.getInstance().getChannel().equalsIgnoreCase("Vivo")) {
                phoneNumber = MyApplication.getInstance().getPhoneNumber();
            }
        } else {
            // In recovery mode the caller supplies the number through the "number" extra.
            phoneNumber = reqIntent.getStringExtra("number");
        }
        phoneNumber = StringMatcher.digitsOnly(phoneNumber);
        // The clear button starts visible only when there are prefilled digits, matching what the
        // watcher does later.
        if (!TextUtils.isEmpty(phoneNumber)) {
            clearContainer.setVisibility(View.VISIBLE);
        } else {
            clearContainer.setVisibility(View.GONE);
        }
        phoneEdit = (EditText) findViewById(R.id.et_write_phone);
        // The prefill is grouped with the same formatter the watcher uses, so the first keystroke
        // does not change the layout of existing digits.
        String resultString = StringMatcher.formatPhoneWithDashes(phoneNumber, countryPhoneCode);
        phoneEdit.setText(resultString);
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (phoneNumber.length() == 11 && isAgreed) {
                countryPhoneCode.equals("86");
            }
        }
        phoneEdit.requestFocus();
        if (!TextUtils.isEmpty(resultString)) {
            // Puts the cursor after the prefilled text so typing continues at the end.
            phoneEdit.setSelection(resultString.length());
        }
        // Added after the initial setText, so the prefill is not run through the watcher; its
        // lastText starts empty, so the first edit always re-formats.
        phoneEdit.addTextChangedListener(new PhoneTextWatcher()); // 输入时格式化手机号
        // Pressing Done submits only once the terms are agreed. Returning false leaves the default
        // Done handling in place.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isAgreed) {
                        nextButton.performClick();
                    }
                }
                return false;
            }
        });

        // 选完国家编号，点击下一步
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        if (isRegister) {
            // The same button reads "register" or "next" depending on the mode, and onClick
            // handles it the same way for both.
            nextButton.setText(getString(R.string.register));
        } else {
            nextButton.setText(getString(R.string.smssdk_next));
        }
        // 再申请一个default和pressed统一变色的按钮
        final int dip5 = UiStyleUtils.dpToPixel(this, 5);
        // Alpha 125 of 255 gives a roughly half-transparent theme colour for the normal state; the
        // full theme colour is used for the pressed state.
        final int defFillColor = UiStyleUtils.withAlpha(themeColor, 125);
        nextSolidDrawable = new GradientDrawable();
        nextSolidDrawable.setColor(defFillColor);
        nextSolidDrawable.setCornerRadius(dip5);
        nextBackground = UiStyleUtils.createPressedRoundSelector(themeColor, defFillColor, dip5);
        ApiUtil.setViewBackground(nextButton, nextBackground);

        {// 标题栏：返回按钮、标题
            backLayout = (LinearLayout) findViewById(R.id.ll_back);
            backLayout.setOnClickListener(this);
            ImageView backImage = (ImageView) findViewById(R.id.iv_back);
            titleText = (TextView) findViewById(R.id.tv_title);
            titleText.setText(getString(R.string.smssdk_write_identify_phone));
            UiStyleUtils.applyTitleBarStyle(this, titleBar, titleText, null, backImage);
        }

        // 同意条款的图标
        agreeIcon = (ImageView) findViewById(R.id.iv_agree);
        // The unticked state uses the translucent theme colour for both the icon and the agreement
        // text, and the ticked state uses the full colour.
        int colorAlpha = UiStyleUtils.withTranslucentAlpha(themeColor);
        agreeOffBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.agree_not, colorAlpha);
        agreeOnBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.registerpage_agree, themeColor);
        if (isAgreed) {
            agreeIcon.setImageBitmap(agreeOnBitmap);
        } else {
            agreeIcon.setImageBitmap(agreeOffBitmap);
        }
        agreeIcon.setOnClickListener(this);

        {// 同意条款的文字部分
            agreeTextView = (TextView) findViewById(R.id.tv_readAndAgree);
            String agreement = getString(R.string.login_agreement);
            String preservacy = getString(R.string.login_privacy);
            // Both link words are inserted through the format string; their positions are found
            // again with indexOf, using the first match of each.
            String originalText = getString(R.string.login_read_and_agree_agreement_privacy,
                    agreement, preservacy);
            SpannableStringBuilder ssb = new SpannableStringBuilder(originalText);
            ssb.setSpan(new UnderlineSpan(), originalText.indexOf(agreement),
                    originalText.indexOf(agreement) + agreement.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.setSpan(new UnderlineSpan(), originalText.indexOf(preservacy),
                    originalText.indexOf(preservacy) + preservacy.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Opens the agreement screen; updateDrawState sets the link colour to the theme colour
            // instead of the default link colour.
            ClickableSpan agreementSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(RegisterPage.this, AgreementActivity.class);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(themeColor);
                }
            };

            ssb.setSpan(agreementSpan, originalText.indexOf(agreement), originalText.indexOf(agreement) + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(RegisterPage.this, PrivacyActivity.class);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(themeColor);
                }
            };
            // The movement method is needed for taps on the ClickableSpans to reach their onClick.
            agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
            ssb.setSpan(privacySpan, originalText.indexOf(preservacy), originalText.indexOf(preservacy) + preservacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            agreeTextView.setText(ssb);
            if (isAgreed) {
                agreeTextView.setTextColor(themeColor);
            } else {
                agreeTextView.setTextColor(colorAlpha);
            }
        }

        // setTextSize(float) works in sp, so high-density screens get 15/13 sp instead of 18/15
        // sp.
        phoneEdit.setTextSize(isSmallScreen ? 15 : 18);
        countryCodeText.setTextSize(isSmallScreen ? 15 : 18);
        agreeTextView.setTextSize(isSmallScreen ? 13 : 15);
        nextButton.setTextSize(isSmallScreen ? 15 : 18);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the static reference so the finished activity is not kept alive by getInstance.
        if (INSTANCE != null) {
            INSTANCE = null;
        }
    }

    public static RegisterPage getInstance() {
        return INSTANCE;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. It creates the
     * dialog if needed so that isShowing can be checked.
     */
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog13 == null) {
                    loadingDialog13 = new LoadingDialog(RegisterPage.this, UiStyleUtils.getSubBasecolor(RegisterPage.this), true, true);
                }
                if (loadingDialog13.isShowing()) {
                    loadingDialog13.dismiss();
                }
            }
        });
    }

    /**
     * Posts to the UI thread, so the check thread can call it directly. OK starts the SMS request
     * flow, and Cancel returns focus to the phone field.
     */
    public void showConfirmPhoneDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String code = StringMatcher.digitsOnly(countryCodeText.getText().toString());
                String title = getString(R.string.verify_phone_number);
                String format_phone = StringMatcher.formatPhoneWithDashes(phoneNumber, code);
                // The format string receives the theme colour as a decimal string and the number
                // as "+code grouped-digits", for example "+86 " followed by the grouped digits.
                String message = getString(R.string.smssdk_make_sure_mobile_detail, themeColor+"",
                        "+" + code + " " + format_phone);
                String okText = getString(R.string.ok);
                String cancelText = getString(R.string.cancel);
                boolean showCancelButton = true;
                boolean showOverlay = true;
                boolean dismissOnOverlay = true;
                int buttonRadius = 260;

                WarningDialog cancelOffDialog = new WarningDialog(RegisterPage.this, title, message,
                        okText, cancelText, showCancelButton, showOverlay, dismissOnOverlay,
                        buttonRadius, themeColor, true, true);
                cancelOffDialog.show();

                cancelOffDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
                    @Override
                    public void onClickOkBtn() { //验证码验证确认：向服务器发送短信请求
                        // A persisted counter limits requests made from this dialog. While it is 3
                        // or less it is increased and a request starts; once it is above 3,
                        // MSG_PASSWORD_NEXT goes straight to picture verification. Nothing here
                        // resets it.
                        int sendTimes1 = AppPreferences.getInstance().getIntWithDefault("KEY_INT_REQUEST_SMS");
                        if (sendTimes1 > 3) {
                            resultHandler.sendEmptyMessage(MSG_PASSWORD_NEXT);
                        } else {
                            AppPreferences.getInstance().setInt("KEY_INT_REQUEST_SMS", sendTimes1 + 1);
                            showLoading();
                            String channels;
                            // The channel configuration key depends on whether the country code is
                            // 86; that value is logged below.
                            if (StringMatcher.digitsOnly(countryCodeText.getText().toString()).equals("86")) {
                                channels = AppPreferences.getInstance().getStringWithDefault("SMS_CHANNELS_ANDROID");
                            } else {
                                channels = AppPreferences.getInstance().getStringWithDefault("SMS_CHANNELS_INTERNATIONAL_ANDROID");
                            }
                            smsPlatform = StringMatcher.selectAdPlatform(channels, StringMatcher.SELF_ONLY_PLATFORMS);
                            // The selection above is replaced with "self", so the check below
                            // always passes and PhoneCheckThread starts on every request within
                            // the limit.
                            smsPlatform = "self";
                            AppLogger.info("other", "RegisterPage--platform:" + smsPlatform + ",percent:" + channels);
                            if (smsPlatform.equals("self")) {
                                new PhoneCheckThread().start();
                            }
                        }
                    }
                });
                cancelOffDialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
                    @Override
                    public void onClickCancelBtn() {
                        UiStyleUtils.showKeyboardDelayed(phoneEdit);
                    }
                });
            }
        });
    }

    /**
     * Counterpart of hideLoading: it is posted to the UI thread and only shows the dialog if it is
     * not already visible, so repeated calls do not stack dialogs.
     */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog13 == null) {
                    loadingDialog13 = new LoadingDialog(RegisterPage.this, UiStyleUtils.getSubBasecolor(RegisterPage.this), true, true);
                }
                if (!loadingDialog13.isShowing()) {
                    loadingDialog13.show();
                }
            }
        });
    }

    /**
     * Static with a weak reference so queued messages do not keep a destroyed page alive; messages
     * that arrive after the page is collected are dropped.
     */
    private static class ResultHandler extends Handler {
        private WeakReference<RegisterPage> pageRef;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RegisterPage page = pageRef.get();
            if (page == null) {
                return;
            }
            switch (msg.what) {
                // msg.obj must be a Boolean. PhoneCheckThread only sends false, so from it this
                // leads to IdentifyNumPage, and true would open ActivitySetPSW.
                case MSG_SUCCESS2:
                    page.loadingDialog13.dismiss();
                    boolean usePassword = (Boolean) msg.obj;
                    if (usePassword) {
                        String texttelnum2 = StringMatcher.digitsOnly(page.countryCodeText.getText().toString());
                        Intent intent = new Intent(page, ActivitySetPSW.class);
                        intent.putExtra("country", texttelnum2);
                        intent.putExtra("phone", page.phoneNumber);
                        intent.putExtra("isRegister", page.isRegister);
                        page.startActivityForResult(intent, REQUEST_CODE_SET_PASSWORD);
                    } else {
                        String texttelnum2 = StringMatcher.digitsOnly(page.countryCodeText.getText().toString());
                        Intent intent = new Intent(page, IdentifyNumPage.class);
                        intent.putExtra("isRegister", page.isRegister);
                        intent.putExtra("country", texttelnum2);
                        intent.putExtra("phone", page.phoneNumber);
                        intent.putExtra("platform", page.smsPlatform);
                        page.startActivityForResult(intent, REQUEST_CODE_IDENTIFY);
                    }
                    break;
                // Failure still moves on to IdentifyNumPage, carrying the reason text as
                // "failReason" so that screen can show it.
                case MSG_FAILED:
                    page.loadingDialog13.dismiss();
                    UiStyleUtils.showKeyboardDelayed(page.phoneEdit);
                    String reason = (String) msg.obj;
                    String texttelnum2 = StringMatcher.digitsOnly(page.countryCodeText.getText().toString());
                    Intent intent = new Intent(page, IdentifyNumPage.class);
                    intent.putExtra("isRegister", page.isRegister);
                    intent.putExtra("country", texttelnum2);
                    intent.putExtra("phone", page.phoneNumber);
                    intent.putExtra("failReason", reason);
                    intent.putExtra("platform", page.smsPlatform);
                    page.startActivityForResult(intent, REQUEST_CODE_IDENTIFY);
                    break;
                // Reached when the request counter is above 3; no request was made, so the
                // platform is empty and picture verification is requested.
                case MSG_PASSWORD_NEXT: {// 短信请求次数过多，需要图片验证
                    page.loadingDialog13.dismiss();
                    String texttelnum3 = StringMatcher.digitsOnly(page.countryCodeText.getText().toString());
                    Intent intent2 = new Intent(page, IdentifyNumPage.class);
                    intent2.putExtra("isRegister", page.isRegister);
                    intent2.putExtra("country", texttelnum3);
                    intent2.putExtra("phone", page.phoneNumber);
                    intent2.putExtra("platform", "");
                    intent2.putExtra("needPicVerify", true);
                    page.startActivityForResult(intent2, REQUEST_CODE_IDENTIFY);
                    break;
                }
                default:
                    break;
            }
        }


        /**
         * Private, so only the page itself creates the handler, once, in onCreate.
         */
        private ResultHandler(RegisterPage page) {
            pageRef = new WeakReference<RegisterPage>(page);
        }
    }


    /**
     * Runs the contacts query off the main thread and reports a single Message to ResultHandler.
     * An empty reply or a JSONException counts as a failure, and resultCode "0" counts as success.
     */
    private class PhoneCheckThread extends Thread {
        @Override
        public void run() {
            super.run();
            String phone = null;
            String country = null;
            // Obtained from resultHandler so the message already targets it; exactly one message
            // is sent at the end, whatever the outcome.
            Message msg = resultHandler.obtainMessage();
            try {
                // Reads the views again instead of using phoneNumber, then strips everything but
                // digits, including the "+" of the country code.
                phone = phoneEdit.getText().toString();
                country = countryCodeText.getText().toString();
                phone = StringMatcher.digitsOnly(phone);
                country = StringMatcher.digitsOnly(country);
                String contacts = phone;
                // Same international form as the existence check: non-86 numbers get "00" plus the
                // code in front.
                if (!country.equals("86")) {
                    contacts = "00" + country + contacts;
                }
                String jsonStr = ApiClient.getErrorHelper().queryContacts(contacts);
                // An empty reply is treated as a network error, without parsing it.
                if (TextUtils.isEmpty(jsonStr)) {
                    msg.what = MSG_FAILED;
                    msg.obj = getString(R.string.network_error);
                } else {
                    JSONObject jo = new JSONObject(jsonStr);
                    // Both keys must be present, or get throws JSONException and the catch below
                    // reports unreadable server data.
                    String resultCode = (String) jo.get("resultCode");
                    String reason = (String) jo.get("reason");
                    // Only the exact string "0" counts as success; any other code passes the
                    // server's reason on as the failure text.
                    if (resultCode.equals("0")) {
                        msg.what = MSG_SUCCESS2;
                        msg.obj = false;
                    } else {
                        msg.what = MSG_FAILED;
                        msg.obj = reason;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = MSG_FAILED;
                msg.obj = getString(R.string.server_data_cannot_resolve);
            }
            // Sent on every path, so the loading dialog shown before this thread started is always
            // dismissed by the handler.
            resultHandler.sendMessage(msg);
        }
    }

}
