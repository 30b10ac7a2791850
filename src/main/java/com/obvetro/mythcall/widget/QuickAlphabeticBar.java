/*
 * Maps the touch height to one of 27 equal cells; on each new cell jumpTo shows the letter in the
 * overlay and moves the list using the letter-to-position map, and lifting or cancelling hides the
 * overlay and clears the highlight. The overlay, list and map all come from outside and each may
 * be missing: without an overlay only the list moves, without the list or map only the overlay
 * shows. onDraw and the touch code share touchedIndex to paint the touched letter in the skin
 * colour.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.utils.UiStyleUtils;

import java.util.Map;

/**
 * The A-Z (then #) index bar beside a sorted list. Touching or sliding over a letter jumps the
 * list to the first row of that letter (or of the next letter that has rows) and shows the
 * letter large in the middle of the container layout until the finger lifts.
 */
public class QuickAlphabeticBar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Map<String, Integer> alphaIndexer;
	private ListView listView;
	private TextView overlay;
	/**
	 * -1 while no finger is down; otherwise the highlighted letter's index.
	 */
	private int touchedIndex = -1;
	private int color;

	public QuickAlphabeticBar(Context context) {
		this(context, null);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		color = UiStyleUtils.getCurrentBaseColor(context);
	}

	/** Shows the big letter overlay in the middle of the given layout. */
	public void setContainerLayout(RelativeLayout container) {
		// The same container again keeps the overlay; any other container gets a newly made one
		// added to it.
		if (overlay != null && overlay.getParent() == container) {
			return;
		}
		int size = UiStyleUtils.dpToPixel(getContext(), 70);
		overlay = new TextView(getContext());
		overlay.setGravity(Gravity.CENTER);
		overlay.setTextSize(36);
		overlay.setTextColor(0xFFFFFFFF);
		overlay.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(overlay, lp);
		refreshColor();
	}

	public void attachTo(RelativeLayout container) {
		setContainerLayout(container);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/** Letter -> position of its first row in the list. */
	public void setAlphaIndexer(Map<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	/** Takes up the current skin colour again. */
	public void refreshColor() {
		color = UiStyleUtils.getCurrentBaseColor(getContext());
		if (overlay != null) {
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(UiStyleUtils.withAlpha(color, 200));
			bg.setCornerRadius(UiStyleUtils.dpToPixel(getContext(), 8));
			overlay.setBackground(bg);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: height 540 and y 100 give 100 / 540 * 27 = 5, "F"; touches above or below the
		// bar are clamped to "A" or "#".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Sliding within one cell does nothing more, so the list is moved once per letter.
			if (index != touchedIndex) {
				touchedIndex = index;
				jumpTo(index);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchedIndex = -1;
			if (overlay != null) {
				overlay.setVisibility(View.GONE);
			}
			invalidate();
			return true;
		default:
			return true;
		}
	}

	private void jumpTo(int index) {
		if (overlay != null) {
			overlay.setText(LETTERS[index]);
			overlay.setVisibility(View.VISIBLE);
		}
		if (alphaIndexer == null || listView == null) {
			return;
		}
		// Letters without rows fall through to the next letter; when none up to "#" has rows the
		// list stays where it is.
		for (int i = index; i < LETTERS.length; i++) {
			Integer position = alphaIndexer.get(LETTERS[i]);
			if (position != null) {
				listView.setSelection(position);
				return;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = getHeight() / (float) LETTERS.length;
		// The letters take 80% of a cell's height or of the bar's width, whichever is smaller.
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == touchedIndex ? color : 0xFF808080);
			paint.setFakeBoldText(i == touchedIndex);
			// The baseline sits at the cell centre minus half of ascent plus descent, which
			// centres the glyph; e.g. cell 20, ascent -12, descent 3 puts row 0 at 10 + 4.5 =
			// 14.5.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 - (fm.ascent + fm.descent) / 2, paint);
		}
	}
}
