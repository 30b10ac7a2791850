/*
 * Lets the user pick a birth date on three linked wheels (year, month, day) drawn over a cached
 * screenshot, and submits it to the server on a background thread. onCreate seeds the wheels from
 * an optional "birthday" extra, and the year and month listeners rebuild the day wheel so its
 * length matches the chosen month and year. Pressing OK starts BirthdaySubmitThread, which posts a
 * success or failure Message to messageHandler on the main thread. On success the handler stores
 * the zero-padded date locally, returns it in the result intent and finishes; onDestroy releases
 * the screenshot background.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.wheel.NumericWheelAdapter;
import com.obvetro.mythcall.widget.wheel.OnWheelChangedListener;
import com.obvetro.mythcall.widget.wheel.WheelView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetBirthdayActivity extends BaseActivity implements View.OnClickListener{
	protected static final int MSG_SET_SUCCESS = 0;
	protected static final int MSG_SET_FAIL = 1;
	public static final String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";
	private RelativeLayout parentLayout;
	private TextView titleText;
	private Button okButton;
	private Button cancelButton;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private boolean smallText=false;
	/**
	 * Base colour of the current theme; it tints the edge gradient and both button backgrounds.
	 */
	private int themeColor;
	/** 生日的起始年份  **/
	private int baseYear;
	// 存放所有长月
	private List<String> longMonthList;
	private String[] longMonthValues = new String[] { "1", "3", "5", "7", "8",
			"10", "12" };
	//存放所有短月
	private List<String> shortMonthList;
	private String[] shortMonthValues = new String[] { "4", "6", "9", "11" };
	private String birthday;
	/**
	 * Zero-based wheel positions: year = value - baseYear, month = value - 1, day = value - 1.
	 */
	private int yearIndex;
	private int monthIndex;
	private int dayIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_birthday);
		// Read before the gradient below, which fades from this colour at alpha 50 at the top and
		// bottom to transparent in the middle.
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		UiStyleUtils.setTransparentStatusBar(this, true);
		ApiUtil.setViewBackground(findViewById(R.id.view_parentBg),
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { UiStyleUtils.withAlpha(themeColor, 50), 0x00ffffff, 0x00ffffff,       
								0x00ffffff, UiStyleUtils.withAlpha(themeColor, 50)}));
		// High-density screens get the smaller text sizes set at the end of onCreate.
		smallText=UiStyleUtils.isHighDensity(this);
		@SuppressWarnings("deprecation")
		Bitmap dialogBitmap = (Bitmap) BitmapCache.getInstance().get(
				SCREEN_SHOOT_KEY);
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = StringMatcher.newDateFormat("yyyy");
		int year = Integer.valueOf(dateFormat.format(calendar.getTime()));
		// The year wheel spans from 200 years before the current year to 50 years after it, so
		// index 0 is this year minus 200.
		baseYear = year - 200;

		longMonthList = Arrays.asList(longMonthValues);
		shortMonthList = Arrays.asList(shortMonthValues);
		birthday = getIntent().getStringExtra("birthday");
		// With no incoming birthday the year wheel starts on 2000, and month and day start at
		// index 0 (January, day 1).
		yearIndex = 2000 - baseYear;
		monthIndex = 0;
		dayIndex = 0;
		if (birthday != null) {
			// The fixed substring offsets need a zero-padded "yyyy-MM-dd" extra; "Y-3-7" would be
			// cut at the wrong places or throw.
			String year0 = birthday.substring(0, 4);
			String month0 = birthday.substring(5, 7);
			String day0 = birthday.substring(8, 10);
			yearIndex = Integer.parseInt(year0) - baseYear;
			monthIndex = Integer.parseInt(month0) - 1;
			dayIndex = Integer.parseInt(day0) - 1;
		}
		parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);
		parentLayout.setOnClickListener(this);
		// The screenshot is used only if the cache still holds it and it has not been recycled;
		// otherwise the layout's own background stays.
		if (dialogBitmap != null && !dialogBitmap.isRecycled()) {
			// 以截屏作为背景
			ApiUtil.setViewBackground(parentLayout,
					new SafeBitmapDrawable(getResources(), dialogBitmap));
		}
		titleText = (TextView) findViewById(R.id.tv_title);
		yearWheel = (WheelView) findViewById(R.id.wv_year);
		yearWheel.setAdapter(new NumericWheelAdapter(baseYear, year + 50));
		// Cyclic wheels wrap, so scrolling past the last year or December returns to the first
		// entry.
		yearWheel.setCyclic(true);
		yearWheel.setLabel("年");
		yearWheel.setCurrentItem(yearIndex);
		yearWheel.setValueTextColor(0xFFC3C3C2);
		monthWheel = (WheelView) findViewById(R.id.wv_month);
		monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
		monthWheel.setCyclic(true);
		monthWheel.setLabel("月");
		monthWheel.setCurrentItem(monthIndex);
		monthWheel.setValueTextColor(0xFFC3C3C2);
		dayWheel = (WheelView) findViewById(R.id.wv_day);
		dayWheel.setCyclic(true);
		dayWheel.setValueTextColor(0xFFC3C3C2);
		// The day wheel's first length is derived the same way the listeners do it: 31 for long
		// months, 30 for short ones, and for February 29 only in a Gregorian leap year (divisible
		// by 4 and not by 100, or divisible by 400), else 28.
		int selectedYear = yearIndex + baseYear;
		if (longMonthList.contains(String.valueOf(monthIndex + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (shortMonthList.contains(String.valueOf(monthIndex + 1))) {
			dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			if ((selectedYear % 4 == 0 && selectedYear % 100 != 0) || (selectedYear % 400 == 0))
				dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
			else
				dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
		}
		dayWheel.setLabel("日");
		dayWheel.setCurrentItem(dayIndex);
		// A year change matters only when February is selected, but the adapter is rebuilt for
		// every month; the day count follows the rule described above.
		OnWheelChangedListener yearListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int n_year = newValue + baseYear;
				int n_month = monthWheel.getCurrentItem() + 1;
				if (longMonthList.contains(String.valueOf(n_month))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (shortMonthList.contains(String.valueOf(n_month))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((n_year % 4 == 0 && n_year % 100 != 0)
							|| (n_year % 400 == 0)) {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};
		// 添加"月"监听
		OnWheelChangedListener monthListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int n_month = newValue + 1;
				if (longMonthList.contains(String.valueOf(n_month)))
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				else if (shortMonthList.contains(String.valueOf(n_month)))
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				else {
					// The month listener reads the year from the year wheel, just as the year
					// listener reads the month from the month wheel, so either wheel can change
					// first.
					int n_year =yearWheel.getCurrentItem() + baseYear;
					if ((n_year % 4 == 0 && n_year % 100 != 0)
							|| (n_year % 400 == 0))
						dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
					else
						dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		};
		yearWheel.addChangeListener(yearListener);
		monthWheel.addChangeListener(monthListener);
		cancelButton =(Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		okButton =(Button)findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		//设置背景
	    int normalColor= UiStyleUtils.withAlpha(themeColor, 125);
	    int pressedColor= UiStyleUtils.brightenColor(themeColor, 60);
	    StateListDrawable okBackground=createButtonBackground(normalColor, pressedColor);
	    StateListDrawable cancelBackground=createButtonBackground(normalColor, pressedColor);
	    ApiUtil.setViewBackground(cancelButton, cancelBackground);
	    ApiUtil.setViewBackground(okButton, okBackground);
	    //设置小字体
	    titleText.setTextSize(smallText?15:18);
	    // The wheels' textSize is set in pixels through dpToPixel, while setTextSize on the
	    // TextViews takes scaled sp.
	    yearWheel.textSize=smallText?UiStyleUtils.dpToPixel(this, 15):UiStyleUtils.dpToPixel(this, 18);
	    monthWheel.textSize=smallText?UiStyleUtils.dpToPixel(this, 15):UiStyleUtils.dpToPixel(this, 18);
	    dayWheel.textSize=smallText?UiStyleUtils.dpToPixel(this, 15):UiStyleUtils.dpToPixel(this, 18);
	    cancelButton.setTextSize(smallText?14:17);
	    okButton.setTextSize(smallText?14:17);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			// The date is built without padding; for example year Y, month index 2 and day index 6
			// give "Y-3-7". The worker thread pads it only after the server accepts it.
			String yearValue = yearWheel.getCurrentItem() + baseYear + "";
			int monthInt = monthWheel.getCurrentItem() + 1;
			int dayInt = dayWheel.getCurrentItem() + 1;
			String birthdayValue =yearValue+"-"+monthInt+"-"+dayInt;
			new BirthdaySubmitThread(birthdayValue).start();
			break;
		// Tapping the screenshot area outside the dialog dismisses it without saving, as Cancel
		// does.
		case R.id.rl_parent:
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The background is detached from the layout before the screenshot is evicted from the
		// cache, so the view no longer draws it once the cache drops it.
		ApiUtil.setViewBackground(parentLayout,null);
		BitmapCache.getInstance().evict(SCREEN_SHOOT_KEY);
	}
	
	/**
	 * Created as a field initialiser without a Looper, so it is bound to the thread building the
	 * activity (the main thread), where the toasts and finish() below must run.
	 */
	private Handler messageHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Case 0 and case 1 carry the values of MSG_SET_SUCCESS and MSG_SET_FAIL; msg.obj
			// holds the saved date or the error text.
			case 0:
				String birthdayValue = (String) msg.obj;
				if(birthdayValue==null){
					birthdayValue="";
				}
				// The saved balance info and the ActivityWo instance are both updated when
				// present, so later screens see the new date without a fetch.
				ReturnBalanceInfo info = FileStore.loadBalanceInfo(SetBirthdayActivity.this);
				if (info != null) {
					info.setBirthday(birthdayValue);
					FileStore.saveBalanceInfo(SetBirthdayActivity.this, info);
				}
				ActivityWo wo =ActivityWo.getInstance();
				if(wo!=null){
					wo.setBirthday(birthdayValue);
				}
				// Marks the available-activities list for reload, since it may depend on the
				// birthday.
				AppPreferences.getInstance().setBooleanObject("should_reload_availableactivities", Boolean.TRUE);
				// The incoming intent is reused as the result, with its "birthday" extra replaced
				// by the new value for the caller.
				Intent intent = getIntent();
				intent.putExtra("birthday", birthdayValue);
				setResult(RESULT_OK, intent);
				finish();
				WarningDialog.showToastWithAnim(
						SetBirthdayActivity.this, getString(R.string.congraulations_for_you_to_set_birthday_success),R.style.ToastAnim,Toast.LENGTH_LONG);
				break;
			case 1:
				String error=(String) msg.obj;
				WarningDialog.showToastWithAnim(SetBirthdayActivity.this,
						getString(R.string.fail_to_setbirthday, error),R.style.ToastAnim, Toast.LENGTH_LONG);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 提交生日
	 */
	private class BirthdaySubmitThread extends Thread {
		private String birthday;
		@Override
		public void run() {
			super.run();
			// Sends the phone number and the birthday to buildRegisterRequest with the other
			// fields null, and treats the returned string as the server's JSON reply.
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String resultValue = ApiClient.getErrorHelper().buildRegisterRequest(
					phoneNumber, null, birthday, null, null, null);
			Message msg = messageHandler.obtainMessage();
			// A null or empty reply becomes a connection-error message. Text that is not valid
			// JSON, or lacks resultCode or reason, becomes a cannot-resolve message.
			if (!TextUtils.isEmpty(resultValue)) {
				try {
					resultValue = resultValue.trim();
					JSONObject result = new JSONObject(resultValue);
					String state = result.getString("resultCode");
					// Only resultCode "0" counts as success; any other code passes the server's
					// "reason" text to the failure toast.
					if (state.equals("0")) {
						msg.what = 0;
						// 设置成功
						DateFormat format = StringMatcher.newDateFormat("yyyy-MM-dd");
						try {
							// Reformatting pads the date, turning "Y-3-7" into "Y-03-07" so
							// onCreate's substring parsing can read it next time. If parsing
							// fails, the unpadded value is kept.
							birthday = format.format(format.parse(birthday));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						msg.obj=birthday;
					} else {
						msg.what = 1;
						msg.obj = result.getString("reason");
					}
				} catch (JSONException e) {
					msg.what = 1;
					msg.obj=getString(R.string.server_data_cannot_resolve);
				}
			} else {
				msg.what = 1;
				msg.obj=getString(R.string.server_connection_error);
			}
			// Sent on every path; msg.what and msg.obj are set by exactly one branch above.
			messageHandler.sendMessage(msg);
		}

		private BirthdaySubmitThread(String birthday){
			this.birthday =birthday;
		}
	}
	/**
	 * Builds a rounded (5dp) two-state background for the OK and Cancel buttons.
	 */
	public StateListDrawable createButtonBackground( int normalColor,int pressedColor) {
		StateListDrawable background=new StateListDrawable();
		// 默认背景
		GradientDrawable backgroundDefault = new GradientDrawable();
		backgroundDefault.setColor(normalColor);
		backgroundDefault.setCornerRadius(UiStyleUtils.dpToPixel(this, 5f));
		GradientDrawable backgroundPressed= new GradientDrawable();
		backgroundPressed.setColor(pressedColor);
		backgroundPressed.setCornerRadius(UiStyleUtils.dpToPixel(this, 5f));
		// Pressed背景
		background.addState(new int[] { android.R.attr.state_pressed },backgroundPressed);
		background.addState(new int[] {}, backgroundDefault);
		return background;
	}
}
