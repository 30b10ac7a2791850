/*
 * Runs the settings screen. onCreate finds the rows, styles them and wires their listeners, and
 * onClick routes each row click by view id to another screen or a confirmation dialog.
 * Unregistering runs the server call on UnregisterThread, which posts its outcome to
 * MessageHandler on the main thread; that handler dismisses loadingDialog16 and then either calls
 * logoutAndRestart or shows the error. logoutAndRestart clears the stored account state and starts
 * EntryActivity for a result. onActivityResult then rebuilds HomeActivity, sets up AppLogger and
 * finishes this screen.
 */
package com.obvetro.mythcall.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.csipsimple.utils.PreferencesWrapper;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.CrashHandler;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.CustomToggleButton;
import com.obvetro.mythcall.widget.InputDialog;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * The activity is its own click listener, so every row registered with setOnClickListener(this)
 * lands in onClick and is told apart by view id.
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

	/**
	 * Request code for the EntryActivity launch in logoutAndRestart; onActivityResult handles it
	 * by replacing HomeActivity and finishing this screen.
	 */
	protected static final int REQUEST_ENTRY = 1;
	/**
	 * Request code for IndividualSettingActivity; a RESULT_OK coming back under it finishes this
	 * screen as well.
	 */
	private static final int REQUEST_INDIVIDUAL_SETTING = 2;
	/**
	 * True on high-density screens; it picks 14 instead of 16 for row text sizes, shrinks both
	 * toggles to 44 by 25, and is passed to the badge styling.
	 */
	private boolean smallText;
	private LinearLayout myInfoLayout;
	private TextView myInfoText;
	private TextView myInfoNewBadge;
	private LinearLayout callSetupLayout;
	private TextView callSetupText;
	private TextView callSetupNewBadge;
	private LinearLayout individualLayout;
	private TextView individualText;
	private TextView individualNewBadge;
	private LinearLayout hdVoiceLayout;
	private TextView hdVoiceText;
	private CustomToggleButton hdVoiceToggle;
	private LinearLayout revocationLayout;
	private TextView revocationText;
	private LinearLayout clearDataLayout;
	private TextView clearDataText;
	private LinearLayout errorReportLayout;
	private TextView errorReportText;
	private View errorReportDivider;
	private LinearLayout audioTestLayout;
	private TextView audioTestText;
	private LinearLayout unregisterLayout;
	private TextView unregisterText;
	private LinearLayout helpLayout;
	private TextView helpText;
	private LinearLayout aboutLayout;
	private TextView aboutText;
	private LinearLayout weixinLayout;
	private TextView weixinText;
	private ImageView weixinIcon;
	private TextView weixinNewBadge;
	private Button exitButton;
	private RelativeLayout exitContainer;
	private WarningDialog warningDialog;
	/**
	 * Receives UnregisterThread's result on the main thread; it is created in onCreate before any
	 * unregister can start.
	 */
	private MessageHandler handler;
	/**
	 * Shown by the UnregisterThread constructor and dismissed by MessageHandler for both the
	 * logout and the error message.
	 */
	private LoadingDialog loadingDialog16;
	/**
	 * Set in onCreate to the most recently created SettingActivity and returned by getInstance.
	 */
	private static SettingActivity instance;
	private LinearLayout backLayout;
	private TextView titleText;
	private RelativeLayout titleBar;
	/**
	 * Starts as UiStyleUtils' current base color and is replaced by applyThemeColor; dialogs, the
	 * HD toggle background, the exit button background and the tinted icon all take their color
	 * from it.
	 */
	private int themeColor;
	private TextView pushText;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the two request codes this screen uses are handled; any other code only reaches the
		// super call.
		switch(requestCode){
			case REQUEST_ENTRY:
				// The old HomeActivity is closed whatever the result, so a cancelled entry flow
				// does not leave the previous account's home screen behind.
				HomeActivity.closeInstance();
				if(resultCode == RESULT_OK){
					Intent intent = new Intent(this, HomeActivity.class);
					startActivity(intent);
					
					// Turn on error reporting for a few specific accounts
					AppLogger.defaultEnabled = AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_SEND_ERROR");
					
					// Each block below parses the stored number as a long, formats it in hex and
					// compares it with a fixed value; a match sets the preference flag, so later
					// launches read it as true, and sets the in-memory flag for this run.
					String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
					if(!TextUtils.isEmpty(phoneNumber)){
						if(Long.toHexString(Long.valueOf(phoneNumber)).equals("451be8fbf")&&!AppLogger.defaultEnabled){
							AppPreferences.getInstance().setBooleanObject("KEY_SHOW_SEND_ERROR", true);
							AppLogger.defaultEnabled=true;
						}
					}
					if(!TextUtils.isEmpty(phoneNumber)){
						if(Long.toHexString(Long.valueOf(phoneNumber)).equals("437bfc95c")&&!AppLogger.defaultEnabled){
							AppPreferences.getInstance().setBooleanObject("KEY_SHOW_SEND_ERROR", true);
							AppLogger.defaultEnabled=true;
						}
					}
					if(!TextUtils.isEmpty(phoneNumber)){
						if(Long.toHexString(Long.valueOf(phoneNumber)).equals("2dfdc1c35")&&!AppLogger.defaultEnabled){
							AppPreferences.getInstance().setBooleanObject("KEY_SHOW_SEND_ERROR", true);
							AppLogger.defaultEnabled=true;
						}
					}
					if(!TextUtils.isEmpty(phoneNumber)){
						if(Long.toHexString(Long.valueOf(phoneNumber)).equals("1753ee4d3")&&!AppLogger.defaultEnabled){
							AppPreferences.getInstance().setBooleanObject("KEY_SHOW_SEND_ERROR", true);
							AppLogger.defaultEnabled=true;
						}
					}
					
					// Logging is started only when it is not already running, so repeated logins
					// do not start it twice; the level is 5 when enabled and 1 otherwise.
					if(AppLogger.defaultEnabled){
						if(!AppLogger.running){
							AppLogger.getInstance(this).startLogging();
						}
						AppLogger.setLogLevel(5);
					}else{
						AppLogger.setLogLevel(1);
					}
				}
				// finish runs for every result code, so this settings screen never stays under the
				// new HomeActivity or under a cancelled entry flow.
				finish();
			break;
			case REQUEST_INDIVIDUAL_SETTING:
				if(resultCode == RESULT_OK){
					finish();
				}
		}
		
	}

	/**
	 * Erases the account-bound state: phone number, country code, first-launch and caller-number
	 * flags, short share URLs, the cached balance and portrait cache files. It then sets the
	 * reload flags so balance and activities are fetched again, and opens EntryActivity for a
	 * result so that onActivityResult decides what comes next.
	 */
	private void logoutAndRestart() {

		AppPreferences.getInstance().setPhoneNumber("");
		AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", "");
		AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", false);
		AppPreferences.getInstance().setBooleanObject("Key_CanShowCallerNumber_HasShown", false);
		// The HD voice flag lives in its own preferences file; its old value is read before it is
		// overwritten, so the SIP restart broadcast goes out only when HD voice was actually on.
		SharedPreferences sharedPreferences = getSharedPreferences("is_hd_voice", Context.MODE_PRIVATE);
		boolean hdVoice = sharedPreferences.getBoolean("is_hd_voice", false);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("is_hd_voice", false);
		editor.commit();
		if (hdVoice) {
			PreferencesWrapper.setHDVoiceOrNot(false, SettingActivity.this);
			sendBroadcast(new Intent("com.csipsimple.service.ACTION_SIP_REQUEST_RESTART"));
		}
		AppPreferences.getInstance().setShortRecommendUrl("");
		AppPreferences.getInstance().setShortShareUrl("");
		AppPreferences.getInstance().setShortLotteryShareUrl("");
		AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
		File balanceFile = FileStore.findCacheFile(this, "balance.xml");
		// The cached balance file is deleted only when it exists and is non-empty; an empty file
		// is left in place.
		if(balanceFile!=null && balanceFile.length()>0){
			balanceFile.delete();
		}
		AppPreferences.getInstance().setBooleanObject("should_reload_availableactivities", true);
		FindActivity.deleteCacheFiles(this, "portrait");

		Intent intent = new Intent(this, EntryActivity.class);
		startActivityForResult(intent, REQUEST_ENTRY);
		overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
	}
	
	/**
	 * Builds a rounded (5 dp) background that switches color while pressed. The pressed state is
	 * added first because StateListDrawable uses the first entry that matches, and the empty state
	 * array matches every state; added in the other order, the pressed color would never appear.
	 */
	private StateListDrawable createStateBackground(int normalColor, int pressColor){
		StateListDrawable background = new StateListDrawable();
		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setColor(normalColor);
		normalDrawable.setCornerRadius(UiStyleUtils.dpToPixel(this, 5));
		GradientDrawable pressDrawable = new GradientDrawable();
		pressDrawable.setColor(pressColor);
		pressDrawable.setCornerRadius(UiStyleUtils.dpToPixel(this, 5));
		background.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
		background.addState(new int[]{}, normalDrawable);
		return background;
	}
	
	/**
	 * Gathers crash files, log files, files in the external "interface" cache directory, and the
	 * cached balance and activities files into one ACTION_SEND_MULTIPLE intent. The subject
	 * carries the stored phone number, and the user picks the sending app from a chooser.
	 */
	private void sendErrorReport() {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_error_report) + "(" + phoneNumber + ")");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String crashDir = CrashHandler.getCrashDir();
		if(!TextUtils.isEmpty(crashDir)){
			File crashFileDir = new File(crashDir);
			// The directory is created when missing, so listFiles runs on an existing directory
			// and an empty one simply adds nothing.
			if(!crashFileDir.exists()){
				crashFileDir.mkdirs();
			}
			File[] crashFiles = crashFileDir.listFiles();
			for(int i=0; i<crashFiles.length; i++){
				uris.add(Uri.fromFile(crashFiles[i]));
			}
		}
		if(!TextUtils.isEmpty(AppLogger.logDir)){
			File logFileDir = new File(AppLogger.logDir);
			if(!logFileDir.exists()){
				logFileDir.mkdirs();
			}
			File[] logFiles = logFileDir.listFiles();
			for(int i=0; i<logFiles.length; i++){
				uris.add(Uri.fromFile(logFiles[i]));
			}
		}
		File interfaceCacheDirExt = FileStore.getExternalCacheSubDir(this, "interface");
		if(interfaceCacheDirExt!=null){
			File[] caVFiles = interfaceCacheDirExt.listFiles();
			for(int i=0; i<caVFiles.length; i++){
				uris.add(Uri.fromFile(caVFiles[i]));
			}
		}
		File balanceFile = FileStore.findCacheFile(this, "balance.xml");
		if(balanceFile!=null){
			uris.add(Uri.fromFile(balanceFile));
		}
		File actFile = FileStore.findCacheFile(this, "availableActivities.xml");
		if(actFile!=null){
			uris.add(Uri.fromFile(actFile));
		}
		intent.putExtra(Intent.EXTRA_STREAM, uris);
		intent.setType("application/octet-stream");
		startActivity(Intent.createChooser(intent, "Choose Email Client"));
	}
	
	/**
	 * Reassigns every label from its string resource, so other code holding the instance can make
	 * the screen show current resources without recreating it.
	 */
	public void refreshTexts() {
		titleText.setText(R.string.setting_set);
		myInfoText.setText(R.string.my_info);
		callSetupText.setText(R.string.call_setup);
		individualText.setText(R.string.individual_setting);
		hdVoiceText.setText(R.string.setting_gaoqingyuyin);
		clearDataText.setText(R.string.clear_data);
		helpText.setText(R.string.setting_help);
		aboutText.setText(R.string.about_and_contact_customer);
		unregisterText.setText(R.string.setting_unregister);
		weixinText.setText(R.string.contact_our_wechat);
		errorReportText.setText(R.string.setting_error_report);
		exitButton.setText(R.string.exit);
		pushText.setText(R.string.receivePushNotifications);
		revocationText.setText(R.string.withdraw_authorization);
	}
	
	/**
	 * Restyles the screen for a new color that other code passes in. The title bar is recolored
	 * only when UiStyleUtils has not flagged the status bar as skipped, and the bar's height
	 * follows the same 35 or 50 dp rule as in onCreate.
	 */
	public void applyThemeColor(int themeColor) {
		this.themeColor = themeColor;
		if(!UiStyleUtils.statusBarSkipped){
			titleBar.setBackgroundColor(themeColor);
		}
		if(UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))){
			((LinearLayout.LayoutParams)titleBar.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 35);
		}else{
			((LinearLayout.LayoutParams)titleBar.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 50);
		}
		// Normal color is the theme color with alpha 179, and the pressed color is the theme color
		// brightened by 90; onCreate builds the same pair, so both places must change together.
		StateListDrawable background = createStateBackground(UiStyleUtils.withAlpha(this.themeColor, 179), UiStyleUtils.brightenColor(this.themeColor, 90));
		ApiUtil.setViewBackground(exitContainer, background);
		Bitmap tintedBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.setting_wechat, this.themeColor);
		weixinIcon.setImageBitmap(tintedBitmap);
	}
	

	@Override
	public void onClick(View v) {
		// Rows that open plain screens use startActivity; only the individual settings row expects
		// a result back.
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.ll_my_infos:{
			Intent intent = new Intent(this, UserInfoActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.ll_callSetup:{
			Intent intent = new Intent(this, CallSetupActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.ll_individualSetting:
			Intent intent = new Intent(this, IndividualSettingActivity.class);
			// Launched for a result so that a RESULT_OK reply lets onActivityResult close this
			// screen too.
			startActivityForResult(intent, REQUEST_INDIVIDUAL_SETTING);
			break;
		case R.id.ll_revocation:
			Intent intent1 = new Intent(this, RevocationActivity.class);
			startActivity(intent1);
			break;	
		case R.id.ll_clearData:
			Intent intent2 = new Intent(this, ClearDataActivity.class);
			startActivity(intent2);
			break;	
		case R.id.ll_weixin:{
			// The reminder flag is cleared on the first tap and the badge is hidden at once;
			// onResume keeps it hidden afterward because the flag is now false.
			if(AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_WEIXIN")){
				AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_WEIXIN", false);
				weixinNewBadge.setVisibility(View.GONE);
			}
			// The account string is copied before the dialog opens, so it is on the clipboard even
			// if the user just closes the dialog.
			ApiUtil.copyToClipboard(this, getString(R.string.weixin_weibo));
			String negativeString = getString(R.string.close);
			String posiString = getString(R.string.go_to_wechat);
			String text = getString(R.string.wechat_account_already_copied);
			String title = getString(R.string.hint);
			WarningDialog warningDialog = new WarningDialog(this, title, text, posiString, negativeString, true, true, true, 260, themeColor, true, true);
			warningDialog.show();
			warningDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {

				@Override
				public void onClickOkBtn() {
					// Launches the other app by package name through AboutActivity, which handles
					// the case where the app cannot be opened.
					AboutActivity.launchAppOrWarn(SettingActivity.this, "com.tencent.mm", getString(R.string.app_name_weixin));
				}
			});
			break;
		}
		case R.id.ll_audiotest:{
			Intent intent4 = new Intent(this, AudioTester.class);
			startActivity(intent4);
			break;
		}
		case R.id.ll_unregister:{
			// Moving on to the input step is wired to the dialog's cancel listener, and the button
			// labels are passed as cancel then ok; changing that argument order changes which
			// button continues the unregistration.
			final WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.setting_sure_to_unregister), getString(R.string.cancel), getString(R.string.ok));
			warningDialog.show();
			warningDialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
				
				@Override
				public void onClickCancelBtn() {
					final InputDialog inputDialog = new InputDialog(SettingActivity.this,
							getString(R.string.input_unregister_hint), "",
							getString(R.string.cancel), getString(R.string.ok),
							true);
					inputDialog.show();
					inputDialog.setConfirmListener(new InputDialog.OnInputConfirmListener() {
						
						@Override
						public void onConfirm(String inputText) {
							// An empty entry only shows the hint toast and starts no request; any
							// non-empty text is sent as is.
							if(TextUtils.isEmpty(inputText)){
								WarningDialog.showToastFromApp(getString(R.string.input_unregister_hint));
							}else{
								(new UnregisterThread(inputText)).start();
							}
						}
					});
				}
			});
			break;
		}
		case R.id.ll_help:{
			Intent intent6 = new Intent(this, HelpActivity.class);
			startActivity(intent6);
			break;
		}			
		case R.id.ll_about:{
			Intent intent7 = new Intent(this, AboutActivity.class);
			startActivity(intent7);
			break;
		}			
		case R.id.ll_errorReport:
			AboutActivity.sendErrorReport(this);
			break;	
		case R.id.btn_exit:
			String title = getString(R.string.confirm);
			String posiString = getString(R.string.login_out);
			String negativeString = getString(R.string.cancel);
			String content = getString(R.string.confirm_to_login_out);
			// The dialog is kept in a field so that both anonymous listeners can dismiss the same
			// instance.
			warningDialog = new WarningDialog(this, title, content, posiString, negativeString, true, true, true, 260, themeColor, true, true);
			warningDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {

				@Override
				public void onClickOkBtn() {
					// logoutAndRestart runs before dismiss, so EntryActivity is already starting
					// when the dialog closes.
					logoutAndRestart();
					warningDialog.dismiss();
				}
			});
			warningDialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
				
				@Override
				public void onClickCancelBtn() {
					warningDialog.dismiss();
				}
			});
			warningDialog.show();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Assigned before any view setup, so getInstance returns this activity as soon as onCreate
		// has begun.
		instance = this;
		smallText = UiStyleUtils.isHighDensity(this);
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		handler = new MessageHandler(this);
		// Created here so that UnregisterThread's constructor can show it later without a null
		// check.
		loadingDialog16 = new LoadingDialog(this, themeColor, true, true);
		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		// setStatusBarColor's return value picks the title bar height: 35 dp when it succeeds and
		// 50 dp otherwise; applyThemeColor repeats this rule.
		if(UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))){
			((LinearLayout.LayoutParams)titleBar.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 35);
		}else{
			((LinearLayout.LayoutParams)titleBar.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 50);
		}
		titleText = (TextView) findViewById(R.id.tv_title);
		titleText.setText(R.string.setting_set);
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleText, null, ivBack);
		
		myInfoLayout = (LinearLayout) findViewById(R.id.ll_my_infos);
		myInfoLayout.setOnClickListener(this);
		myInfoText = (TextView) findViewById(R.id.tv_myInfo);
		myInfoNewBadge = (TextView) findViewById(R.id.tv_myInfo_new);
		callSetupLayout = (LinearLayout) findViewById(R.id.ll_callSetup);
		callSetupLayout.setOnClickListener(this);
		callSetupText = (TextView) findViewById(R.id.tv_callSetup);
		callSetupNewBadge = (TextView) findViewById(R.id.tv_callSetup_new);
		individualLayout = (LinearLayout) findViewById(R.id.ll_individualSetting);
		individualLayout.setOnClickListener(this);
		individualText = (TextView) findViewById(R.id.tv_individualSetting);
		individualNewBadge = (TextView) findViewById(R.id.tv_indivi_new);
		hdVoiceText = (TextView) findViewById(R.id.tv_gaoqingyuyin);
		hdVoiceToggle = (CustomToggleButton) findViewById(R.id.customToggleButton2);
		CustomToggleButton tuisongToggleButton = (CustomToggleButton) findViewById(R.id.tuisongToggleButton2);
		// The push toggle starts from the stored flag, and each change is written back at once; no
		// other code on this screen reads it.
		tuisongToggleButton.setChecked(AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_OPEN_TUISONG"), false);
		tuisongToggleButton.setOnButtonCheckChangedListener(new CustomToggleButton.OnCheckChangedListener() {

			@Override
			public void onCheckChanged(boolean checked) {
				AppPreferences.getInstance().setBooleanObject("KEY_BOL_OPEN_TUISONG", checked);
			}
		});

		revocationLayout = (LinearLayout) findViewById(R.id.ll_revocation);
		revocationLayout.setOnClickListener(this);
		if(smallText){
			hdVoiceToggle.setButtonSize(44, 25);
			tuisongToggleButton.setButtonSize(44, 25);
		}
		// The HD toggle's "on" background uses the theme color at alpha 125.
		hdVoiceToggle.setBgOnColor(UiStyleUtils.withAlpha(themeColor, 125));
		SharedPreferences sharedPreferences = getSharedPreferences("is_hd_voice", Context.MODE_PRIVATE);
		boolean hdVoice = sharedPreferences.getBoolean("is_hd_voice", false);

		hdVoiceToggle.setChecked(hdVoice, false);
		hdVoiceLayout = (LinearLayout) findViewById(R.id.ll_gaoqingyuyin);
		// The handler rereads the stored flag rather than the toggle state, so the preference is
		// the source of truth. Switching off takes effect immediately. Switching on first checks
		// the cached balance and VIP data and then asks for confirmation.
		hdVoiceToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final SharedPreferences sharedPreferences = getSharedPreferences("is_hd_voice", Context.MODE_PRIVATE);
				boolean hdVoice = sharedPreferences.getBoolean("is_hd_voice", false);
				if (hdVoice) {
					hdVoiceToggle.setChecked(false, true);
					Editor editor = sharedPreferences.edit();
					editor.putBoolean("is_hd_voice", false);
					editor.commit();
					PreferencesWrapper.setHDVoiceOrNot(false, SettingActivity.this);
					// The SIP service is asked to restart, so the new HD voice setting takes
					// effect on the running connection.
					Intent sipRestart = new Intent("com.csipsimple.service.ACTION_SIP_REQUEST_RESTART");
					sendBroadcast(sipRestart);
				} else {
					SparseArray<Map<String, String>> vipLevelInfo = FileStore.loadVipLevelInfo(SettingActivity.this, false);
					FileStore.loadVipTotalPayAmounts(SettingActivity.this);
					ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(SettingActivity.this);
					// The cached balance is compared with a freshly built default
					// ReturnBalanceInfo; matching means nothing real is cached, and with an empty
					// VIP table the user only gets the refresh toast.
					if(!balanceInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue())&&vipLevelInfo.size()>0){
						// The VIP level string is parsed to an int and used as the key into the
						// SparseArray; an "isAllowHQVoice" value of "0" means the level may not
						// enable HD voice.
						int curVipLevel = Integer.parseInt(balanceInfo.getVipLevel());
						if (vipLevelInfo.get(curVipLevel).get("isAllowHQVoice").equals("0")) {
							final String title = getString(R.string.confirm);
							Map<String, Object> sysParams = FileStore.loadSysParams(SettingActivity.this);
							String addvalue = "";
							// The extra recharge text comes from the system parameters; a missing
							// key or empty value leaves "" to be formatted into the message.
							if(sysParams.containsKey("PROMPT_RECHARGE_ADD_INFO")){
								addvalue = (String) sysParams.get("PROMPT_RECHARGE_ADD_INFO");
								if(TextUtils.isEmpty(addvalue)){
									addvalue = "";
								}
							}
							String message = getString(R.string.setting_has_no_priority_to_open_hdvoice, addvalue);
							String positiveString1 = getString(R.string.settings_improve_viplevel_imme);
							String negativeString1 = getString(R.string.close);
							WarningDialog warningDialog = new WarningDialog(SettingActivity.this, title, message, positiveString1, negativeString1, true, true, true, 260, themeColor, true, true);
							warningDialog.show();
							warningDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
								
								@Override
								public void onClickOkBtn() {
									
									// The dialog's ok button leads to the VIP upgrade screen; the
									// toggle and the preference stay off.
									Intent intent = new Intent(SettingActivity.this, FinalActivity.class);
									startActivity(intent);
								}
							});
						} else {

							final String title = getString(R.string.setting_gaoqingyuyin);
							final String content = getString(R.string.setting_differ_between_normal_and_hd_voice);
							final String posiString = getString(R.string.ok);
							final String negaString = getString(R.string.cancel);
							// The toggle is not flipped here; the change happens only in the ok
							// listener, so cancelling leaves HD voice off.
							WarningDialog warningDialog = new WarningDialog(SettingActivity.this, title, content, posiString, negaString, true, false, true, 260, themeColor, true, true);
							warningDialog.show();
							warningDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {

								@Override
								public void onClickOkBtn() {
									hdVoiceToggle.setChecked(true, true);
									// Writes through the preferences captured when the toggle was
									// clicked, the same file that onCreate and logoutAndRestart
									// read.
									Editor editor = sharedPreferences.edit();
									editor.putBoolean("is_hd_voice", true);
									editor.commit();
									PreferencesWrapper.setHDVoiceOrNot(true, SettingActivity.this);
									Intent sipRestart = new Intent("com.csipsimple.service.ACTION_SIP_REQUEST_RESTART");
									sendBroadcast(sipRestart);
								}
							});
						}
					}else{
						WarningDialog.showToastWithAnim(SettingActivity.this, getString(R.string.pls_refresh_wo), R.style.ToastAnim, Toast.LENGTH_LONG);
					}
				}
			}
		});

		clearDataLayout = (LinearLayout) findViewById(R.id.ll_clearData);
		clearDataLayout.setOnClickListener(this);
		clearDataText = (TextView) findViewById(R.id.tv_clearData);

		errorReportLayout = (LinearLayout) findViewById(R.id.ll_errorReport);
		errorReportLayout.setOnClickListener(this);
		errorReportText = (TextView) findViewById(R.id.tv_errorReport);
		errorReportDivider = findViewById(R.id.view_errorReport);
		// The error-report row and its divider appear only when KEY_SHOW_SEND_ERROR is true;
		// onActivityResult can set that flag after a login.
		if(AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_SEND_ERROR")){
			errorReportLayout.setVisibility(View.VISIBLE);
			errorReportDivider.setVisibility(View.VISIBLE);
		}else{
			errorReportLayout.setVisibility(View.GONE);
			errorReportDivider.setVisibility(View.GONE);
		}
		
		audioTestLayout = (LinearLayout) findViewById(R.id.ll_audiotest);
		audioTestLayout.setOnClickListener(this);
		audioTestText = (TextView) findViewById(R.id.tv_audiotest);
		View audioTestDivider = findViewById(R.id.view_audiotest);
		// The audio test row and its divider are hidden unconditionally, even though a click
		// listener is attached.
		audioTestLayout.setVisibility(View.GONE);
		audioTestDivider.setVisibility(View.GONE);
		unregisterLayout = (LinearLayout) findViewById(R.id.ll_unregister);
		unregisterLayout.setOnClickListener(this);
		unregisterText = (TextView) findViewById(R.id.tv_unregister);
		helpLayout = (LinearLayout) findViewById(R.id.ll_help);
		helpLayout.setOnClickListener(this);
		helpText = (TextView) findViewById(R.id.tv_help);
		// When FORCE_SHOW_NUMBER is set, the help row and the divider above it are removed.
		if(AppPreferences.getInstance().getBooleanWithDefault("FORCE_SHOW_NUMBER")){
			helpLayout.setVisibility(View.GONE);
			findViewById(R.id.view_divAboveHelp).setVisibility(View.GONE);
		}
		aboutLayout = (LinearLayout) findViewById(R.id.ll_about);
		aboutLayout.setOnClickListener(this);
		aboutText = (TextView) findViewById(R.id.tv_about);
		weixinLayout = (LinearLayout) findViewById(R.id.ll_weixin);
		weixinLayout.setOnClickListener(this);
		weixinText = (TextView) findViewById(R.id.tv_weixin);
		weixinIcon = (ImageView) findViewById(R.id.iv_weixin);
		Bitmap tintedBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.setting_wechat, themeColor);
		weixinIcon.setImageBitmap(tintedBitmap);
		weixinNewBadge = (TextView) findViewById(R.id.tv_weixin_new);

		exitButton = (Button) findViewById(R.id.btn_exit);
		exitButton.setOnClickListener(this);
		exitContainer = (RelativeLayout) findViewById(R.id.rl_exit);
		StateListDrawable background = createStateBackground(UiStyleUtils.withAlpha(themeColor, 179), UiStyleUtils.brightenColor(themeColor, 90));
		ApiUtil.setViewBackground(exitContainer, background);
		// The HD voice, contact and exit rows are shown only when the stored country code equals
		// "86"; any other or empty code hides all three.
		if(AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")){
			hdVoiceLayout.setVisibility(View.VISIBLE);
			weixinLayout.setVisibility(View.VISIBLE);
			exitContainer.setVisibility(View.VISIBLE);
		}else{
			hdVoiceLayout.setVisibility(View.GONE);
			weixinLayout.setVisibility(View.GONE);
			exitContainer.setVisibility(View.GONE);
		}
		
		pushText=(TextView)findViewById(R.id.tv_tuisong);
		revocationText=(TextView)findViewById(R.id.tv_revocation);
		
		
		// Each label gets 14 on high-density screens and 16 elsewhere; the push and revocation
		// labels are looked up again by id for the same sizing.
		myInfoText.setTextSize(smallText?14:16);
		callSetupText.setTextSize(smallText?14:16);
		hdVoiceText.setTextSize(smallText?14:16);
		individualText.setTextSize(smallText?14:16);
		clearDataText.setTextSize(smallText?14:16);
		errorReportText.setTextSize(smallText?14:16);
		audioTestText.setTextSize(smallText?14:16);
		helpText.setTextSize(smallText?14:16);
		unregisterText.setTextSize(smallText?14:16);
		aboutText.setTextSize(smallText?14:16);
		weixinText.setTextSize(smallText?14:16);
		exitButton.setTextSize(smallText?14:16);
		((TextView)findViewById(R.id.tv_tuisong)).setTextSize(smallText?14:16);
		((TextView)findViewById(R.id.tv_revocation)).setTextSize(smallText?14:16);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Badges are recomputed on every resume, so reminder flags cleared on other screens are
		// reflected when the user comes back here.
		boolean score = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_NOTE");
		UiStyleUtils.setBadgeStyle(myInfoNewBadge, this, smallText, score);
		boolean wantScore = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_CALL_NOTE");
		UiStyleUtils.setBadgeStyle(callSetupNewBadge, this, smallText, wantScore);
		boolean weixin = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_WEIXIN");
		UiStyleUtils.setBadgeStyle(weixinNewBadge, this, smallText, weixin);
		boolean individual = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_FONTSIZE");
		UiStyleUtils.setBadgeStyle(individualNewBadge, this, smallText, individual);
	}

	public static SettingActivity getInstance() {
		return instance;
	}

	/**
	 * Static and holding only a WeakReference, so queued messages do not keep a finished activity
	 * alive.
	 */
	private static class MessageHandler extends Handler {
		public static final int MSG_LOGOUT = 0;
		public static final int MSG_ERROR = 1;
		private WeakReference<SettingActivity> activityRef;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SettingActivity activity = activityRef.get();
			// Messages that arrive after the activity is gone or destroyed are dropped, so no
			// dialog is dismissed or shown on a dead window.
			if(ApiUtil.isActivityDestroyed(activity)){
				return;
			}
			switch(msg.what){
				case MSG_LOGOUT:
					activity.loadingDialog16.dismiss();
					activity.logoutAndRestart();
					break;
				case MSG_ERROR:
					activity.loadingDialog16.dismiss();
					// Shows the AppException message with a single acknowledge button; the empty
					// string is passed as the second button label.
					WarningDialog warningDialog = new WarningDialog(activity, "", (String)msg.obj, activity.getString(R.string.i_know), "");
					warningDialog.show();
					break;
			}
		}
		
		private MessageHandler(SettingActivity activity){
			this.activityRef = new WeakReference<SettingActivity>(activity);
		}
	}
	
	/**
	 * The constructor runs on the caller's thread, so the loading dialog is on screen before run
	 * starts the network request in the background.
	 */
	private class UnregisterThread extends Thread{

		private String confirmText;
		
		public UnregisterThread(String confirmText) {
			super();
			loadingDialog16.show();
			this.confirmText = confirmText;
		}
		@Override
		public void run() {
			// The message is obtained from the handler, so sendMessage later delivers it to
			// MessageHandler on the thread that created the handler.
			Message msg = handler.obtainMessage();
			try {
				ApiClient.getErrorHelper().unregister(confirmText);
				// MSG_LOGOUT is set only when unregister returns without throwing; an AppException
				// instead produces MSG_ERROR carrying the exception text.
				msg.what = MessageHandler.MSG_LOGOUT;
			} catch (AppException e) {
				e.printStackTrace();
				msg.what = MessageHandler.MSG_ERROR;
				msg.obj = e.getMessage();
			}
			// The message is sent on both the success and the AppException path, so the loading
			// dialog is dismissed in either case.
			handler.sendMessage(msg);
		}
		
	}

}
