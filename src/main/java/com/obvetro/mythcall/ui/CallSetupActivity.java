/*
 * Builds the call settings screen. onCreate inflates the layout and sizes the title bar. It then
 * wires each row to a key in the AppPreferences singleton: the stored value sets the row's first
 * state, and a click or check-change listener writes it back. The dial way, volume and strict area
 * code rows open other screens with startActivityForResult, and onActivityResult refreshes the
 * matching value label when that screen returns RESULT_OK. Rows are hidden by country code,
 * channel or feature flags, and the hang-up ad toggle follows the VIP level table loaded from
 * FileStore.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.CustomToggleButton;
import com.obvetro.mythcall.widget.WarningDialog;

import com.obvetro.mythcall.utils.FeatureFlags;

import java.util.Map;

/**
 *  通话设置页
 */
public class CallSetupActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult in onClick and matched in onActivityResult;
	 * they must stay distinct so each result updates only its own label.
	 */
	private static final int REQUEST_DIAL_WAY = 0;// 请求拨号方式
	private static final int REQUEST_VOLUME_ADJUST = 1;// 请求音量调整
	private static final int REQUEST_STRICT_NUM = 2;// 请求严格匹配区号

	private CustomToggleButton toggleHangAd;
	private LinearLayout layoutDialWay;
	private TextView dialWayLabel;
	private TextView dialWayValue;
	private LinearLayout layoutStrictNum;
	private TextView strictNumLabel;
	private TextView strictNumValue;
	private LinearLayout layoutVolumeAdjust;
	private TextView volumeAdjustLabel;
	private TextView volumeValue;
	/**
	 * Read once in onCreate; colors the value labels and dialogs, and through colorWithAlpha with
	 * 125 gives every toggle its on-background.
	 */
	private int themeColor;
	private RelativeLayout titleBar;
	private TextView titleText;
	private LinearLayout backLayout;
	private TextView vipLineText;
	private CustomToggleButton callerNumberToggle;
	private TextView autoRecordLabel;
	private CustomToggleButton autoRecordToggle;
	private TextView vibrateLabel;
	private CustomToggleButton vibrateToggle;
	private TextView callNoteLabel;
	private CustomToggleButton callNoteToggle;
	private TextView callNoteNewLabel;
	private TextView stunLabel;
	private CustomToggleButton stunToggle;
 	private TextView hangAdLabel;
	protected static final int REQUEST_CODE_DEFAULT = 0;//默认请求码
	/**
	 * Set from UiStyleUtils.isSmallScreen in onCreate; picks the smaller text size for every label
	 * and shrinks the toggles.
	 */
	private boolean useSmallText = false;

 	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		// The dial way screen returns no extras, so the new choice is re-read from
 		// pref_choose_dial_key and mapped with the same table as onCreate; both mappings must
 		// change together. Codes "0", "1" and "3" have labels, and any other code, such as "2",
 		// shows blank.
 		if (requestCode == REQUEST_DIAL_WAY && resultCode == RESULT_OK) {
 			AppPreferences mAppPres = AppPreferences.getInstance();
 			String dialWay = mAppPres.getStringWithDefault("pref_choose_dial_key");
			String dialWayName = "";
			if (dialWay.equals("0")) {
				dialWayName = getString(R.string.call_setup_sipcall);
			} else if (dialWay.equals("1")) {
				dialWayName = getString(R.string.net_call_back);
			} else if (dialWay.equals("3")) {
				dialWayName = this.getString(R.string.intelligent_dial);
			} else {
				dialWayName = "";
			}
			dialWayValue.setText(dialWayName);
		}
		// The strict area code and volume screens return their display text in the result intent
		// under "area_code" and "volume", shown as is.
		if (requestCode == REQUEST_STRICT_NUM && resultCode == RESULT_OK) {
			String areaCodeArr = data.getStringExtra("area_code");
			strictNumValue.setText(areaCodeArr);
		}

 		if (requestCode == REQUEST_VOLUME_ADJUST&& resultCode == RESULT_OK){
			String result = data.getStringExtra("volume");
			volumeValue.setText(result);
		}

 	}
 	
 	/**
	 * 监听返回键
	 */
	@Override
	public void onBackPressed() {
  		// Always reports RESULT_OK to the screen that started this one, whether or not any setting
  		// changed.
  		setResult(RESULT_OK);
 		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Only the back row and the three rows registered in onCreate are routed here; any other
		// id is ignored.
		switch (v.getId()) {
		case R.id.ll_dialWay:// 拨号方式
			Intent dialWayIntent = new Intent(this, SetDialWayActivity.class);
			startActivityForResult(dialWayIntent, REQUEST_DIAL_WAY);
			break;
		case R.id.ll_volumeAdjust://音量调节
			Intent volume = new Intent(this, VolumeAdjustActivity.class);
			startActivityForResult(volume, REQUEST_VOLUME_ADJUST);
			break;
		case R.id.ll_back:
 			onBackPressed();
			break;
		case R.id.ll_setStrictNum:// 设置“严格匹配区号”
			Intent setCodeIntent = new Intent(this, ActivitySetCode.class);
			startActivityForResult(setCodeIntent, REQUEST_STRICT_NUM);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_setup);
		// 两个条件都满足时隐藏挂断广告设置项
		if (FeatureFlags.isAdFree() && FeatureFlags.hideAdSettings()) {
			findViewById(R.id.ll_sethangAd).setVisibility(View.GONE);
		}
		useSmallText = UiStyleUtils.isSmallScreen(this);

		themeColor = UiStyleUtils.getThemeColor(this);
		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		// When setStatusBarColor reports success the title bar is 35dp tall, otherwise 50dp;
		// dip2px converts to pixels. The cast requires the title bar's parent to be a
		// LinearLayout.
		if (UiStyleUtils.setStatusBarColor(this, getResources()
				.getColor(R.color.status_bg))) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleBar.getLayoutParams();
			layoutParams.height = UiStyleUtils.dip2px(this, 35f);
		} else {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleBar.getLayoutParams();
			layoutParams.height = UiStyleUtils.dip2px(this, 50f);
		}

		titleText = (TextView) findViewById(R.id.tv_title);
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		final  ImageView image = (ImageView) findViewById(R.id.iv_back);
		backLayout.setOnClickListener(this);
		UiStyleUtils.styleTitleBar(this,titleBar,titleText,null,image);

		vipLineText = (TextView) findViewById(R.id.tv_vipLine);
		AppPreferences appPrefs = AppPreferences.getInstance();
		boolean isForceShowNumber = appPrefs.getBooleanWithDefault("FORCE_SHOW_NUMBER");
		String countryCode = appPrefs.getStringWithDefault("KEY_STR_COUNTRY_CODE");
		boolean onlyYouZhi = FileStore.isChannelAvailable(
				"CHANNEL_ONLY_YOU_ZHI");
		LinearLayout showCallerNumberLayout = (LinearLayout) findViewById(R.id.ll_showSelfNum);
		showCallerNumberLayout.setVisibility(View.VISIBLE);
		// The show-caller-number row and its divider are hidden when showing is forced, the stored
		// country code is anything but "86", or the CHANNEL_ONLY_YOU_ZHI channel is available.
		if (isForceShowNumber || !countryCode.equals("86") || onlyYouZhi) {
			showCallerNumberLayout.setVisibility(View.GONE);
			findViewById(R.id.view_divBelowShowNum).setVisibility(View.GONE);
		}
		callerNumberToggle = (CustomToggleButton) findViewById(R.id.customToggleButton);
		// The handler decides from pref_choose_tc_key, not from the widget: "1" means shown, and
		// turning it off stores "2".
		callerNumberToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppPreferences mAppPres = AppPreferences.getInstance();
				String showCallerKey = mAppPres.getStringWithDefault("pref_choose_tc_key");
				if (showCallerKey.equals("1")) {
					// 将存储的显示主叫号码key改成不显示
					mAppPres.setString("pref_choose_tc_key", "2");
					// 关闭开关
					callerNumberToggle.setChecked(false, true);
				} else {
					String canshow = mAppPres.getStringValue("Key_CanShowCallerNumber");
					String remainShowCallerNumDays = mAppPres.getStringValue("Key_RemainShowCallerNumberDays");
					// Example: canshow "1" with remaining days "3" enables; "1" with "0" days, or
					// canshow "0", goes to the notice; any other canshow, say "2", enables without
					// parsing the days, since || short-circuits.
					if (!canshow.equals("0") &&
							(!canshow.equals("1") || Integer.valueOf(remainShowCallerNumDays) > 0)) {
						// 将存储的显示主叫号码key改成显示
						mAppPres.setString("pref_choose_tc_key", "1");
						// 打开开关
						callerNumberToggle.setChecked(true, true);
					} else {
						// Resets Key_CanShowCallerNumber_HasShown to false and calls
						// showCallerNumberNotice; the toggle and pref_choose_tc_key stay unchanged
						// in this branch.
						mAppPres.setBooleanObject("Key_CanShowCallerNumber_HasShown", false);
						showCallerNumberNotice(CallSetupActivity.this, true, true);
					}
				}
			}
		});
		callerNumberToggle.setBgOnColor(UiStyleUtils.colorWithAlpha(themeColor, 125));
		boolean showCallerKey = AppPreferences.getInstance().getStringWithDefault("pref_choose_tc_key").equals("1")?
                true : false;
		// First state only; every initial setChecked here passes false as the second argument,
		// while click handlers pass true.
		callerNumberToggle.setChecked(showCallerKey, false);

		autoRecordLabel = (TextView) findViewById(R.id.tv_autoRecord);
		autoRecordToggle = (CustomToggleButton) findViewById(R.id.ctb_autoRecord);
		// 是否自动录音
		autoRecordToggle.setOnButtonCheckChangedListener(new CustomToggleButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(boolean isChecked) {
				AppPreferences mPrefs = AppPreferences.getInstance();
				mPrefs.setBooleanObject("KEY_SIPCALL_AUTORECORD", isChecked);
			}
		});
		autoRecordToggle.setBgOnColor(UiStyleUtils.colorWithAlpha(themeColor, 125));
		boolean openAutoRecord = AppPreferences.getInstance().getBooleanWithDefault("KEY_SIPCALL_AUTORECORD");
		autoRecordToggle.setChecked(openAutoRecord, false);

		vibrateLabel = (TextView) findViewById(R.id.tv_vibrate);
		vibrateToggle = (CustomToggleButton) findViewById(R.id.ctb_vibrate);
		// 接听后是否震动
		vibrateToggle.setOnButtonCheckChangedListener(new CustomToggleButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(boolean isChecked) {
				AppPreferences.getInstance().setVibrateAfterAnswer(isChecked);
			}
		});
		vibrateToggle.setBgOnColor(UiStyleUtils.colorWithAlpha(themeColor, 125));
		boolean vibrate = AppPreferences.getInstance().isVibrateAfterAnswer();
		vibrateToggle.setChecked(vibrate, false);

		callNoteLabel = (TextView) findViewById(R.id.tv_callNote);
		// “通话中显示通话记录”的开关
		callNoteNewLabel = (TextView) findViewById(R.id.tv_callNote_new);
		// KEY_REMIND_TO_CLICK_CALL_NOTE drives both this new badge and the one-time hint in the
		// click handler below, which clears the key and removes the badge.
		boolean isChecked = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_CALL_NOTE");
		UiStyleUtils.showNewBadge(callNoteNewLabel, this, useSmallText, isChecked);

		callNoteToggle = (CustomToggleButton) findViewById(R.id.ctb_callNote);
		callNoteToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read before any change, so it holds the state at the moment of the click and
				// decides which way the toggle goes.
				boolean isFloatWindowOpen = AppPreferences.getInstance().getBooleanWithDefault( "KEY_SHOW_FLOATING");
				// 首次点击时弹出提示并清除红点标记
				if (AppPreferences.getInstance().getBooleanWithDefault( "KEY_REMIND_TO_CLICK_CALL_NOTE")) {
					String firstBtnText = getString(R.string.cancel);
					String secondBtnText = getString(R.string.i_know);
					String msgText = getString(R.string.close_float_hint);
					String title = getString(R.string.hint);
					WarningDialog warnDialog = new WarningDialog(CallSetupActivity.this, title, msgText, secondBtnText, firstBtnText, true, false, true, 260, themeColor, false, true);
					warnDialog.showDialog();
					AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_CALL_NOTE", false);
					UiStyleUtils.showNewBadge(callNoteNewLabel, CallSetupActivity.this, useSmallText, false);
				}
				// Turning on stores KEY_SHOW_FLOATING true even without overlay permission; the
				// dialog only offers to request it, with request code -1.
				if (!isFloatWindowOpen) {
					callNoteToggle.setChecked(true, true);
					AppPreferences.getInstance().setBooleanObject("KEY_SHOW_FLOATING" , true);
					// 如果没有悬浮窗权限则提示去开启
					if (!PermissionUtils.canDrawOverlay(CallSetupActivity.this)) {
						AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_OPEN_POPUP_HINT");
						String okText = getString(R.string.go_to_open);
						String msgText = getString(R.string.call_note_open_author);
						String title = getString(R.string.hint);
						WarningDialog authorOverlayPermisson = new WarningDialog(CallSetupActivity.this, title, msgText, okText, "");
						authorOverlayPermisson.showDialog();
						authorOverlayPermisson.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {
							
							@Override
							public void onClickOkBtn() {
								PermissionUtils.requestOverlayPermission(CallSetupActivity.this, -1);
							}
						});
					}
				} else {
					callNoteToggle.setChecked(false, true);
					AppPreferences.getInstance().setBooleanObject("KEY_SHOW_FLOATING", false);
				}
			}
		});
		callNoteToggle.setBgOnColor(UiStyleUtils.colorWithAlpha(themeColor, 125));
		boolean hasCallNoteOpen = AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_FLOATING");
		callNoteToggle.setChecked(hasCallNoteOpen, false);
		// 通话中显示通话记录
		if (hasCallNoteOpen) {
			if (!PermissionUtils.canDrawOverlay(this)) {
				boolean isShow = AppPreferences.getInstance().getBooleanWithDefault("KEY_SHOW_OPEN_POPUP_HINT");
				if (isShow) {
					String firstBtnText = getString(R.string.not_remind);
					String okText = getString(R.string.go_to_open);
					String msgText = getString(R.string.call_note_open_author);
					String title = getString(R.string.hint);
					WarningDialog authorOverlayPermisson = new WarningDialog(CallSetupActivity.this, title, msgText, okText, firstBtnText);
					authorOverlayPermisson.showDialog();
					authorOverlayPermisson.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {
						
						@Override
						public void onClickOkBtn() {
							PermissionUtils.requestOverlayPermission(CallSetupActivity.this, -1);
						}
					});
					authorOverlayPermisson.setOnClickCancelBtnListener(new WarningDialog.OnClickCancelBtnListener() {
						
						@Override
						public void onClickCancelBtn() {
							// 下次不再提示
							AppPreferences.getInstance().setBooleanObject("KEY_SHOW_OPEN_POPUP_HINT", false);
						}
					});
				}
			}
		}

		stunLabel = (TextView) findViewById(R.id.tv_stun);
		// 打开打洞功能
		stunToggle = (CustomToggleButton) findViewById(R.id.ctb_stun);
		stunToggle.setOnButtonCheckChangedListener(new CustomToggleButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(boolean isChecked) {
				// Both stun keys always get the same value; the initial state below reads only
				// enable_stun.
				AppPreferences.getInstance().setBooleanObject("enable_stun", isChecked);
				AppPreferences.getInstance().setBooleanObject("enable_stun2", isChecked);
				// 通知SIP服务重启
				Intent it = new Intent("com.csipsimple.service.ACTION_SIP_REQUEST_RESTART");
				sendBroadcast(it);
			}
		});
		stunToggle.setBgOnColor(UiStyleUtils.colorWithAlpha(themeColor, 125));
		boolean hasStunOpen = AppPreferences.getInstance().getBooleanWithDefault("enable_stun");
		stunToggle.setChecked(hasStunOpen, false);

		ReturnBalanceInfo mVipInfo = FileStore.getBalanceInfo(this);
		SparseArray<Map<String, String>> mVipInfoList = FileStore.loadVipLevelInfo(this, false);
		// 获取的挂断广告配置信息不为空
		if (!mVipInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue())
				&& mVipInfoList.size() > 0) {
			// The level string is parsed to an int and used as the SparseArray key.
			Map<String, String> mVipInfoTemp = mVipInfoList.get(Integer.valueOf(mVipInfo.getVipLevel()));
			if (!mVipInfoTemp.get("disableHungupAD").equals("1")) {
				AppPreferences.getInstance().setBooleanObject("KEY_OPEN_HANG_AD", true);
			}
		}

		LinearLayout out_hangAd = (LinearLayout) findViewById(R.id.ll_hangAd);
		// The hang-up ad row is shown only for country code "86".
		if (AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")) {
			out_hangAd.setVisibility(View.VISIBLE);
		} else {
			out_hangAd.setVisibility(View.GONE);
		}
		// 挂断时间展示广告
		hangAdLabel = (TextView) findViewById(R.id.tv_hangAd);
		toggleHangAd = (CustomToggleButton) findViewById(R.id.ctb_hangAd);
		toggleHangAd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 挂断界面展示广告
				boolean mOpenHangAd = AppPreferences.getInstance().getBooleanWithDefault("KEY_OPEN_HANG_AD");
				if (!mOpenHangAd) {
					toggleHangAd.setChecked(true, true);
					AppPreferences.getInstance().setBooleanObject("KEY_OPEN_HANG_AD", true);
				} else {
					ReturnBalanceInfo mVipInfo = FileStore.getBalanceInfo(CallSetupActivity.this);
					SparseArray<Map<String, String>> mVipInfoList = FileStore.loadVipLevelInfo(CallSetupActivity.this, false);
					boolean shouldClick = false;
					// 获取的挂断广告配置信息不为空
					if (!mVipInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue())
							&& mVipInfoList.size() > 0) {
						Map<String, String> mVipInfoTemp = mVipInfoList.get(Integer.valueOf(mVipInfo.getVipLevel()));
						// 当前等级允许关闭挂断广告
						if (mVipInfoTemp.get("disableHungupAD").equals("1")) {
							shouldClick = true;
						}
					}
					if (shouldClick) {
						toggleHangAd.setChecked(false, true);
						AppPreferences.getInstance().setBooleanObject("KEY_OPEN_HANG_AD", false);
					} else {
						// Otherwise the toggle stays on and a dialog offers to raise the level,
						// opening FinalActivity on OK.
						String cancelStr = getString(R.string.cancel);
						String okStr = getString(R.string.improve_level);
						Map<String, Object> mRegisterInfo = FileStore.loadSysParams(CallSetupActivity.this);
						String addMsg = "";
						// PROMPT_RECHARGE_ADD_INFO, when present and non-empty, becomes the format
						// argument of no_ban_hangad_priority; a missing key or empty value gives
						// an empty string.
						if (mRegisterInfo.containsKey("PROMPT_RECHARGE_ADD_INFO")) {
							addMsg = (String) mRegisterInfo.get("PROMPT_RECHARGE_ADD_INFO");
							if (TextUtils.isEmpty(addMsg)) {
								addMsg = "";
							}
						}
						String defaultToast = getString(R.string.no_ban_hangad_priority,addMsg);
						String title = getString(R.string.hint);
						WarningDialog dialog = new WarningDialog(CallSetupActivity.this, title, defaultToast, okStr, cancelStr, true, true ,true , 260,themeColor,true ,true);
						dialog.showDialog();
						dialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {
							
							@Override
							public void onClickOkBtn() {
								Intent intent = new Intent(CallSetupActivity.this, FinalActivity.class);
								startActivity(intent);
							}
						});
					}
				}
				
			}
		});
		toggleHangAd.setBgOnColor(UiStyleUtils.colorWithAlpha(themeColor, 125));
		// 是否开启通话挂断界面广告
		boolean hangAd = AppPreferences.getInstance().getBooleanWithDefault("KEY_OPEN_HANG_AD");
		// Read after the VIP check above, which may have just forced this key to true.
		toggleHangAd.setChecked(hangAd, false);

		// For one distribution channel the toggle is shown off regardless; only the widget
		// changes, not KEY_OPEN_HANG_AD.
		if(MyApplication.getInstance().getChannel().equals("小米")){
			toggleHangAd.setChecked(false,false);
		}

		layoutDialWay = (LinearLayout) findViewById(R.id.ll_dialWay);
		layoutDialWay.setOnClickListener(this);
		// The dial way row ends up hidden on every path; its listener and labels are still set so
		// onActivityResult can update them.
		layoutDialWay.setVisibility(View.GONE);
		// 特定渠道隐藏拨号方式及分隔线
		if(onlyYouZhi){
			layoutDialWay.setVisibility(View.GONE);
			// Only the divider under the row depends on the channel flag.
			findViewById(R.id.v_divider_underDialWay).setVisibility(View.GONE);
		}

		dialWayLabel = (TextView) findViewById(R.id.tv_dialWay);
		dialWayValue = (TextView) findViewById(R.id.tv_showDialWay);
		dialWayValue.setTextColor(themeColor);
		AppPreferences appPres = AppPreferences.getInstance();
		// Same code-to-label table as onActivityResult.
		String dialWay = appPres.getStringWithDefault("pref_choose_dial_key");
		String dialWayName = "";
		if (dialWay.equals("0")) {
			dialWayName = this.getString(R.string.call_setup_sipcall);
		} else if (dialWay.equals("1")) {
			dialWayName = this.getString(R.string.net_call_back);
		} else if (dialWay.equals("3")) {
			dialWayName = this.getString(R.string.intelligent_dial);
		} else {
			dialWayName = "";
		}
		dialWayValue.setText(dialWayName);

		// 音量调节相关
		layoutVolumeAdjust = (LinearLayout) findViewById(R.id.ll_volumeAdjust);
		layoutVolumeAdjust.setOnClickListener(this);
		volumeAdjustLabel = (TextView) findViewById(R.id.tv_volumeAdjust);
		volumeValue = (TextView) findViewById(R.id.tv_volume);
		volumeValue.setTextColor(themeColor);
		// The stored volume is compared exactly with 0.5, 1, 2, 4 and 7; these are exact in binary
		// floating point, so == matches them, and any other value leaves the label blank.
		float volume = appPres.getCallVolume();
		String volumeText = "";
		if (volume == 0.5f){
			volumeText = getString(R.string.lower);
		} else if (volume == 1.0f){
			volumeText = getString(R.string.normal);
		}else if (volume == 2.0f){
			volumeText = getString(R.string.jiaoda);
		}else if (volume == 4.0f){
			volumeText = getString(R.string.henda);
		}else if (volume == 7.0f){
			volumeText = getString(R.string.chaoda);
		}
		volumeValue.setText(volumeText);

		layoutStrictNum = (LinearLayout) findViewById(R.id.ll_setStrictNum);
		layoutStrictNum.setOnClickListener(this);
		// The strict area code row is hidden, yet its value label still shows getAreaCode() and is
		// refreshed by onActivityResult.
		layoutStrictNum.setVisibility(View.GONE);
		strictNumLabel = (TextView) findViewById(R.id.tv_strictNum);
		strictNumValue = (TextView) findViewById(R.id.tv_showStrictNum);
 		String areaCode = AppPreferences.getInstance().getAreaCode();
 		strictNumValue.setTextColor(themeColor);
		strictNumValue.setText(areaCode);

		// setTextSize(float) uses scaled pixels: 14sp on small screens, 16sp otherwise.
		vipLineText.setTextSize(useSmallText ? 14f : 16f);
		autoRecordLabel.setTextSize(useSmallText ? 14f : 16f);
		vibrateLabel.setTextSize(useSmallText ? 14f : 16f);
		callNoteLabel.setTextSize(useSmallText ? 14f : 16f);
		stunLabel.setTextSize(useSmallText ? 14f : 16f);
		hangAdLabel.setTextSize(useSmallText ? 14f : 16f);
		dialWayLabel.setTextSize(useSmallText ? 14f : 16f);
		dialWayValue.setTextSize(useSmallText ? 14f : 16f);
		volumeAdjustLabel.setTextSize(useSmallText ? 14f : 16f);
		volumeValue.setTextSize(useSmallText ? 14f : 16f);
		strictNumLabel.setTextSize(useSmallText ? 14f : 16f);
		strictNumValue.setTextSize(useSmallText ? 14f : 16f);

		// Only on small screens do these five toggles get setButtonSize(44, 25).
		if(useSmallText){
			callerNumberToggle.setButtonSize(44,25);
			autoRecordToggle.setButtonSize(44,25);
			vibrateToggle.setButtonSize(44,25);
			callNoteToggle.setButtonSize(44,25);
			toggleHangAd.setButtonSize(44,25);
		}

	}
}
