/*
 * Shows a note over a screenshot taken from BitmapCache under SCREEN_SHOOT_KEY, and a tap on the
 * note closes it. onCreate sets the screenshot as background only when it exists and is not
 * recycled; otherwise the layout keeps its own background. It then slides the title down and the
 * content up and wires every view to close the screen with a fade transition. onDestroy detaches
 * the background and evicts the cache entry, so the cached screenshot lasts for one showing only.
 */
package com.obvetro.mythcall.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class ExchangeNoteActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Callers store the screenshot in BitmapCache under this key before starting the activity.
	 */
	public static final String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";
	private boolean compactMode = false;
	private RelativeLayout rootLayout;
	private TextView titleView;
	private TextView contentView;
	private TextView hintView;
	private ScrollView scrollView;

	@Override
	public void onClick(View v) {
		// A tap on any of the five views closes the note with the same fade pair that the touch
		// listener and onDestroy use.
		switch (v.getId()) {
			case R.id.rl_parent:
			case R.id.tv_hint:
			case R.id.sv_content:
			case R.id.tv_content:
			case R.id.tv_title: {
				finish();
				overridePendingTransition(R.anim.lotteryregular_gradually_appear,
						R.anim.lotteryregular_fade_away);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_note);
		compactMode = UiStyleUtils.isHighDensity(this);
		UiStyleUtils.setTransparentStatusBar(this, true);

		BitmapCache bitmapCache = BitmapCache.getInstance();
		Bitmap bm = (Bitmap) bitmapCache.get(SCREEN_SHOOT_KEY);

		rootLayout = (RelativeLayout) findViewById(R.id.rl_parent);
		// A recycled bitmap can't be drawn, so it is skipped and the layout's own background
		// stays.
		if (bm != null && !bm.isRecycled()) {
			ApiUtil.setViewBackground(rootLayout, new SafeBitmapDrawable(getResources(),
					bm));
		}
		rootLayout.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_title);
		scrollView = (ScrollView) findViewById(R.id.sv_content);
		contentView = (TextView) findViewById(R.id.tv_content);
		hintView = (TextView) findViewById(R.id.tv_hint);
		scrollView.setOnClickListener(this);
		contentView.setOnClickListener(this);
		hintView.setOnClickListener(this);
		titleView.setOnClickListener(this);


		// The title starts 10% of the parent's height above its place and settles there in 200 ms,
		// overshooting slightly on the way.
		TranslateAnimation downAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, -0.1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		downAnimation.setInterpolator(new AnticipateOvershootInterpolator());
		downAnimation.setDuration(200);
		downAnimation.setRepeatCount(0);
		titleView.startAnimation(downAnimation);

		// The content starts 40% of the parent's height below its place, so it rises while the
		// title drops.
		TranslateAnimation down2Animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.4f,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		down2Animation.setDuration(200);
		down2Animation.setRepeatCount(0);
		down2Animation.setInterpolator(new AnticipateOvershootInterpolator());
		scrollView.startAnimation(down2Animation);

		// A touch that ends without having scrolled the content calls finish. Returning false
		// leaves the event to the ScrollView.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			private int downScrollY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The scroll offset at touch-down is the baseline, so a drag that moved the
				// content doesn't count as a tap.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downScrollY = scrollView.getScrollY();
					return false;
				}
				if (event.getActionMasked() != MotionEvent.ACTION_UP
						|| scrollView.getScrollY() != downScrollY) {
					return false;
				}
				finish();
				overridePendingTransition(R.anim.lotteryregular_gradually_appear,
						R.anim.lotteryregular_fade_away);
				return false;
			}
		});
		// Compact mode uses smaller sizes for all three texts.
		titleView.setTextSize(compactMode ? 16 : 20);
		contentView.setTextSize(compactMode ? 15 : 18);
		hintView.setTextSize(compactMode ? 12 : 15);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The background is cleared before the cache entry is evicted, so the root view no longer
		// references the screenshot afterwards.
		ApiUtil.setViewBackground(rootLayout, null);
		BitmapCache bitmapCache = BitmapCache.getInstance();
		bitmapCache.evict(SCREEN_SHOOT_KEY);
		overridePendingTransition(R.anim.lotteryregular_gradually_appear,
				R.anim.lotteryregular_fade_away);
		System.gc();
	}
}
