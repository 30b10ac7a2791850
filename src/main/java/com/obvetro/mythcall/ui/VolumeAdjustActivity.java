/*
 * Lets the user pick one of five call volume levels (0.5, 1.0, 2.0, 4.0, 7.0) from a list of rows.
 * onCreate wires the rows and gives each one a checkmark built from a single tinted bitmap.
 * showSelectedVolume then shows the mark only beside the level stored in AppPreferences. A tap on
 * a level saves it to AppPreferences and to four SipConfigManager sound preferences, returns its
 * display label under EXTRA_VOLUME with RESULT_OK, and finishes. The back row leaves without
 * setting a result here.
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

import com.csipsimple.api.SipConfigManager;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class VolumeAdjustActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Result extra key; its value is the localized label string of the chosen level, not the
	 * numeric level.
	 */
	public static final String EXTRA_VOLUME = "volume";

	private RelativeLayout titleLayout;
	private TextView titleText;
	private LinearLayout backLayout;

	private LinearLayout lowerLayout;
	private LinearLayout normalLayout;
	private LinearLayout jiaodaLayout;
	private LinearLayout hendaLayout;
	private LinearLayout chaodaLayout;
	private TextView lowerText;
	private TextView normalText;
	private TextView jiaodaText;
	private TextView hendaText;
	private TextView chaodaText;
	private TextView hintText;
	private ImageView lowerIcon;
	private ImageView normalIcon;
	private ImageView jiaodaIcon;
	private ImageView hendaIcon;
	private ImageView chaodaIcon;

	private int themeColor;
	/**
	 * True on high-density screens; it picks 15 instead of 18 for the level labels and 13 instead
	 * of 15 for the hint.
	 */
	private boolean useSmallText = false;

	/**
	 * Assigned in onCreate; onClick writes the chosen level through it.
	 */
	private AppPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_volume_adjust);

		useSmallText = UiStyleUtils.isHighDensity(this);

		lowerLayout = (LinearLayout) findViewById(R.id.ll_lower);
		lowerLayout.setOnClickListener(this);
		normalLayout = (LinearLayout) findViewById(R.id.ll_normal);
		normalLayout.setOnClickListener(this);
		jiaodaLayout = (LinearLayout) findViewById(R.id.ll_jiaoda);
		jiaodaLayout.setOnClickListener(this);
		hendaLayout = (LinearLayout) findViewById(R.id.ll_henda);
		hendaLayout.setOnClickListener(this);
		chaodaLayout = (LinearLayout) findViewById(R.id.ll_chaoda);
		chaodaLayout.setOnClickListener(this);

		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		// 标题
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		// As in the other title bars, the height is 35dp when setStatusBarColor returns true, else
		// 50dp.
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			params.height = UiStyleUtils.dpToPixel(this, 35);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			params.height = UiStyleUtils.dpToPixel(this, 50);
		}

		titleText = (TextView) findViewById(R.id.tv_title);
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);

		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);

		UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleText, null, backIcon);

		lowerText = (TextView) findViewById(R.id.tv_lower);
		normalText = (TextView) findViewById(R.id.tv_normal);
		jiaodaText = (TextView) findViewById(R.id.tv_jiaoda);
		hendaText = (TextView) findViewById(R.id.tv_henda);
		chaodaText = (TextView) findViewById(R.id.tv_chaoda);
		hintText = (TextView) findViewById(R.id.tv_hint);

		// One tinted bitmap is shared by all five check icons, so the tint is computed once from
		// the theme color.
		Bitmap bm = UiStyleUtils.tintResourceBitmap(this, R.drawable.setskin_ok, themeColor);

		lowerIcon = (ImageView) findViewById(R.id.iv_lower);
		normalIcon = (ImageView) findViewById(R.id.iv_normal);
		jiaodaIcon = (ImageView) findViewById(R.id.iv_jiaoda);
		hendaIcon = (ImageView) findViewById(R.id.iv_henda);
		chaodaIcon = (ImageView) findViewById(R.id.iv_chaoda);

		lowerIcon.setImageBitmap(bm);
		normalIcon.setImageBitmap(bm);
		jiaodaIcon.setImageBitmap(bm);
		hendaIcon.setImageBitmap(bm);
		chaodaIcon.setImageBitmap(bm);

		settings = AppPreferences.getInstance();

		// Must run after the five icons are looked up, since showSelectedVolume changes their
		// visibility.
		showSelectedVolume(settings.getCallVolume());

		lowerText.setTextSize(useSmallText ? 15 : 18);
		normalText.setTextSize(useSmallText ? 15 : 18);
		jiaodaText.setTextSize(useSmallText ? 15 : 18);
		hendaText.setTextSize(useSmallText ? 15 : 18);
		chaodaText.setTextSize(useSmallText ? 15 : 18);
		hintText.setTextSize(useSmallText ? 13 : 15);
	}

	/**
	 * Shows exactly one check icon for the five known levels, using exact float equality; for
	 * example, 2.0f shows the jiaoda icon and hides the other four. Any other value, such as 1.5f,
	 * matches no branch and leaves every icon's visibility as it was.
	 */
	private void showSelectedVolume(float value) {
		if (value == 0.5f) {
			lowerIcon.setVisibility(View.VISIBLE);
			normalIcon.setVisibility(View.GONE);
			jiaodaIcon.setVisibility(View.GONE);
			hendaIcon.setVisibility(View.GONE);
			chaodaIcon.setVisibility(View.GONE);
		} else if (value == 1.0f) {
			lowerIcon.setVisibility(View.GONE);
			normalIcon.setVisibility(View.VISIBLE);
			jiaodaIcon.setVisibility(View.GONE);
			hendaIcon.setVisibility(View.GONE);
			chaodaIcon.setVisibility(View.GONE);
		} else if (value == 2.0f) {
			lowerIcon.setVisibility(View.GONE);
			normalIcon.setVisibility(View.GONE);
			jiaodaIcon.setVisibility(View.VISIBLE);
			hendaIcon.setVisibility(View.GONE);
			chaodaIcon.setVisibility(View.GONE);
		} else if (value == 4.0f) {
			lowerIcon.setVisibility(View.GONE);
			normalIcon.setVisibility(View.GONE);
			jiaodaIcon.setVisibility(View.GONE);
			hendaIcon.setVisibility(View.VISIBLE);
			chaodaIcon.setVisibility(View.GONE);
		} else if (value == 7.0f) {
			lowerIcon.setVisibility(View.GONE);
			normalIcon.setVisibility(View.GONE);
			jiaodaIcon.setVisibility(View.GONE);
			hendaIcon.setVisibility(View.GONE);
			chaodaIcon.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.ll_lower:
			// Each level branch follows the same order: save the level, copy it into the four SIP
			// sound levels for speaker and mic (Bluetooth included), update the check icons, then
			// return the label and finish. Because showSelectedVolume compares exactly, the stored
			// level must be one of its five literals.
			settings.setCallVolume(0.5f);

			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_speaker_level", 0.5f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_speaker_level", 0.5f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_mic_level", 0.5f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_mic_level", 0.5f);

			showSelectedVolume(0.5f);

			// The launching intent is reused as the result, so any extras it already carried are
			// returned along with EXTRA_VOLUME.
			intent = getIntent();
			intent.putExtra(EXTRA_VOLUME, getString(R.string.lower));
			setResult(RESULT_OK, intent);
			// finish comes after setResult, so the caller gets RESULT_OK with the label in its
			// onActivityResult.
			finish();
			break;
		case R.id.ll_normal:
			settings.setCallVolume(1.0f);

			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_speaker_level", 1.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_speaker_level", 1.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_mic_level", 1.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_mic_level", 1.0f);

			showSelectedVolume(1.0f);

			intent = getIntent();
			intent.putExtra(EXTRA_VOLUME, getString(R.string.normal));
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ll_jiaoda:
			settings.setCallVolume(2.0f);

			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_speaker_level", 2.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_speaker_level", 2.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_mic_level", 2.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_mic_level", 2.0f);

			showSelectedVolume(2.0f);

			intent = getIntent();
			intent.putExtra(EXTRA_VOLUME, getString(R.string.jiaoda));
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ll_henda:
			settings.setCallVolume(4.0f);

			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_speaker_level", 4.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_speaker_level", 4.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_mic_level", 4.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_mic_level", 4.0f);

			showSelectedVolume(4.0f);

			intent = getIntent();
			intent.putExtra(EXTRA_VOLUME, getString(R.string.henda));
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ll_chaoda:
			settings.setCallVolume(7.0f);

			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_speaker_level", 7.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_speaker_level", 7.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_bt_mic_level", 7.0f);
			SipConfigManager.setPreferenceFloatValue(this, "snd_mic_level", 7.0f);

			showSelectedVolume(7.0f);

			intent = getIntent();
			intent.putExtra(EXTRA_VOLUME, getString(R.string.chaoda));
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
