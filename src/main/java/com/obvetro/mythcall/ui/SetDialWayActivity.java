/*
 * Shows two independent single-choice lists of dialling preferences and saves the user's pick. One
 * list is stored under "pref_choose_system_or_free" as "4", "5" or "6", and the other under
 * "pref_choose_dial_key" as "0", "1" or "3". onCreate reads both stored values and shows a check
 * icon on the matching row of each group. A tap on any row in onClick writes that row's value,
 * moves the check, sets RESULT_OK and closes the screen.
 */
package com.obvetro.mythcall.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class SetDialWayActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Row labels and hint texts; they are kept as fields only so their sizes can be set for the
	 * screen density.
	 */
	private TextView titleText,systemCallText,freeCallText,hint1Text,hint2Text,
	                 netDirectDialText,netDialBackText,intelligentDialText,remindSelectText;
	private LinearLayout backLayout,systemCallLayout,freeCallLayout,netDirectDialLayout,
						 netDialBackLayout,intelligentDialLayout,remindSelectLayout;
	/**
	 * Check marks, one per row. All six share one tinted bitmap, and only their visibility shows
	 * which row is chosen.
	 */
	private ImageView systemCallIcon,freeCallIcon,netDirectDialIcon,netDialBackIcon,intelligentDialIcon,remindSelectIcon;
	private AppPreferences settings;
	private RelativeLayout titleLayout;
	private int themeColor;
	private boolean smallText=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_dial_way);
		smallText=UiStyleUtils.isHighDensity(this);
		systemCallLayout = (LinearLayout) findViewById(R.id.ll_systemcall);
		systemCallLayout.setOnClickListener(this);
		freeCallLayout = (LinearLayout) findViewById(R.id.ll_freecall);
		freeCallLayout.setOnClickListener(this);
		remindSelectLayout = (LinearLayout) findViewById(R.id.ll_remind_select);
		remindSelectLayout.setOnClickListener(this);
		netDirectDialLayout = (LinearLayout) findViewById(R.id.ll_net_direct_dial);
		netDirectDialLayout.setOnClickListener(this);
		netDialBackLayout = (LinearLayout) findViewById(R.id.ll_net_dial_back);
		netDialBackLayout.setOnClickListener(this);
		intelligentDialLayout = (LinearLayout) findViewById(R.id.ll_intellgent_dial);
		intelligentDialLayout.setOnClickListener(this);
		
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		// If setStatusBarColor returns true the title bar is 35dp tall, otherwise 50dp; the height
		// is changed through its LinearLayout params before first layout.
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			((LinearLayout.LayoutParams) titleLayout.getLayoutParams()).height = UiStyleUtils
					.dpToPixel(this, 35);
		} else {
			((LinearLayout.LayoutParams) titleLayout.getLayoutParams()).height = UiStyleUtils
					.dpToPixel(this, 50);
		}
		titleText = (TextView) findViewById(R.id.tv_title);
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleText, null,
				backIcon);
		hint1Text = (TextView) findViewById(R.id.tv_hint1);
		hint2Text = (TextView) findViewById(R.id.tv_hint2);
		systemCallText = (TextView) findViewById(R.id.tv_systemcall);
		freeCallText = (TextView) findViewById(R.id.tv_freecall);
		remindSelectText = (TextView) findViewById(R.id.tv_remind_select);
		netDirectDialText = (TextView) findViewById(R.id.tv_net_direct_dial);
		netDialBackText = (TextView) findViewById(R.id.tv_net_dial_back);
		intelligentDialText = (TextView) findViewById(R.id.tv_intellgent_dial);
		
		// The check drawable is tinted once with the theme colour and the same Bitmap is given to
		// every icon.
		Bitmap bitmap =UiStyleUtils.tintResourceBitmap(this, R.drawable.setskin_ok,themeColor);
		netDirectDialIcon =(ImageView)findViewById(R.id.iv_net_direct_dial);
		netDirectDialIcon.setImageBitmap(bitmap);
		netDialBackIcon =(ImageView)findViewById(R.id.iv_net_dial_back);
		netDialBackIcon.setImageBitmap(bitmap);
		intelligentDialIcon =(ImageView)findViewById(R.id.iv_intellgent_dial);
		intelligentDialIcon.setImageBitmap(bitmap);
		systemCallIcon =(ImageView)findViewById(R.id.iv_systemcall);
		systemCallIcon.setImageBitmap(bitmap);
		freeCallIcon =(ImageView)findViewById(R.id.iv_freecall);
		freeCallIcon.setImageBitmap(bitmap);
		remindSelectIcon =(ImageView)findViewById(R.id.iv_remind_select);
		remindSelectIcon.setImageBitmap(bitmap);
		
		settings=AppPreferences.getInstance();
		// stateValue is used directly with equals, so getStringWithDefault must return a non-null
		// string for this key. A value other than "4", "5" or "6" leaves all three icons as the
		// layout declares them.
		String stateValue =settings.getStringWithDefault("pref_choose_system_or_free");
		if(stateValue.equals("4")){
			systemCallIcon.setVisibility(View.VISIBLE);
			freeCallIcon.setVisibility(View.GONE);
			remindSelectIcon.setVisibility(View.GONE);
		}else if(stateValue.equals("5")){
			systemCallIcon.setVisibility(View.GONE);
			freeCallIcon.setVisibility(View.VISIBLE);
			remindSelectIcon.setVisibility(View.GONE);
		}else if(stateValue.equals("6")){
			systemCallIcon.setVisibility(View.GONE);
			freeCallIcon.setVisibility(View.GONE);
			remindSelectIcon.setVisibility(View.VISIBLE);
		}
		// The second group works the same way with its own key; "2" is not one of the handled
		// values, so it marks no row.
		String directValue =settings.getStringWithDefault("pref_choose_dial_key");
		if (directValue.equals("0")) {
			netDirectDialIcon.setVisibility(View.VISIBLE);
			netDialBackIcon.setVisibility(View.GONE);
			intelligentDialIcon.setVisibility(View.GONE);
		} else if (directValue.equals("1")) {
			netDirectDialIcon.setVisibility(View.GONE);
			netDialBackIcon.setVisibility(View.VISIBLE);
			intelligentDialIcon.setVisibility(View.GONE);
		} else if (directValue.equals("3")) {
			netDirectDialIcon.setVisibility(View.GONE);
			netDialBackIcon.setVisibility(View.GONE);
			intelligentDialIcon.setVisibility(View.VISIBLE);
		}
		//设置字体大小
		netDirectDialText.setTextSize(smallText?15:18);
		netDialBackText.setTextSize(smallText?15:18);
		intelligentDialText.setTextSize(smallText?15:18);
		systemCallText.setTextSize(smallText?15:18);
		freeCallText.setTextSize(smallText?15:18);
		remindSelectText.setTextSize(smallText?15:18);
		hint1Text.setTextSize(smallText?10:12);
		hint2Text.setTextSize(smallText?10:12);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.ll_back:
			// Back leaves without writing a preference or setting a result.
			onBackPressed();
			break;
		// Each selection case writes its value, shows only its own group's check, reports
		// RESULT_OK so the caller can re-read the preferences, and finishes at once. A pick in one
		// group never changes the other group's preference.
		case R.id.ll_systemcall:
			settings.setString("pref_choose_system_or_free", "4");
			systemCallIcon.setVisibility(View.VISIBLE);
			freeCallIcon.setVisibility(View.GONE);
			remindSelectIcon.setVisibility(View.GONE);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.ll_freecall:
			settings.setString("pref_choose_system_or_free", "5");
			systemCallIcon.setVisibility(View.GONE);
			freeCallIcon.setVisibility(View.VISIBLE);
			remindSelectIcon.setVisibility(View.GONE);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.ll_remind_select:
			settings.setString("pref_choose_system_or_free", "6");
			systemCallIcon.setVisibility(View.GONE);
			freeCallIcon.setVisibility(View.GONE);
			remindSelectIcon.setVisibility(View.VISIBLE);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.ll_net_direct_dial:
			settings.setString("pref_choose_dial_key", "0");
			netDirectDialIcon.setVisibility(View.VISIBLE);
			netDialBackIcon.setVisibility(View.GONE);
			intelligentDialIcon.setVisibility(View.GONE);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.ll_net_dial_back:
			settings.setString("pref_choose_dial_key", "1");
			netDirectDialIcon.setVisibility(View.GONE);
			netDialBackIcon.setVisibility(View.VISIBLE);
			intelligentDialIcon.setVisibility(View.GONE);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.ll_intellgent_dial:
			settings.setString("pref_choose_dial_key", "3");
			netDirectDialIcon.setVisibility(View.GONE);
			netDialBackIcon.setVisibility(View.GONE);
			intelligentDialIcon.setVisibility(View.VISIBLE);
			setResult(RESULT_OK);
			finish();
			break;
		default:break;
		}
	}
}
