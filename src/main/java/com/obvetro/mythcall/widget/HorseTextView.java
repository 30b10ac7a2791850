/*
 * Shows a single line of white text in a horizontal scroll view capped at two wide glyphs across;
 * longer text slides left in an endless loop so its hidden part comes into view. showScrollingText
 * sets the text, picks the width and animation, and rebuilds the rounded outlined background on
 * every call.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * 跑马灯效果文本
 */
public class HorseTextView extends HorizontalScrollView {

	private TextView textView;

	public HorseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		textView = new TextView(getContext());
		textView.setTextColor(Color.WHITE);
		textView.setSingleLine();
		addView(textView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * 设置跑马灯文本
	 * 
	 * @param text
	 *            文本
	 * @param textSize
	 *            字体大小
	 */
	public void showScrollingText(String text, int textSize) {
		// One-character text is padded with a space on each side before it is shown and measured.
		if (text.length() == 1) {
			text = " " + text + " ";
		}
		textView.setText(text);
		textView.setTextSize(textSize);
		Paint paint = textView.getPaint();
		float textWidth = paint.measureText(text);
		// The visible width limit is two widths of a wide glyph plus the horizontal padding.
		int maxWidth = (int) (paint.measureText("我") * 2 + getPaddingLeft() + getPaddingRight());
		ViewGroup.LayoutParams params = getLayoutParams();
		if (getPaddingLeft() + textWidth + getPaddingRight() > maxWidth) {
			params.width = maxWidth;

			// 动画的时间不少于2000毫秒
			float metric = 1 - (maxWidth * 1f - getPaddingLeft()
					- getPaddingRight())
					/ textWidth;
			// metric is the fraction of the text that does not fit: with a glyph 40 px wide and no
			// padding, maxWidth is 80, and text 200 px wide gives 1 - 80 / 200 = 0.6, so the text
			// view moves by -0.6 of its own width.
			TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -metric,
					TranslateAnimation.RELATIVE_TO_PARENT, 0,
					TranslateAnimation.RELATIVE_TO_PARENT, 0);
			// About one second per glyph width of hidden text, here 0.6 * 200 / 40 * 1000 = 3000
			// ms, raised to at least 2000 ms; each run waits one second first.
			int duration = (int) (metric * textWidth / paint
					.measureText("我") * 1000f);
			anim.setDuration(Math.max(2000, duration));
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.INFINITE);
			anim.setStartOffset(1000);
			anim.setFillAfter(true);
			textView.startAnimation(anim);
		} else {
			// Text that fits lets the view wrap it and stops any running slide.
			params.width = LayoutParams.WRAP_CONTENT;
			textView.clearAnimation();
		}

		// Corner radius is half the text view's measured height, giving pill-shaped ends.
		Drawable bg = UiStyleUtils.createStrokedRoundDrawable(0xfff65555,
				0xffffffff,
				UiStyleUtils.dpToPixel(getContext(), 1f),
				new float[] { textView.getMeasuredHeight() / 2f });
		ApiUtil.setViewBackground(this, bg);
	}
}
