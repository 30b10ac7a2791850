/*
 * Lets the user pick a font scale on a seek bar and previews it live on sample texts. A position p
 * maps to a scale of 1 + p / 100 * 0.5, and the stored scale is turned back into a position in
 * onCreate with the inverse formula. Confirming a changed scale writes KEY_FONT_SIZE, calls
 * HomeActivity.closeInstance, starts a new HomeActivity and finishes with RESULT_OK. Cancelling or
 * confirming an unchanged scale just goes back.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.FontSizeSeekBar;

public class FontSizeActivity extends BaseActivity implements View.OnClickListener {
	private Button okButton;
	private Button cancelButton;
	private RelativeLayout titleLayout;
	private TextView titleView;
	private TextView subtitle1View;
	private TextView subtitle2View;
	private TextView subtitle3View;
	private TextView hint1View;
	private TextView hint2View;
	private TextView hint3View;

	private FontSizeSeekBar seekBar;

	private int baseColor;

	private boolean compactMode = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok: {
				AppPreferences preferences = AppPreferences.getInstance();
				float oldFontSize = preferences.getFloat("KEY_FONT_SIZE");
				float position = seekBar.getPosition();
				// Position 40 gives 1 + 0.4 * 0.5 = 1.2, the same formula the preview listener
				// uses.
				float newFontSize = (float) (1 + (position / 100f) * 0.5);
				// The exact float comparison treats a slider left on the position derived from the
				// stored value as no change.
				if (newFontSize == oldFontSize) {
					onBackPressed();
				} else {
					preferences.setFloat("KEY_FONT_SIZE", newFontSize);
					// The existing home screen is closed before a new one is started with the
					// saved scale.
					HomeActivity.closeInstance();
					Intent intent = new Intent(FontSizeActivity.this,
							HomeActivity.class);
					startActivity(intent);
					setResult(RESULT_OK);
					finish();
				}
			}
			break;
			case R.id.btn_cancel: {
				onBackPressed();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_font_size);
		baseColor = UiStyleUtils.getCurrentBaseColor(FontSizeActivity.this);
		compactMode = UiStyleUtils.isHighDensity(this);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		// The title bar is 35 dp tall when setStatusBarColor returns true and 50 dp otherwise.
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			((RelativeLayout.LayoutParams) titleLayout.getLayoutParams()).height =  UiStyleUtils.dpToPixel(this,
				35);
		} else {
			((RelativeLayout.LayoutParams) titleLayout.getLayoutParams()).height = UiStyleUtils.dpToPixel(this,
				50);
		}

		titleView = (TextView) findViewById(R.id.tv_title);
		UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleView, null, null);
		hint1View = (TextView) findViewById(R.id.tv_hint1);
		hint2View = (TextView) findViewById(R.id.tv_hint2);
		hint3View = (TextView) findViewById(R.id.tv_hint3);
		subtitle1View = (TextView) findViewById(R.id.tv_title1);
		subtitle2View = (TextView) findViewById(R.id.tv_title2);
		subtitle3View = (TextView) findViewById(R.id.tv_title3);
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		seekBar = (FontSizeSeekBar) findViewById(R.id.fontSizeSeekBar);
		seekBar.setOnPositionChangeListener(new FontSizeSeekBar.OnPositionChangeListener() {

			@Override
			public void onPositionChanged(float position) {
				AppPreferences preferences = AppPreferences.getInstance();
				float oldFontSize = preferences.getFloat("KEY_FONT_SIZE");
				float newFontSize = (float) (1 + (position / 100f) * 0.5);

				titleView.setTextSize(((compactMode ? 15 : 18) / oldFontSize)
						* newFontSize);
				subtitle1View.setTextSize(((compactMode ? 14 : 16) / oldFontSize)
						* newFontSize);
				subtitle2View.setTextSize(((compactMode ? 14 : 16) / oldFontSize)
						* newFontSize);
				subtitle3View
						.setTextSize(((compactMode ? 14 : 16) / oldFontSize)
								* newFontSize);
				hint1View.setTextSize(((compactMode ? 10 : 12) / oldFontSize)
						* newFontSize);
				hint2View.setTextSize(((compactMode ? 10 : 12) / oldFontSize)
						* newFontSize);
				hint3View.setTextSize(((compactMode ? 10 : 12) / oldFontSize)
						* newFontSize);
			}

			@Override
			public void onPositionSettled(float position) {
				AppPreferences preferences = AppPreferences.getInstance();
				float oldFontSize = preferences.getFloat("KEY_FONT_SIZE");
				float newFontSize = (float) (1 + (position / 100f) * 0.5);

				titleView.setTextSize(((compactMode ? 15 : 18) / oldFontSize)
						* newFontSize);
				subtitle1View.setTextSize(((compactMode ? 14 : 16) / oldFontSize)
						* newFontSize);
				subtitle2View.setTextSize(((compactMode ? 14 : 16) / oldFontSize)
						* newFontSize);
				subtitle3View.setTextSize(((compactMode ? 14 : 16) / oldFontSize)
						* newFontSize);
				hint1View.setTextSize(((compactMode ? 10 : 12) / oldFontSize)
						* newFontSize);
				hint2View.setTextSize(((compactMode ? 10 : 12) / oldFontSize)
						* newFontSize);
				hint3View.setTextSize(((compactMode ? 10 : 12) / oldFontSize)
						* newFontSize);
			}
		});
		AppPreferences preferences = AppPreferences.getInstance();
		float fontSize = preferences.getFloat("KEY_FONT_SIZE");
		// Inverse of the mapping: 1.2 gives position 40. The result is rounded to the nearest position.
		seekBar.setPosition((int) Math.round(((fontSize - 1) / 0.5) * 100));
		seekBar.setSelectedColor(baseColor);
		// The samples start at their plain base sizes, and the listener rescales them once the bar
		// moves.
		subtitle1View.setTextSize(compactMode ? 14 : 16);
		subtitle2View.setTextSize(compactMode ? 14 : 16);
		subtitle3View.setTextSize(compactMode ? 14 : 16);
		hint1View.setTextSize(compactMode ? 10 : 12);
		hint2View.setTextSize(compactMode ? 10 : 12);
		hint3View.setTextSize(compactMode ? 10 : 12);
		// The buttons are divided by the stored scale; with a stored scale of 1.2, a base of 16
		// becomes about 13.3.
		okButton.setTextSize((compactMode ? 14 : 16) / fontSize);
		cancelButton.setTextSize((compactMode ? 14 : 16) / fontSize);
	}
}
