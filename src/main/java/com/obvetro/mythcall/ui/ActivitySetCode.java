/*
 * Lets the user edit the stored area code and hands the result back to the calling screen.
 * initViews builds and styles the screen and pre-fills the field from AppPreferences. The OK
 * button and the keyboard's Done action both go through saveAreaCode. saveAreaCode validates the
 * text, writes it back to AppPreferences, returns it under EXTRA_AREA_CODE with RESULT_OK, shows a
 * toast and closes. Invalid input keeps the screen open. The back control closes without setting a
 * result.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

public class ActivitySetCode extends BaseActivity implements View.OnClickListener {
	/**
	 * Key of the Intent extra that carries the saved area code back to the caller.
	 */
	public static final String EXTRA_AREA_CODE = "area_code";
	private EditText areaCodeEdit;
	private RelativeLayout titleBar;
	private TextView titleText;
	private TextView areaCodeLabel;
	private LinearLayout backButton;
	private Button okButton;
	private int themeColor;
	private boolean useSmallText = false;

	/**
	 * Called once from onCreate after setContentView, since every findViewById here depends on the
	 * inflated layout.
	 */
	private void initViews() {
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		useSmallText = UiStyleUtils.isHighDensity(this);

		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		// The title bar is 35dp when setStatusBarColor reports true and 50dp otherwise.
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
			layoutParams.height = UiStyleUtils.dpToPixel(this, 35.0F);
		} else {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
			layoutParams.height = UiStyleUtils.dpToPixel(this, 50.0F);
		}

		titleText = (TextView) findViewById(R.id.tv_title);
		backButton = (LinearLayout) findViewById(R.id.ll_back);
		backButton.setOnClickListener(this);

		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleText, null, backIcon);

		areaCodeLabel = (TextView) findViewById(R.id.tv_areaCode);

		areaCodeEdit = (EditText) findViewById(R.id.et_AreaCode);
		// Pre-fills the stored value, so pressing OK without edits saves it unchanged.
		areaCodeEdit.setText(AppPreferences.getInstance().getAreaCode());

		areaCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the keyboard saves exactly like the OK button. Returning false leaves
				// the action unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveAreaCode();
				}
				return false;
			}
		});

		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		int pressedColor = UiStyleUtils.withAlpha(themeColor, 179);
		int normalColor = UiStyleUtils.brightenColor(themeColor, 90);
		int cornerRadius = UiStyleUtils.dpToPixel(this, 5.0F);
		StateListDrawable backgroundSelector = UiStyleUtils.createPressedRoundSelector(pressedColor,
				normalColor, cornerRadius);
		ApiUtil.setViewBackground(okButton, backgroundSelector);

		// High-density screens get 15sp text, all others 18sp.
		float labelTextSize = useSmallText ? 15f : 18f;
		float buttonTextSize = useSmallText ? 15f : 18f;

		areaCodeLabel.setTextSize(labelTextSize);
		areaCodeEdit.setTextSize(labelTextSize);
		okButton.setTextSize(buttonTextSize);

		// Focus is requested last, after text and styling are applied.
		areaCodeEdit.setFocusable(true);
		areaCodeEdit.setFocusableInTouchMode(true);
		areaCodeEdit.requestFocus();
	}

	/**
	 * Non-empty input must be at most 5 characters and start with "0". For example, "0755" is
	 * accepted, while "755" (no leading zero) and "012345" (6 characters) show an error toast and
	 * reopen the keyboard. Empty input is stored as empty and reported with a cancel message.
	 */
	private void saveAreaCode() {
		String inputCode = areaCodeEdit.getText().toString();
		if (!TextUtils.isEmpty(inputCode)) {
			if (inputCode.length() > 5 || !inputCode.startsWith("0")) {
				String errorMessage = getString(R.string.set_areacode_error);
				WarningDialog.showToastWithAnim(this, errorMessage, R.style.ToastAnim, 1);
				UiStyleUtils.showKeyboardDelayed(areaCodeEdit);
				// Returns before finish(), so the screen stays open for correction.
				return;
			} else {
				AppPreferences.getInstance().setAreaCode(inputCode);
				Intent resultIntent = new Intent();
				resultIntent.putExtra(EXTRA_AREA_CODE, inputCode);
				setResult(RESULT_OK, resultIntent);
				String successMessage = getString(R.string.set_areacode_success);
				WarningDialog.showToastWithAnim(this, successMessage, R.style.ToastAnim, 1);
			}
		} else {
			// An empty entry clears the stored code, yet the caller still gets RESULT_OK with an
			// empty extra.
			AppPreferences.getInstance().setAreaCode(inputCode);
			Intent resultIntent = new Intent();
			resultIntent.putExtra(EXTRA_AREA_CODE, inputCode);
			setResult(RESULT_OK, resultIntent);
			String cancelMessage = getString(R.string.set_areacode_cancel);
			WarningDialog.showToastWithAnim(this, cancelMessage, R.style.ToastAnim, 1);
		}
		// Reached only by the two accepting branches.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// Leaves without calling setResult, so the caller receives no area code.
			finish();
			break;
		case R.id.btn_ok:
			saveAreaCode();
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_area_code);
		initViews();
	}
}
