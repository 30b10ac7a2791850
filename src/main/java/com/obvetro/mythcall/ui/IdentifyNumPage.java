/*
 * Runs the screen where a user enters a verification code sent to a phone number passed in through
 * intent extras, and then hands off to the password page. onCreate reads the extras and starts a
 * countdown, or simulates a resend click first when a picture check is requested. It also
 * registers an SMS content observer and a finish broadcast receiver. Background threads query
 * ApiClient with the number (SendCodeThread) or with the number and code (VerifyCodeThread), and
 * post results as Messages to MessageHandler, which updates dialogs and views on the main thread
 * through a weak reference. The countdown is a chain of delayed MSG_COUNTDOWN_TICK messages
 * sharing remainingSeconds with updateCountdown.
 */
package com.obvetro.mythcall.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CountryCodes;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.AbnormalInputDialog;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.MiddleMenuDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyNumPage extends BaseActivity
  implements View.OnClickListener
{
  private static final int CHANNEL_OTHER = 1;
  private static final int CHANNEL_SELF = 0;
  public static final String EXTRA_COUNTRY = "country";
  public static final String EXTRA_FAIL_REASON = "failReason";
  public static final String EXTRA_IS_REGISTER = "isRegister";
  public static final String EXTRA_NEED_PIC_VERIFY = "needPicVerify";
  public static final String EXTRA_PHONE = "phone";
  public static final String EXTRA_PLATFORM = "platform";
  /**
   * Tick messages carry the send type in obj. onDestroy removes every pending one by this what
   * value.
   */
  private static final int MSG_COUNTDOWN_TICK = 4;
  protected static final int MSG_NETWORK_ERROR = 1;
  /**
   * MSG_REGISTERED_CHECK and MSG_REGISTER_STATUS share the value 0, so either name selects the
   * same MessageHandler case.
   */
  protected static final int MSG_REGISTERED_CHECK = 0;
  protected static final int MSG_REGISTER_STATUS = 0;
  protected static final int MSG_VERIFY_FAILED = 3;
  protected static final int MSG_VERIFY_SUCCESS = 2;
  private static final int PERMISSION_DENIED = 0;
  private static final int STATE_ACTIVE = 1;
  private static final int STATE_IDLE = 0;
  private static final int TYPE_SMS = 0;
  private static final int TYPE_VOICE = 1;
  private TextView alreadySentText;
  private LinearLayout backLayout;
  private ImageView clearButton;
  private EditText codeInput;
  /**
   * Start value for every countdown, since both callers of updateCountdown pass this field.
   */
  private int countdownSeconds = 60;
  private String countryCode;
  private ContentResolver contentResolver;
  private FinishReceiver finishReceiver;
  private Uri smsInboxUri = Uri.parse("content://sms/inbox");
  /**
   * Observed with descendants in onCreate and queried by readSmsCode. It covers all SMS folders,
   * so readSmsCode filters inbox rows by type itself.
   */
  private Uri smsUri = Uri.parse("content://sms/");
  private MessageHandler handler;
  private SmsContentObserver smsObserver;
  private boolean isCompact = false;
  private boolean isRegister;
  private int baseColor;
  private LoadingDialog loadingDialog;
  private RelativeLayout titleBar;
  private Button submitButton;
  private String phone;
  private TextView resendSmsText;
  private LinearLayout resendLayout;
  private TextView unreceiveText;
  private TextView voiceButton;
  private TextView orText;
  private TextView titleText;
  private TextView helpText;
  /**
   * The field default is replaced with TYPE_SMS in onCreate and requestSmsCode, so submitCode's
   * TYPE_SMS branch is the one that verifies.
   */
  private int sendMode = TYPE_VOICE;
  private int channelState = STATE_ACTIVE;
  /**
   * Seconds still to show. updateCountdown sets it and each tick decrements it, and both run on
   * the main looper, so no locking is needed.
   */
  private int remainingSeconds = 60;
  /**
   * Last code typed or filled from SMS. readSmsCode compares against it to avoid rewriting the
   * same code on repeated observer calls, and VerifyCodeThread copies it when created.
   */
  private String inputCode;
  /**
   * Counts no-SMS dialogs shown. The countdown end opens the dialog only while this is 0, so a
   * back press or help tap before then suppresses the automatic one.
   */
  private int warningShownCount;

  /**
   * type picks the wording: TYPE_SMS for SMS, anything else for a call. It rides in each tick's obj
   * so MessageHandler keeps the same wording. seconds is the start value. With 60, this shows 60
   * at once and posts a tick one second later. The ticks show 59 down to 0, so the resend row
   * appears after about 60 seconds.
   */
  private void updateCountdown(int type, int seconds)
  {
    this.remainingSeconds = seconds;
    this.resendLayout.setVisibility(View.GONE);
    this.helpText.setVisibility(View.GONE);
    this.unreceiveText.setVisibility(View.VISIBLE);
    String text;
    if (type == TYPE_SMS)
      text = getString(R.string.smssdk_receive_msg, new Object[] { String.valueOf(this.baseColor), String.valueOf(this.remainingSeconds) });
    else
      text = getString(R.string.smssdk_receive_call, new Object[] { String.valueOf(this.baseColor), String.valueOf(this.remainingSeconds) });
    this.unreceiveText.setText(ApiUtil.parseHtml(text));
    // With the usual start of 60 the else branch runs, decrementing before posting, so the stored
    // value is always the one the next tick will display.
    if (this.remainingSeconds == 0)
    {
      this.resendLayout.setVisibility(View.VISIBLE);
      this.helpText.setVisibility(View.VISIBLE);
      if (this.warningShownCount == 0)
        showNoSmsDialog(false);
      this.unreceiveText.setVisibility(View.GONE);
    }
    else if (this.remainingSeconds > 0)
    {
      this.remainingSeconds = (-1 + this.remainingSeconds);
      Message tick = this.handler.obtainMessage();
      tick.what = MSG_COUNTDOWN_TICK;
      tick.obj = Integer.valueOf(type);
      this.handler.sendMessageDelayed(tick, 1000L);
    }
  }

  /**
   * Returns true and shows a warning dialog once the stored request counter is above 3. Example:
   * the counter at 4 shows the dialog, and confirming sets it to 3 and re-clicks, which then
   * passes and raises it to 4 again.
   */
  private boolean checkRequestLimit(final View view)
  {
    // The counter is incremented in onClick after each SMS or voice request.
    int limit = AppPreferences.getInstance().getIntWithDefault("KEY_INT_REQUEST_SMS");
    if (limit > 3)
    {
      final AbnormalInputDialog dialog = new AbnormalInputDialog(this);
      dialog.show();
      dialog.setOnConfirmListener(new AbnormalInputDialog.OnConfirmListener(){
        @Override
        public void onConfirm()
        {
          AppPreferences.getInstance().setInt("KEY_INT_REQUEST_SMS", 3);
          // Re-runs onClick with the counter at 3, which passes the check because 3 is not above
          // 3. One more request is then allowed before this dialog returns.
          view.performClick();
        }
      });
    }
    // True tells onClick to stop, so the request only happens through the dialog's confirm.
    return limit > 3;
  }

  // Fills in the first 4-digit run of a verification SMS received within the last three seconds.
  private void readSmsCode()
  {
    Cursor inboxCursor = null;
    try
    {
      // The sort clause ends with limit 1, so only the newest message row is read. Columns are
      // then read by index in the order listed here.
      inboxCursor = getContentResolver().query(this.smsUri, new String[]{"address", "date", "body", "type"}, null, null, "date DESC limit 1");
      if (inboxCursor != null)
      {
        if (inboxCursor.moveToFirst())
        {
          String smsBody = inboxCursor.getString(2);
          String dateStr = inboxCursor.getString(1);
          String smsType = inboxCursor.getString(3);
          // Type "1" is the inbox message type in the platform SMS store, so sent and draft rows
          // are skipped. The date must match the digit pattern before parseLong is tried.
          if ((StringMatcher.matchesRegex("^[0-9]*", dateStr)) && (smsType.equals("1")))
          {
            // The date is epoch milliseconds. A message stamped 1500 ms ago gives 1500 and passes,
            // while one 3 s old or older, or stamped in the future, is ignored.
            long timeDiff = System.currentTimeMillis() - Long.parseLong(dateStr);
            // The body must contain both marker strings and be at least 4 characters long before
            // scanning.
            if ((timeDiff > 0L) && (timeDiff < 3000L) && (smsBody.contains("北瓜")) && (smsBody.contains("验证码")) && (smsBody.length() >= 4))
            {
              // Slides a 4-character window from the start. For a 9-character body the starts run
              // 0 to 5, and the first window the digit pattern accepts wins.
              for (int start = 0; start <= smsBody.length() - 4; start++)
              {
                String code = smsBody.substring(start, start + 4);
                if (StringMatcher.matchesRegex("^[0-9]*", code))
                {
                  // Null becomes empty so the equals check below cannot throw.
                  if (TextUtils.isEmpty(this.inputCode))
                    this.inputCode = "";
                  if (!this.inputCode.equals(code))
                  {
                    this.inputCode = code;
                    // Setting the text also fires CodeInputWatcher, which shows the clear button.
                    this.codeInput.setText(code);
                  }
                  break;
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, such as the query being refused without READ_SMS or a parse error, is only
      // logged, and the box stays as it was.
      e.printStackTrace();
    }
    finally
    {
      // Closed in finally so the cursor is released on every path, including exceptions.
      if (inboxCursor != null)
        inboxCursor.close();
    }
  }

  /**
   * Refuses empty input with a toast and the keyboard. Otherwise it shows the loading dialog and
   * dispatches by sendMode, and MessageHandler dismisses the dialog when the verify thread reports
   * back.
   */
  private void submitCode()
  {
    this.inputCode = this.codeInput.getText().toString();
    if (TextUtils.isEmpty(this.inputCode))
    {
      WarningDialog.showToastWithAnim(this, getString(R.string.input_check_num), R.style.ToastAnim, 1);
      UiStyleUtils.showKeyboardDelayed(this.codeInput);
      return;
    }
    // Created lazily once and shared with requestSmsCode, so the handler's dismiss checks cover
    // both callers.
    if (this.loadingDialog == null)
      this.loadingDialog = new LoadingDialog(this, UiStyleUtils.getSubBasecolor(this), true, true);
    this.loadingDialog.show();
    switch (this.sendMode)
    {
    default:
      return;
    case TYPE_SMS:
      // Verification runs off the main thread, and the result returns as MSG_VERIFY_SUCCESS or
      // MSG_VERIFY_FAILED.
      new VerifyCodeThread().start();
      return;
    case TYPE_VOICE:
      this.channelState = STATE_ACTIVE;
      return;
    }
  }

  private void requestVoiceCode()
  {
  }

  /**
   * fromBackKey is true from the back key. It adds a back button whose cancel finishes the page,
   * so pressing back never leaves directly.
   */
  private void showNoSmsDialog(final boolean fromBackKey)
  {
    // Incremented before showing, which is what stops the countdown end from opening another copy
    // later.
    this.warningShownCount = (1 + this.warningShownCount);
    String title = getString(R.string.warning_no_sms_hint);
    int currentBaseColor = UiStyleUtils.getCurrentBaseColor(this);
    String countryName;
    try
    {
      // The country code string is parsed to an int key. A non-numeric code, a missing map entry
      // or a missing resource throws and leaves the name empty.
      countryName = getString(CountryCodes.countryNames.get(Integer.parseInt(this.countryCode)).intValue());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      countryName = "";
    }
    // With a name the text reads like "+86 ( name )"; without one it is just "+86".
    if (!TextUtils.isEmpty(countryName))
      countryName = " ( " + countryName + " )";
    String message = getString(R.string.warning_no_sms_detail, new Object[] { String.valueOf(currentBaseColor), "+" + this.countryCode + countryName, String.valueOf(currentBaseColor), "+" + this.countryCode + " " + StringMatcher.formatPhoneWithDashes(this.phone, this.countryCode) });
    String contactUsText = getString(R.string.warning_no_sms_contact_us);
    String backText = "";
    if (fromBackKey)
      backText = getString(R.string.warning_no_sms_back);
    WarningDialog dialog = new WarningDialog(this, title, message, contactUsText, backText, true, fromBackKey, false, WarningDialog.WIDTH_DEFAULT, this.baseColor, true, true);
    dialog.show();
    // OK opens a menu of four contact channels instead of closing the page.
    dialog.setOkListener(new WarningDialog.OnClickOkBtnListener(){
      @Override
      public void onClickOkBtn()
      {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(Integer.valueOf(R.string.middlemenu_qq));
        list.add(Integer.valueOf(R.string.middlemenu_qqun));
        list.add(Integer.valueOf(R.string.middlemenu_email));
        list.add(Integer.valueOf(R.string.middlemenu_wechat));
        MiddleMenuDialog middleMenuDialog = new MiddleMenuDialog(list, IdentifyNumPage.this);
        middleMenuDialog.show();
        middleMenuDialog.setMenuListener(new MiddleMenuDialog.MenuItemListener(){
          @Override
          public void onItemSelected(int itemId)
          {
            Context appContext = MyApplication.getAppContext();
            // Contact details come from stored system parameters under CONTACT, and each item
            // picks its value from that one string by a prefix.
            Map<?, ?> sysParams = FileStore.loadSysParams(appContext);
            String contact = (String)sysParams.get("CONTACT");
            switch (itemId)
            {
            case R.string.middlemenu_email:
            {
              String email = StringMatcher.findValueByPrefix("email", contact);
              String[] recipients = new String[1];
              recipients[0] = email;
              String subject = "+" + IdentifyNumPage.this.countryCode + " " + StringMatcher.formatPhoneWithDashes(IdentifyNumPage.this.phone, IdentifyNumPage.this.countryCode);
              // Opens an email composer addressed to the stored address, with the formatted number
              // as the subject, and also copies the address.
              PermissionUtils.sendEmailWithAttachment(IdentifyNumPage.this, null, "", subject, recipients);
              ApiUtil.copyToClipboard(IdentifyNumPage.this, email);
              break;
            }
            case R.string.middlemenu_qq:
            {
              String qq = StringMatcher.findValueByPrefix("qq", contact);
              // Launches the messaging app by package name or warns if it is absent, then copies
              // the matching ID so the user can paste it.
              AboutActivity.launchAppOrWarn(IdentifyNumPage.this, "com.tencent.mobileqq", getString(R.string.app_name_qq));
              ApiUtil.copyToClipboard(IdentifyNumPage.this, qq);
              break;
            }
            case R.string.middlemenu_qqun:
            {
              String qqGroup = StringMatcher.findValueByPrefix("qqqun", contact);
              AboutActivity.launchAppOrWarn(IdentifyNumPage.this, "com.tencent.mobileqq", getString(R.string.app_name_qq));
              ApiUtil.copyToClipboard(IdentifyNumPage.this, qqGroup);
              break;
            }
            case R.string.middlemenu_wechat:
            {
              String wechat = StringMatcher.findValueByPrefix("wx", contact);
              AboutActivity.launchAppOrWarn(IdentifyNumPage.this, "com.tencent.mm", getString(R.string.app_name_weixin));
              ApiUtil.copyToClipboard(IdentifyNumPage.this, wechat);
              break;
            }
            default:
              break;
            }
            // The toast shows for any selection, including ids outside the four cases.
            WarningDialog.showToastFromApp(getString(R.string.warning_contact_info_copyed));
          }
        });
      }
    });
    // Cancel finishes the page. After the back key this is the only path that leaves.
    dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener(){
      @Override
      public void onClickCancelBtn()
      {
        IdentifyNumPage.this.finish();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 0 is the password page started from MessageHandler. Its OK result is passed up
    // and this page closes too.
    if ((requestCode == 0) && (resultCode == RESULT_OK))
    {
      setResult(RESULT_OK);
      finish();
    }
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    default:
      return;
    case R.id.ll_back:
      onBackPressed();
      return;
    case R.id.iv_clear:
      this.codeInput.setText("");
      return;
    case R.id.btn_submit:
      submitCode();
      return;
    case R.id.tv_help:
      showNoSmsDialog(false);
      return;
    case R.id.tv_resendMessage:
    case R.id.tv_sendVoice:
      // Over the limit, the dialog's confirm re-clicks this same view later, so this returns
      // without requesting or counting now.
      if (checkRequestLimit(view))
        return;
      if (view.getId() == R.id.tv_sendVoice)
        requestVoiceCode();
      else
        requestSmsCode();
      // Counted as soon as the request starts, before the user confirms or cancels the send
      // dialog.
      AppPreferences.getInstance().setInt("KEY_INT_REQUEST_SMS", 1 + AppPreferences.getInstance().getIntWithDefault("KEY_INT_REQUEST_SMS"));
      return;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.smssdk_input_identify_num_page);
    this.baseColor = UiStyleUtils.getCurrentBaseColor(this);
    this.isCompact = UiStyleUtils.isHighDensity(this);
    // The handler must exist before updateCountdown below posts its first tick.
    this.handler = new MessageHandler(this);
    this.titleBar = ((RelativeLayout)findViewById(R.id.rl_title));
    // The title height is 35 dp when setStatusBarColor reports success and 50 dp otherwise.
    if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg)))
    {
      ((LinearLayout.LayoutParams)this.titleBar.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 35.0F);
    }
    else
    {
      ((LinearLayout.LayoutParams)this.titleBar.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 50.0F);
    }
    int pressedColor = UiStyleUtils.withTranslucentAlpha(this.baseColor);
    int cornerRadius = UiStyleUtils.dpToPixel(this, 5.0F);
    StateListDrawable submitBackground = UiStyleUtils.createPressedRoundSelector(this.baseColor, pressedColor, cornerRadius);
    this.submitButton = ((Button)findViewById(R.id.btn_submit));
    this.submitButton.setOnClickListener(this);
    ApiUtil.setViewBackground(this.submitButton, submitBackground);
    Intent intent = getIntent();
    // isRegister defaults to true when the extra is absent, and is passed on unchanged to the
    // password page.
    this.isRegister = intent.getBooleanExtra("isRegister", true);
    this.countryCode = intent.getStringExtra("country");
    this.phone = intent.getStringExtra("phone");
    intent.getStringExtra("platform");
    // Overrides the field default so submitCode verifies through VerifyCodeThread.
    this.sendMode = TYPE_SMS;
    String failReason = intent.getStringExtra("failReason");
    // A failure reason from the previous screen is shown once in a single-button dialog.
    if (!TextUtils.isEmpty(failReason))
      new WarningDialog(this, getString(R.string.hint), failReason, getString(R.string.i_know), "").show();
    boolean needPicVerify = intent.getBooleanExtra("needPicVerify", false);
    try
    {
      this.contentResolver = getContentResolver();
      this.smsObserver = new SmsContentObserver(new Handler());
      this.contentResolver.registerContentObserver(this.smsUri, true, this.smsObserver);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.orText = ((TextView)findViewById(R.id.tv_or));
    this.resendLayout = ((LinearLayout)findViewById(R.id.ll_resend));
    this.resendSmsText = ((TextView)findViewById(R.id.tv_resendMessage));
    this.voiceButton = ((TextView)findViewById(R.id.tv_sendVoice));
    int pressedGray = UiStyleUtils.withTranslucentAlpha(-6710887);
    ColorStateList resendColors = UiStyleUtils.createPressedColorList(-6710887, pressedGray);
    ColorStateList voiceColors = UiStyleUtils.createPressedColorList(-6710887, pressedGray);
    this.resendSmsText.setTextColor(resendColors);
    this.voiceButton.setTextColor(voiceColors);
    this.resendSmsText.setOnClickListener(this);
    this.voiceButton.setOnClickListener(this);
    this.helpText = ((TextView)findViewById(R.id.tv_help));
    this.helpText.setVisibility(View.GONE);
    this.helpText.setText(getString(R.string.identifynum_no_sms_help));
    this.helpText.setTextColor(-6710887);
    this.helpText.setOnClickListener(this);
    ColorStateList helpColors = UiStyleUtils.createPressedColorList(-6710887, UiStyleUtils.withTranslucentAlpha(-6710887));
    this.helpText.setTextColor(helpColors);
    this.clearButton = ((ImageView)findViewById(R.id.iv_clear));
    this.clearButton.setOnClickListener(this);
    this.backLayout = ((LinearLayout)findViewById(R.id.ll_back));
    this.backLayout.setOnClickListener(this);
    ImageView backIcon = (ImageView)findViewById(R.id.iv_back);
    this.alreadySentText = ((TextView)findViewById(R.id.tv_identify_notify));
    this.alreadySentText.setText(ApiUtil.parseHtml(getString(R.string.smssdk_already_send, new Object[] { "+" + this.countryCode + " " + StringMatcher.formatPhoneWithDashes(this.phone, this.countryCode) })));
    this.unreceiveText = ((TextView)findViewById(R.id.tv_unreceive_identify));
    // With needPicVerify the countdown is skipped. Resend and help show at once, and a resend
    // click is simulated, which goes through the request limit and the send confirmation dialog.
    if (needPicVerify)
    {
      this.resendLayout.setVisibility(View.VISIBLE);
      this.helpText.setVisibility(View.VISIBLE);
      this.unreceiveText.setVisibility(View.GONE);
      this.resendSmsText.performClick();
    }
    else
    {
      updateCountdown(TYPE_SMS, this.countdownSeconds);
    }
    this.titleText = ((TextView)findViewById(R.id.tv_title));
    this.titleText.setText(getString(R.string.smssdk_write_identify_code));
    UiStyleUtils.applyTitleBarStyle(this, this.titleBar, this.titleText, null, backIcon);
    this.codeInput = ((EditText)findViewById(R.id.et_put_identify));
    this.codeInput.addTextChangedListener(new CodeInputWatcher());
    // Returning false leaves editor actions to default handling, so submitting happens only
    // through the button.
    this.codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        return false;
      }
    });
    this.finishReceiver = new FinishReceiver();
    // Any broadcast with this action closes the page. It is registered on the application context,
    // so onDestroy unregisters it there.
    IntentFilter filter = new IntentFilter("com.obvetro.mythcall.ui.IdentifyNumPage.finish_identifynumpage");
    getApplicationContext().registerReceiver(this.finishReceiver, filter);
    // Compact screens get sizes in sp that are 2 to 3 smaller: 13 or 16 for the notice, 15 or 18
    // for the input and button, 11 or 13 for the small links.
    this.alreadySentText.setTextSize(this.isCompact ? 13.0F : 16.0F);
    this.codeInput.setTextSize(this.isCompact ? 15.0F : 18.0F);
    this.unreceiveText.setTextSize(this.isCompact ? 11.0F : 13.0F);
    this.helpText.setTextSize(this.isCompact ? 11.0F : 13.0F);
    this.resendSmsText.setTextSize(this.isCompact ? 11.0F : 13.0F);
    this.orText.setTextSize(this.isCompact ? 11.0F : 13.0F);
    this.voiceButton.setTextSize(this.isCompact ? 11.0F : 13.0F);
    this.submitButton.setTextSize(this.isCompact ? 15.0F : 18.0F);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    try
    {
      // Wrapped because registration in onCreate may have failed, and unregistering an unknown
      // observer throws.
      this.contentResolver.unregisterContentObserver(this.smsObserver);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    getApplicationContext().unregisterReceiver(this.finishReceiver);
    this.finishReceiver = null;
    // Drops pending countdown ticks so none fire after destruction. Other message types are
    // stopped by the handler's destroyed check.
    this.handler.removeMessages(MSG_COUNTDOWN_TICK);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Code 0 is the READ_SMS request made by SmsContentObserver.
    if (requestCode != 0)
      return;
    boolean granted = false;
    boolean requested = false;
    for (String permission : permissions)
    {
      if (permission.equals("android.permission.READ_SMS"))
      {
        // The grant, including the app op, is re-checked through PermissionUtils rather than read
        // from grantResults.
        granted = PermissionUtils.checkPermissionsAndOps(this, new String[] { "android.permission.READ_SMS" }, new String[] { ApiUtil.getReadSmsAppOp() });
        requested = true;
      }
    }
    if ((granted) && (requested))
      readSmsCode();
  }

  /**
   * Shows a confirmation dialog for the number on the UI thread. Only OK restarts the countdown,
   * shows loading and may start SendCodeThread.
   */
  public void requestSmsCode()
  {
    runOnUiThread(new Runnable(){
      @Override
      public void run()
      {
        String title = IdentifyNumPage.this.getString(R.string.hint);
        String message = IdentifyNumPage.this.getString(R.string.identifynum_send_sms_hint, new Object[] { "+" + IdentifyNumPage.this.countryCode + " " + StringMatcher.formatPhoneWithDashes(IdentifyNumPage.this.phone, IdentifyNumPage.this.countryCode) });
        String okText = IdentifyNumPage.this.getString(R.string.ok);
        String cancelText = IdentifyNumPage.this.getString(R.string.cancel);
        WarningDialog dialog = new WarningDialog(IdentifyNumPage.this, title, message, okText, cancelText, true, true, true, WarningDialog.WIDTH_DEFAULT, IdentifyNumPage.this.baseColor, true, true);
        dialog.show();
        dialog.setOkListener(new WarningDialog.OnClickOkBtnListener(){
          @Override
          public void onClickOkBtn()
          {
            // The countdown restarts at confirmation, before any server reply.
            IdentifyNumPage.this.updateCountdown(TYPE_SMS, IdentifyNumPage.this.countdownSeconds);
            if (IdentifyNumPage.this.loadingDialog == null)
              IdentifyNumPage.this.loadingDialog = new LoadingDialog(IdentifyNumPage.this, UiStyleUtils.getSubBasecolor(IdentifyNumPage.this), true, true);
            if (!IdentifyNumPage.this.loadingDialog.isShowing())
              IdentifyNumPage.this.loadingDialog.show();
            String channels;
            // Country code 86 uses the domestic channel setting, and every other code uses the
            // international one.
            if (IdentifyNumPage.this.countryCode.equals("86"))
              channels = AppPreferences.getInstance().getStringWithDefault("SMS_CHANNELS_ANDROID");
            else
              channels = AppPreferences.getInstance().getStringWithDefault("SMS_CHANNELS_INTERNATIONAL_ANDROID");
            // StringMatcher chooses a platform from the channel setting, and the choice is logged
            // with the raw setting.
            String platform = StringMatcher.selectAdPlatform(channels, StringMatcher.SELF_ONLY_PLATFORMS);
            AppLogger.info("other", new StringBuilder("IdentifyNumPage--sms--platform:").append(platform).append(",percent:").append(channels).toString());
            // Only the "self" platform sends a request here.
            if (platform.equals("self"))
            {
              IdentifyNumPage.this.sendMode = TYPE_SMS;
              new SendCodeThread().start();
            }
          }
        });
      }
    });
  }

  @Override
  public void onBackPressed()
  {
    // Back always opens the no-SMS dialog with a back button, and the page leaves through that
    // dialog's cancel.
    showNoSmsDialog(true);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  public class CodeInputWatcher
    implements TextWatcher
  {
    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      // The clear button shows only when there is input.
      if ((s == null) || (s.length() < 1))
      {
        IdentifyNumPage.this.clearButton.setVisibility(View.GONE);
        return;
      }
      IdentifyNumPage.this.clearButton.setVisibility(View.VISIBLE);
      s.length();
    }
  }

  /**
   * Lets other screens close this page by broadcasting the finish action registered in onCreate.
   */
  public class FinishReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      IdentifyNumPage.this.finish();
    }
  }

  /**
   * Static with a weak reference so queued results and ticks do not keep a finished page alive.
   * Each message is dropped once the page is gone or destroyed.
   */
  private static class MessageHandler extends Handler
  {
    private WeakReference<IdentifyNumPage> activityRef;

    private MessageHandler(IdentifyNumPage activity)
    {
      this.activityRef = new WeakReference<IdentifyNumPage>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      final IdentifyNumPage page = this.activityRef.get();
      if (ApiUtil.isActivityDestroyed(page))
        return;
      switch (msg.what)
      {
      default:
        return;
      case MSG_REGISTERED_CHECK:
        if (page.loadingDialog != null)
          if (page.loadingDialog.isShowing())
            page.loadingDialog.dismiss();
        // SendCodeThread posts false on success, so here only the loading dialog is dismissed and
        // the countdown keeps running. True would open the password page.
        if (((Boolean)msg.obj).booleanValue())
        {
          Intent intent = new Intent(page, ActivitySetPSW.class);
          intent.putExtra("country", page.countryCode);
          intent.putExtra("phone", page.phone);
          intent.putExtra("isRegister", page.isRegister);
          page.startActivityForResult(intent, 0);
        }
        return;
      case MSG_NETWORK_ERROR:
        if (page.loadingDialog != null)
          if (page.loadingDialog.isShowing())
            page.loadingDialog.dismiss();
        String sendReason = (String)msg.obj;
        // An empty reason falls back to the generic network error text.
        if (TextUtils.isEmpty(sendReason))
          sendReason = page.getString(R.string.network_error);
        String sendCancelText = page.getString(R.string.cancel);
        String sendOkText = page.getString(R.string.ok);
        String sendTitle = page.getString(R.string.hint);
        WarningDialog sendErrorDialog = new WarningDialog(page, sendTitle, sendReason, sendOkText, sendCancelText, true, false, true, WarningDialog.WIDTH_DEFAULT, page.baseColor, true, true);
        sendErrorDialog.show();
        return;
      case MSG_VERIFY_SUCCESS:
        page.submitButton.setEnabled(true);
        if (page.loadingDialog != null)
          if (page.loadingDialog.isShowing())
            page.loadingDialog.dismiss();
        Intent intent = new Intent(page, ActivitySetPSW.class);
        intent.putExtra("country", page.countryCode);
        intent.putExtra("phone", page.phone);
        intent.putExtra("isRegister", page.isRegister);
        // Request code 0 ties the result back to onActivityResult.
        page.startActivityForResult(intent, 0);
        return;
      case MSG_VERIFY_FAILED:
        page.submitButton.setEnabled(true);
        if (page.loadingDialog != null)
          if (page.loadingDialog.isShowing())
            page.loadingDialog.dismiss();
        String verifyReason = (String)msg.obj;
        if (TextUtils.isEmpty(verifyReason))
          verifyReason = page.getString(R.string.smssdk_virificaition_code_wrong);
        String verifyCancelText = page.getString(R.string.cancel);
        String verifyOkText = page.getString(R.string.ok);
        String verifyTitle = page.getString(R.string.hint);
        WarningDialog verifyErrorDialog = new WarningDialog(page, verifyTitle, verifyReason, verifyOkText, verifyCancelText, true, false, true, WarningDialog.WIDTH_DEFAULT, page.baseColor, true, true);
        verifyErrorDialog.show();
        // The keyboard reopens on the code box after the error is dismissed, ready for another
        // try.
        verifyErrorDialog.setDismissListener(new WarningDialog.OnDialogDismissListener(){
          @Override
          public void onDialogDismiss()
          {
            UiStyleUtils.showKeyboardDelayed(page.codeInput);
          }
        });
        return;
      case MSG_COUNTDOWN_TICK:
        // The type rides along so the same SMS or call wording is kept across ticks.
        int type = ((Integer)msg.obj).intValue();
        String text;
        if (type == TYPE_SMS)
          text = page.getString(R.string.smssdk_receive_msg, new Object[] { String.valueOf(page.baseColor), String.valueOf(page.remainingSeconds) });
        else
          text = page.getString(R.string.smssdk_receive_call, new Object[] { String.valueOf(page.baseColor), String.valueOf(page.remainingSeconds) });
        page.unreceiveText.setText(Html.fromHtml(text));
        // Checks above zero before zero, the reverse of updateCountdown, and shows the value
        // before decrementing. With 1 left this shows 1, stores 0, and posts a last tick that
        // shows 0 and reveals resend and help.
        if (page.remainingSeconds > 0)
        {
          page.remainingSeconds = (-1 + page.remainingSeconds);
          Message tick = page.handler.obtainMessage();
          tick.what = IdentifyNumPage.MSG_COUNTDOWN_TICK;
          tick.obj = Integer.valueOf(type);
          page.handler.sendMessageDelayed(tick, 1000L);
        }
        else if (page.remainingSeconds == 0)
        {
          page.resendLayout.setVisibility(View.VISIBLE);
          page.helpText.setVisibility(View.VISIBLE);
          page.unreceiveText.setVisibility(View.GONE);
          if (page.warningShownCount == 0)
            page.showNoSmsDialog(false);
        }
        return;
      }
    }
  }

  public class SmsContentObserver extends ContentObserver
  {
    public SmsContentObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public synchronized void onChange(boolean selfChange)
    {
      // Runs for each change under the SMS URI. Without READ_SMS it requests it with code 0, and
      // onRequestPermissionsResult does the read instead.
      if (!PermissionUtils.checkPermissionsAndOps(IdentifyNumPage.this, new String[] { "android.permission.READ_SMS" }, new String[] { ApiUtil.getReadSmsAppOp() }))
      {
        ActivityCompat.requestPermissions(IdentifyNumPage.this, new String[] { "android.permission.READ_SMS" }, 0);
        return;
      }
      IdentifyNumPage.this.readSmsCode();
    }
  }

  /**
   * Verifies the code off the main thread and reports the result through MessageHandler.
   */
  private class VerifyCodeThread extends Thread
  {
    // Taken when the thread is created on the main thread, from the text submitCode checked.
    private final String code = IdentifyNumPage.this.inputCode;

    private VerifyCodeThread()
    {
    }

    @Override
    public void run()
    {
      super.run();
      Message message = IdentifyNumPage.this.handler.obtainMessage();
      try
      {
        String number = IdentifyNumPage.this.phone;
        // Numbers outside code 86 get a 00 prefix plus the country code, so country "44" and phone
        // "7700900123" become "00447700900123". Numbers under 86 are sent bare.
        if (!IdentifyNumPage.this.countryCode.equals("86"))
          number = "00" + IdentifyNumPage.this.countryCode + number;
        // An empty response is reported as a verify failure carrying the network error text.
        String response = ApiClient.getErrorHelper().loadLocal(number, this.code);
        if (TextUtils.isEmpty(response))
        {
          message.what = MSG_VERIFY_FAILED;
          message.obj = IdentifyNumPage.this.getString(R.string.network_error);
        }
        else
        {
          JSONObject json = new JSONObject(response);
          // The response carries resultCode and reason as strings. A resultCode of "0" means
          // success, and any other value shows reason.
          String resultCode = (String)json.get("resultCode");
          String reason = (String)json.get("reason");
          if (resultCode.equals("0"))
          {
            message.what = MSG_VERIFY_SUCCESS;
          }
          else
          {
            message.what = MSG_VERIFY_FAILED;
            message.obj = reason;
          }
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        message.what = MSG_VERIFY_FAILED;
        message.obj = IdentifyNumPage.this.getString(R.string.server_data_cannot_resolve);
      }
      // Posted to the main-thread handler, which alone touches the views.
      IdentifyNumPage.this.handler.sendMessage(message);
    }
  }

  /**
   * Sends the number to ApiClient off the main thread. Success is MSG_REGISTERED_CHECK with false,
   * and an empty response, a nonzero resultCode or bad JSON is MSG_NETWORK_ERROR with a reason.
   */
  private class SendCodeThread extends Thread
  {
    private SendCodeThread()
    {
    }

    @Override
    public void run()
    {
      super.run();
      Message message = IdentifyNumPage.this.handler.obtainMessage();
      try
      {
        String number = IdentifyNumPage.this.phone;
        // Same number format as VerifyCodeThread: a 00 prefix and the country code for anything
        // but 86.
        if (!IdentifyNumPage.this.countryCode.equals("86"))
          number = "00" + IdentifyNumPage.this.countryCode + number;
        String response = ApiClient.getErrorHelper().queryContacts(number);
        if (TextUtils.isEmpty(response))
        {
          message.what = MSG_NETWORK_ERROR;
          message.obj = IdentifyNumPage.this.getString(R.string.network_error);
        }
        else
        {
          JSONObject json = new JSONObject(response);
          String resultCode = (String)json.get("resultCode");
          String reason = (String)json.get("reason");
          if (resultCode.equals("0"))
          {
            message.what = MSG_REGISTERED_CHECK;
            message.obj = Boolean.valueOf(false);
          }
          else
          {
            message.what = MSG_NETWORK_ERROR;
            message.obj = reason;
          }
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        message.what = MSG_NETWORK_ERROR;
        message.obj = IdentifyNumPage.this.getString(R.string.server_data_cannot_resolve);
      }
      IdentifyNumPage.this.handler.sendMessage(message);
    }
  }
}
