/*
 * Shows the user's account screen: a list of tappable rows that open other screens, plus birthday,
 * address and Alipay account values loaded from FileStore's stored balance info. onCreate wires
 * the rows to onClick, loads the three values into fields and labels, and shows the three editable
 * rows only for one country code. onClick opens the edit screens with startActivityForResult,
 * passing the current value when present. onActivityResult writes each returned value back into
 * both its field and its label. onResume refreshes the note badge from a preference flag that the
 * note row clears.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * 用户信息 Activity
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell which edit screen returned; they must stay
	 * distinct.
	 */
	private static final int REQUEST_BIRTHDAY = 0;
	private static final int REQUEST_ADDRESS = 1;
	private static final int REQUEST_ALIPAY = 2;

	private RelativeLayout titleLayout;
	private TextView titleText;
	private LinearLayout backLayout;
	private LinearLayout moveAccountLayout;
	private TextView moveAccountText;
	private LinearLayout modifyPswLayout;
	private TextView modifyPswText;
	private LinearLayout myRecordLayout;
	private TextView myRecordText;
	private LinearLayout noteLayout;
	private TextView noteText;
	private TextView noteNewText;
	private LinearLayout birthdayLayout;
	private TextView birthdayLabel;
	private LinearLayout addressLayout;
	private TextView addressLabel;
	private LinearLayout alipayLayout;
	private TextView alipayLabel;
	private TextView showBirthdayText;
	private TextView addressText;
	private TextView alipayText;
	/**
	 * True on high-density screens per UiStyleUtils.isHighDensity; it selects 14 instead of 16 for
	 * every label's text size and is also passed to the badge styling in onResume.
	 */
	private boolean useSmallText = false;
	private int themeColor;

	/**
	 * Current values shown on screen: set in onCreate from the stored balance info, replaced in
	 * onActivityResult, and sent to the edit screens in onClick.
	 */
	private String birthday;
	private String userAddress;
	private String alipayAccount;

	/**
	 * Set to the latest created instance in onCreate and returned by getInstance; it is null until
	 * the first onCreate.
	 */
	private static UserInfoActivity instance;

	/**
	 * Replaced in onCreate by the info FileStore loads, so this default-constructed object is only
	 * seen before that.
	 */
	public ReturnBalanceInfo balanceInfo = new ReturnBalanceInfo();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each branch updates only on RESULT_OK with a non-null intent, so a cancelled edit keeps
		// the previous field and label. The returned string is stored as is; unlike onCreate,
		// nothing is cut to 10 characters here.
		if (requestCode == REQUEST_BIRTHDAY) {// 设置生日返回
			if (resultCode == RESULT_OK && data != null) {

				birthday = data.getStringExtra("birthday");

				showBirthdayText.setText(birthday);
			}
		}

		if (requestCode == REQUEST_ADDRESS) {// 设置地址返回
			if (resultCode == RESULT_OK && data != null) {

				userAddress = data.getStringExtra("userAddr");

				addressText.setText(userAddress);
			}
		}
		
		if (requestCode == REQUEST_ALIPAY) {// 设置支付宝返回
			if (resultCode == RESULT_OK && data != null) {

				alipayAccount = data.getStringExtra("alipayAccount");

				alipayText.setText(alipayAccount);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.ll_moveAccount:
			startActivity(new Intent(this, MoveAccountActivity.class));
			break;
		case R.id.ll_modify_psw:
			startActivity(new Intent(this, ModifyPSWActivity.class));
			break;
		case R.id.ll_my_record:
			// This row and the three edit rows each put a blurred bottom-bar bitmap into
			// BitmapCache under the same key before starting the next screen.
			Bitmap bm = UiStyleUtils.getBlurredBottomBar(this);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bm);
			startActivity(new Intent(this, PlayRecordActivity.class));
			break;
		case R.id.ll_note:
			// Clears the reminder flag before leaving, so when onResume runs on return the badge
			// is styled with false.
			AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_NOTE", Boolean.FALSE);
			startActivity(new Intent(this, MemoListActivity.class));
			break;
		case R.id.ll_my_birthday:
			Bitmap bmBirthDay = UiStyleUtils.getBlurredBottomBar(this);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bmBirthDay);
			Intent i = new Intent(this, SetBirthdayActivity.class);
			// Only a value of exactly 10 characters is handed to the editor. onCreate trims longer
			// stored values to 10, so a 19-character value is passed as its first 10 characters; a
			// shorter value is shown but not passed.
			if (birthday != null && birthday.length() == 10) {
				i.putExtra("birthday", birthday);
			}
			startActivityForResult(i, REQUEST_BIRTHDAY);
			break;
		case R.id.ll_address:
			Bitmap bmAddress = UiStyleUtils.getBlurredBottomBar(this);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bmAddress);
			Intent iaddress = new Intent(this, SetAddressActivity.class);
			// Null or empty values set no extra.
			if (userAddress != null && userAddress.length() > 0) {
				iaddress.putExtra("userAddr", userAddress);
			}
			startActivityForResult(iaddress, REQUEST_ADDRESS);
			break;
		case R.id.ll_zhifubao:
			Bitmap bmZhifubao = UiStyleUtils.getBlurredBottomBar(this);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bmZhifubao);
			Intent izhidubiao = new Intent(this, SetAlipayActivity.class);
			if (alipayAccount != null && alipayAccount.length() > 0) {
				izhidubiao.putExtra("alipayAccount", alipayAccount);
			}
			startActivityForResult(izhidubiao, REQUEST_ALIPAY);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_info);
		instance = this;

		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		useSmallText = UiStyleUtils.isHighDensity(this);

		// 标题
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		// The title bar is 35dp tall when setStatusBarColor returns true and 50dp otherwise. The
		// cast requires the title's layout params to be LinearLayout.LayoutParams.
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			params.height = UiStyleUtils.dpToPixel(this, 35);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			params.height = UiStyleUtils.dpToPixel(this, 50);
		}

		titleText = (TextView) findViewById(R.id.tv_title);
		titleText.setText(R.string.my_info);

		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);

		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);

		UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleText, null, backIcon);

		moveAccountLayout = (LinearLayout) findViewById(R.id.ll_moveAccount);
		moveAccountLayout.setOnClickListener(this);

		moveAccountText = (TextView) findViewById(R.id.tv_moveAccount);

		modifyPswLayout = (LinearLayout) findViewById(R.id.ll_modify_psw);
		modifyPswLayout.setOnClickListener(this);

		modifyPswText = (TextView) findViewById(R.id.tv_modify_psw);

		myRecordLayout = (LinearLayout) findViewById(R.id.ll_my_record);
		myRecordLayout.setOnClickListener(this);

		myRecordText = (TextView) findViewById(R.id.tv_my_record);

		noteLayout = (LinearLayout) findViewById(R.id.ll_note);
		noteLayout.setOnClickListener(this);

		noteText = (TextView) findViewById(R.id.tv_note);
		noteNewText = (TextView) findViewById(R.id.tv_note_new);

		birthdayLayout = (LinearLayout) findViewById(R.id.ll_my_birthday);
		birthdayLayout.setOnClickListener(this);

		birthdayLabel = (TextView) findViewById(R.id.tv_birthday);
		showBirthdayText = (TextView) findViewById(R.id.tv_showBirthday);
		showBirthdayText.setTextColor(themeColor);
		
		// Each loaded value is shown only if non-null; a null keeps the layout's own text and
		// leaves the field null, so onClick sends no extra for it.
		balanceInfo = FileStore.loadBalanceInfo(this);
		birthday = balanceInfo.getBirthday();
		if (birthday != null) {
			if (birthday.length() > 10) {
				birthday = birthday.substring(0, 10);
			}
			showBirthdayText.setText(birthday);
		}
		
		addressText = (TextView) findViewById(R.id.tv_showAddress);
		addressText.setTextColor(themeColor);
		userAddress = balanceInfo.getUserAddr();
		if (userAddress != null) {
			addressText.setText(userAddress);
		}
		
		alipayText = (TextView) findViewById(R.id.tv_showZhifubao);
		alipayText.setTextColor(themeColor);
		alipayAccount = balanceInfo.getAlipayAccount();
		if(alipayAccount != null) {
			alipayText.setText(alipayAccount);
		}

		addressLayout = (LinearLayout) findViewById(R.id.ll_address);
		addressLayout.setOnClickListener(this);
		addressLabel = (TextView) findViewById(R.id.tv_address);
		
		alipayLayout = (LinearLayout) findViewById(R.id.ll_zhifubao);
		alipayLayout.setOnClickListener(this);
		alipayLabel = (TextView) findViewById(R.id.tv_zhifubao);
		
		// 根据所在国家显示项目
        if (AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")) {
            // Reached only when the stored country code string equals "86". Any other value takes
            // the else branch and hides all three editable rows.
            birthdayLayout.setVisibility(View.VISIBLE);
            addressLayout.setVisibility(View.VISIBLE);
            alipayLayout.setVisibility(View.VISIBLE);
        }else {
            birthdayLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            alipayLayout.setVisibility(View.GONE);
        }

		moveAccountText.setTextSize(useSmallText ? 14 : 16);
		modifyPswText.setTextSize(useSmallText ? 14 : 16);
		myRecordText.setTextSize(useSmallText ? 14 : 16);
		noteText.setTextSize(useSmallText ? 14 : 16);
		birthdayLabel.setTextSize(useSmallText ? 14 : 16);
		addressLabel.setTextSize(useSmallText ? 14 : 16);
		alipayLabel.setTextSize(useSmallText ? 14 : 16);
		showBirthdayText.setTextSize(useSmallText ? 14 : 16);
		addressText.setTextSize(useSmallText ? 14 : 16);
		alipayText.setTextSize(useSmallText ? 14 : 16);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read on every resume, not just in onCreate, so the badge follows the flag that the note
		// row clears.
		boolean remindToClick = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_NOTE");

		UiStyleUtils.setBadgeStyle(noteNewText, this, useSmallText, remindToClick);
	}

	public static UserInfoActivity getInstance() {
		return instance;
	}
}
