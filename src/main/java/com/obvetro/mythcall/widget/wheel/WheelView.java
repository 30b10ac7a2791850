/*
 * Keeps two pieces of state. currentItem is the adapter index in the middle row, and offset is how
 * far the rows are pushed from rest. Finger drags go straight to scrollBy, while flings and the
 * snap back run through the Scroller, whose positions computeScroll feeds to scrollBy as
 * differences. scrollBy turns every half row of offset into a step of currentItem through
 * setCurrentItem, which wraps or refuses indexes and notifies listeners. onDraw then paints the
 * rows around currentItem, shifted by offset.
 */
package com.obvetro.mythcall.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the current item sits in the middle row between two lines, the rows
 * above and below fade out. Dragging or flinging turns the wheel; on release it settles on the
 * nearest item. Listeners hear every change of the current item.
 */
public class WheelView extends View {
	/**
	 * The view is divided into five rows, with the current item in the middle one.
	 */
	private static final int VISIBLE_ITEMS = 5;

	/** Text size in pixels; 0 until set, then 18dp is used. */
	public int textSize;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private String label;
	private int valueTextColor = 0xFF000000;
	private final List<OnWheelChangedListener> changeListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	/** How far the rows are moved from rest, in pixels (positive: dragged down). */
	private float offset;
	/**
	 * The Scroller position already fed to scrollBy; it is reset to 0 whenever a fling or settle
	 * starts from 0.
	 */
	private int lastScrollerY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any fling or settling, so the finger takes the wheel where it
				// stands.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// GestureDetector reports the distance as previous minus current position, so its
				// negation is the finger's downward move.
				scrollBy(-dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				lastScrollerY = 0;
				// The scroll starts at 0 with the fling velocity; the wide bounds leave the
				// stopping to friction.
				scroller.fling(0, 0, 0, (int) vy, 0, 0, -100000, 100000);
				invalidate();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		// The index is clamped directly, without telling listeners: cutting 31 days to 28 moves
		// item 30 to 27.
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// Example with 12 items: -1 becomes 11, and 13 becomes 1.
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changeListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
		invalidate();
	}

	public void addChangeListener(OnWheelChangedListener listener) {
		changeListeners.add(listener);
	}

	private float textSizePx() {
		return textSize > 0 ? textSize
				: TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
	}

	private float itemHeight() {
		// Before layout, a row is taken as twice the text size, matching onMeasure's default
		// height.
		return getHeight() > 0 ? getHeight() / (float) VISIBLE_ITEMS : textSizePx() * 2;
	}

	/** Moves the rows by dy pixels, stepping the current item each time a row passes the middle. */
	private void scrollBy(float dy) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		float h = itemHeight();
		offset += dy;
		// A positive offset shows earlier items, so passing half a row steps back one item and
		// moves the offset up by a row. Example with 72 px rows: offset 40 becomes -32 and the
		// item drops by one. At the first item of a non-cyclic wheel, the offset stays at most
		// half a row.
		while (offset > h / 2) {
			if (!cyclic && currentItem == 0) {
				offset = Math.min(offset, h / 2);
				break;
			}
			offset -= h;
			setCurrentItem(currentItem - 1);
		}
		// The mirror case for dragging up, stopping at the last item of a non-cyclic wheel.
		while (offset < -h / 2) {
			if (!cyclic && currentItem == count - 1) {
				offset = Math.max(offset, -h / 2);
				break;
			}
			offset += h;
			setCurrentItem(currentItem + 1);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return true;
		}
		if (getParent() != null) {
			// Stops a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// On a release that was not a fling, and with no scroll running, the wheel settles at
		// once; after a fling, computeScroll settles it when the fling ends.
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP
				&& scroller.isFinished()) {
			settle();
		}
		return true;
	}

	/** Scrolls the rows back to rest on the current item. */
	private void settle() {
		if (Math.round(offset) != 0) {
			lastScrollerY = 0;
			// Scrolls the rounded offset back to 0 over 200 ms; an offset under half a pixel is
			// simply zeroed.
			scroller.startScroll(0, 0, 0, -Math.round(offset), 200);
		} else {
			offset = 0;
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scrollBy(y - lastScrollerY);
			lastScrollerY = y;
			// A finished fling starts the settle; a finished settle leaves under half a pixel,
			// which the next settle zeros, ending the loop.
			if (scroller.isFinished()) {
				settle();
			}
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default height is five rows of twice the text size: 18dp text at density 2 gives 36
		// px text and a 360 px view.
		int height = (int) (textSizePx() * 2 * VISIBLE_ITEMS);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		float h = itemHeight();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		paint.setTextSize(textSizePx());
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Shifts the baseline so the text's middle, not its baseline, sits on the row's y.
		float baseline = -(fm.ascent + fm.descent) / 2;
		// half is 3, so seven rows are drawn, one beyond each visible edge, letting rows slide in
		// while scrolling.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half && count > 0; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * h + offset;
			// The middle row is opaque, and the others scale down from 200 by distance over three
			// rows: a row one step away at rest gets 200 × 2/3 = 133.
			float distance = Math.min(Math.abs(y - centerY) / (h * (half)), 1f);
			paint.setColor(valueTextColor);
			paint.setAlpha(i == 0 ? 255 : (int) (200 * (1 - distance)));
			canvas.drawText(text, centerX, y + baseline, paint);
			if (i == 0 && label != null) {
				paint.setTextAlign(Paint.Align.LEFT);
				// The label sits just right of the middle value, on the fixed centre line, and
				// does not move with offset.
				canvas.drawText(label, centerX + paint.measureText(text) / 2 + h / 8, centerY + baseline, paint);
				paint.setTextAlign(Paint.Align.CENTER);
			}
		}
		paint.setColor(valueTextColor);
		paint.setAlpha(120);
		paint.setStrokeWidth(Math.max(1, h / 40));
		// The two lines mark the middle row's edges and are at least 1 px thick.
		canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, paint);
		canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, paint);
	}
}
