/*
 * Shows the entry screen: a looping colour fade, a sliding dot-map background and rotating
 * advertising lines, plus buttons that lead to login, registration and language selection.
 * onCreate sets the layout, stores the static instance and compact mode, then calls setupViews,
 * which builds every animation and listener and sizes text from compactMode. Login and
 * registration are started for a result, and onActivityResult finishes this screen with RESULT_OK
 * when either returns RESULT_OK. onDestroy cancels the colour animator, hands each background
 * slice to ImageUtils.recycleImage and clears the static instance.
 */
package com.obvetro.mythcall.ui;

import android.support.annotation.NonNull;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.ColorUtils;
import com.obvetro.mythcall.utils.ImageUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class EntryActivity extends BaseActivity implements View.OnClickListener {
	private Button loginButton;
	private Button registerButton;
	private TextView languageText;
	private TextView advertiseText;
	private View colorAnimView;
	private LinearLayout bgAnimLayout;

	private static final int REQUEST_LOGIN = 0;
	private static final int REQUEST_REGISTER = 1;

	private boolean compactMode = false;
	private int linkColor;
	private int themeColor;

	private void setupViews() {
		colorAnimView = findViewById(R.id.v_colorAnim);
		// Only the animated fraction is read, so the animator's own float values don't matter;
		// each 2-second cycle blends one colour into the next and then restarts.
		ValueAnimator anim = ValueAnimator.ofFloat(1.0f);
		colorAnim = anim;
		anim.setRepeatCount(ValueAnimator.INFINITE);
		anim.setRepeatMode(ValueAnimator.RESTART);
		anim.setDuration(2000);
		int[] base = getResources().getIntArray(R.array.basecolors);
		// Six colours are taken from the basecolors resource in a fixed order, so that array needs
		// at least ten entries because index 9 is read.
		final int[] colors = { base[8], base[6], base[7], base[5], base[4],
				base[9] };
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				// colorIndex is bumped on every repeat, so cycle n fades from colors[n % 6] to
				// colors[(n + 1) % 6]; with colorIndex 5 it fades from colors[5] back round to
				// colors[0].
				int color = ColorUtils.interpolateColor(fraction, colors[colorIndex
						% colors.length], colors[(colorIndex + 1)
						% colors.length]);
				colorAnimView.setBackgroundColor(color);
			}
		});
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				colorAnimView.setBackgroundColor(colors[0]);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				colorIndex++;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		anim.start();

		bgAnimLayout = (LinearLayout) findViewById(R.id.ll_bgAnim);
		// The dot map is loaded, tinted with translucent white and used as the strip's background
		// before the slice sizes are worked out from its pixel size.
		Bitmap bm = UiStyleUtils.loadScaledResourceBitmap(R.drawable.wo_dotmap,
				1);
		bm = UiStyleUtils.tintBitmap(EntryActivity.this, bm, 0x33FFFFFF);
		ApiUtil.setViewBackground(bgAnimLayout, new BitmapDrawable(
				getResources(), bm));
		float screenHeight = UiStyleUtils.getScreenHeight(this);
		float screenWidth = UiStyleUtils.getScreenWidth(this);
		float width = bm.getWidth();
		float height = bm.getHeight();
		// bgWidth is the span of bitmap pixels that covers one screen width once the bitmap is
		// scaled to screen height; for a 3000x1000 bitmap on a 1080x1920 screen it is 1000 / 1920
		// * 1080 = 562.5.
		float bgWidth = height / screenHeight * screenWidth;
		// one screen-sized slice per child view, the last one takes the remainder
		int count = (int) (width % bgWidth == 0 ? width / bgWidth : width
				/ bgWidth + 1);
		// With the numbers above, count is (int)(3000 / 562.5 + 1) = 6, giving five full slices
		// and a short last one.
		for (int i = 0; i < count; i++) {
			ImageView v = new ImageView(EntryActivity.this);
			int startX = (int) (i * bgWidth);
			// The last slice runs to the bitmap's right edge, so slice 5 covers 2812 to 3000.
			int endX = i == count - 1 ? (int) (width) : (int) (startX + bgWidth);
			// The child is added before its layout params are read, because addView supplies
			// default params and getLayoutParams would otherwise return null.
			bgAnimLayout.addView(v);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// Each slice width is scaled by screen height over bitmap height; a 562-pixel slice
			// becomes 1920 / 1000 * 562, about 1079 pixels.
			lp.width = (int) (screenHeight / height * (endX - startX));
			lp.height = (int) screenHeight;
			v.setLayoutParams(lp);
		}
		// The strip slides left by (width - bgWidth) / width of its own width, 0.8125 in the
		// example, so by the end only the last screen's worth of the map is still showing.
		TranslateAnimation translateAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -((width - bgWidth) / width),
				TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0);
		translateAnim.setDuration(30 * 1000);
		translateAnim.setRepeatCount(TranslateAnimation.INFINITE);
		translateAnim.setRepeatMode(TranslateAnimation.INFINITE);
		translateAnim.setFillAfter(true);
		bgAnimLayout.startAnimation(translateAnim);

		advertiseText = (TextView) findViewById(R.id.tv_advertise);
		// The advertising line fades from opaque to invisible every 2 seconds, and the listener
		// swaps in the next title on each repeat so every new line starts fully visible.
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		alphaAnim.setDuration(2000);
		alphaAnim.setRepeatCount(AlphaAnimation.INFINITE);
		alphaAnim.setRepeatMode(TranslateAnimation.INFINITE);
		alphaAnim.setFillAfter(true);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			private int index = 0;
			private int[] titleIds = new int[] { R.string.entry_title1,
					R.string.entry_title2, R.string.entry_title3,
					R.string.entry_title4, R.string.entry_title5,
					R.string.entry_title6, R.string.entry_title7 };

			@Override
			public void onAnimationStart(Animation animation) {
				// The first pass shows titleIds[0] because index starts at 0.
				advertiseText.setText(titleIds[index % titleIds.length]);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// index wraps through the seven titles by modulo, so after the seventh repeat
				// entry_title1 is shown again.
				index++;
				advertiseText.setText(titleIds[index % titleIds.length]);
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		advertiseText.startAnimation(alphaAnim);

		loginButton = (Button) findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		registerButton = (Button) findViewById(R.id.btn_register);
		registerButton.setOnClickListener(this);

		int cornerRadius = UiStyleUtils.dpToPixel(this, 5);
		StateListDrawable loginBtnBg = UiStyleUtils.createPressedRoundSelector(Color.WHITE, 0x88FFFFFF, cornerRadius);
		ApiUtil.setViewBackground(loginButton, loginBtnBg);

		// Each button gets its own selector instance, because a drawable shared by two views would
		// also share its pressed state.
		StateListDrawable registerBtnBg = UiStyleUtils.createPressedRoundSelector(Color.WHITE, 0x88FFFFFF, cornerRadius);
		ApiUtil.setViewBackground(registerButton, registerBtnBg);

		languageText = (TextView) findViewById(R.id.tv_language);
		languageText.setOnClickListener(this);
		// This has to come after both buttons are found, since updateLanguageText also sets their
		// labels.
		updateLanguageText();

		linkColor = Color.WHITE;
		themeColor = UiStyleUtils.withTranslucentAlpha(Color.WHITE);
		String agreement = getString(R.string.login_agreement);
		String privacy = getString(R.string.login_privacy);
		String text = getString(R.string.login_read_and_agree_agreement_privacy,
				agreement, privacy);
		// Span bounds come from the first occurrence of each term in the formatted text; if a term
		// is missing, indexOf returns -1 and setSpan throws.
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		style.setSpan(new UnderlineSpan(),
				text.indexOf(agreement),
				text.indexOf(agreement) + agreement.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		style.setSpan(new UnderlineSpan(),
				text.indexOf(privacy),
				text.indexOf(privacy) + privacy.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// Tapping the agreement term opens AgreementActivity, and updateDrawState paints the link
		// in linkColor instead of the default link colour.
		ClickableSpan agreementClickSpan = new ClickableSpan() {

			@Override
			public void onClick(@NonNull View widget) {
				Intent intent = new Intent(EntryActivity.this,
						AgreementActivity.class);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(linkColor);
			}
		};
		style.setSpan(agreementClickSpan,
				text.indexOf(agreement),
				text.indexOf(agreement) + agreement.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// Tapping the privacy term opens PrivacyActivity and is drawn in linkColor, in the same
		// way as the agreement link.
		ClickableSpan privacyClickSpan = new ClickableSpan() {

			@Override
			public void onClick(@NonNull View widget) {
				Intent intent = new Intent(EntryActivity.this,
						PrivacyActivity.class);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(linkColor);
			}
		};
		// Compact mode, set from the density check in onCreate, takes 2 sp off each size.
		advertiseText.setTextSize(compactMode ? 18 : 20);
		languageText.setTextSize(compactMode ? 12 : 14);
	}

	/**
	 * Maps the stored Language preference to a display name, mostly from
	 * YuyanActivity.LANGUAGE_NAMES, and an unmatched value leaves the current text alone. It also
	 * re-applies the button labels, so calling it through getInstance after a language change
	 * refreshes all three texts.
	 */
	public void updateLanguageText() {
		AppPreferences preferences = AppPreferences.getInstance();
		String languageStr = preferences.getStringWithDefault("Language");

		if (languageStr.equals("System_Language")) {
			languageText.setText(R.string.system_language);
		} else if (languageStr.equals("Simple_Chinese")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[1]);
		} else if (languageStr.equals("English")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[3]);
		} else if (languageStr.equals("Tradition_Chinese")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[2]);
		} else if (languageStr.equals("JAPANESE")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[4]);
		} else if (languageStr.equals("KOREAN")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[5]);
		} else if (languageStr.equals("HINDI")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[6]);
		} else if (languageStr.equals("FRENCH")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[7]);
		} else if (languageStr.equals("THAI")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[8]);
		} else if (languageStr.equals("Spanish")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[9]);
		} else if (languageStr.equals("German")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[10]);
		} else if (languageStr.equals("Italian")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[11]);
		} else if (languageStr.equals("Vietnamese")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[12]);
		} else if (languageStr.equals("dansk")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[13]);
		} else if (languageStr.equals("Finnish")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[14]);
		} else if (languageStr.equals("Urdu")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[15]);
		} else if (languageStr.equals("Arabic")) {
			languageText.setText(YuyanActivity.LANGUAGE_NAMES[16]);
		}

		loginButton.setText(R.string.login);
		registerButton.setText(R.string.register);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either child screen returning RESULT_OK ends this screen with RESULT_OK; the login case
		// falls through into the register case, and both reach super.onActivityResult.
		switch (requestCode) {
			case REQUEST_LOGIN:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				// fall through
			case REQUEST_REGISTER:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				super.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Until the first-launch flag is set, Back sends the task to the background instead of leaving
	 * this screen, and if the task can't be moved the process is killed.
	 */
	@Override
	public void onBackPressed() {
		AppPreferences preferences = AppPreferences.getInstance();
		boolean b = preferences.getBooleanWithDefault("first_launch_suceeded_once_key");
		if (b) {
			super.onBackPressed();
		} else {
			if (!moveTaskToBack(true)) {
				Process.killProcess(Process.myPid());
				System.exit(0);
			}
		}
	}

	/**
	 * Login and registration are started for a result with the request codes read in
	 * onActivityResult, and registration also gets isRegister set to true.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login:
				Intent loginIntent = new Intent(this, ActivityLogin.class);
				startActivityForResult(loginIntent, REQUEST_LOGIN);
				break;
			case R.id.btn_register:
				Intent registerIntent = new Intent(this, RegisterPage.class);
				registerIntent.putExtra("isRegister", true);
				startActivityForResult(registerIntent, REQUEST_REGISTER);
				break;
			case R.id.tv_language:
				Intent intent = new Intent(this, YuyanActivity.class);
				startActivity(intent);
				break;
		}
	}

	/**
	 * setContentView must come before setupViews, which finds every view, and compactMode must be
	 * set before setupViews reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_entry);
		UiStyleUtils.setTransparentStatusBar(this, true);
		instance = this;
		compactMode = UiStyleUtils.isHighDensity(this);
		setupViews();
	}

	/**
	 * bgAnimLayout is read without a null check, so this relies on setupViews having run in
	 * onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (colorAnim != null) {
			// The colour animator repeats forever, so it is cancelled here so it stops updating
			// colorAnimView after the screen is gone.
			colorAnim.cancel();
		}
		for (int i = 0; i < bgAnimLayout.getChildCount(); i++) {
			ImageUtils.recycleImage((ImageView) bgAnimLayout.getChildAt(i));
		}
		instance = null;
		System.gc();
		super.onDestroy();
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
	 * Set in onCreate and cleared in onDestroy, so it holds the most recently created entry screen
	 * until an onDestroy nulls it.
	 */
	private static EntryActivity instance;
	/**
	 * The step of the colour cycle; it starts at 0 and onAnimationRepeat increments it.
	 */
	private int colorIndex = 0;
	private ValueAnimator colorAnim;

	public static EntryActivity getInstance() {
		return instance;
	}
}
