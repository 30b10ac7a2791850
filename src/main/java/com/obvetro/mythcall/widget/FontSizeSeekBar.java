/*
 * Draws a horizontal stepped slider with six text labels over evenly spaced ticks on a track, and
 * a round thumb the user drags along it. Geometry is fixed in the constructor from dp values and
 * the screen width. Drags move the thumb freely, and on release snapPosition moves it to the
 * nearest tick, while nearestIndex decides which label is highlighted. Positions go to an
 * OnPositionChangeListener and getPosition as a percentage of the track between the two margins, 0
 * at the left end and 100 at the right.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class FontSizeSeekBar extends View {

	/**
	 * Six labels, one per tick; ticks sit at marginX + i * len for i from 0 to 5, so the five
	 * intervals used elsewhere lie between them.
	 */
	private Integer[] labelIds = new Integer[] { R.string.fontsize_small,
			R.string.fontsize_standard, R.string.fontsize_middle,
			R.string.fontsize_large, R.string.fontsize_super,
			R.string.fontsize_huge };

	private Context context;

	private Paint textPaint;
	private Paint thumbPaint;
	private Paint thumbBorderPaint;

	private int textY;
	private int trackY;
	private int tickHeight;
	private int thumbRadius;

	/**
	 * Width comes from the screen width at construction, not from layout, and onMeasure reports
	 * these two values whatever the parent asks for.
	 */
	private int width;
	private int height;
	private int normalColor = 0xff6e6e6e;
	private int selectedColor = 0xff5cb9b3;
	private int marginX;
	private float strokeWidth;

	/**
	 * thumbX is the thumb centre in view pixels; lastTouchX holds the previous event x so each
	 * move adds only the delta.
	 */
	private float thumbX;
	private float lastTouchX;
	private float touchX;

	public FontSizeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		textY = UiStyleUtils.dpToPixel(context, 40);
		trackY = UiStyleUtils.dpToPixel(context, 65);
		tickHeight = UiStyleUtils.dpToPixel(context, 2);
		thumbRadius = UiStyleUtils.dpToPixel(context, 12);
		marginX = UiStyleUtils.dpToPixel(context, 30);
		strokeWidth = 0.5f;

		width = UiStyleUtils.getScreenWidth(context);
		// Tall enough for the labels, the track, the lower half of the thumb and 10dp more.
		height = trackY + thumbRadius + UiStyleUtils.dpToPixel(context, 10);

		TypedArray typed = getContext().obtainStyledAttributes(attrs,
				R.styleable.FontSizeSeekBar);
		// Only the attribute at styleable index 0 is read, and it sets the highlighted label
		// colour.
		for (int i = 0, count = typed.getIndexCount(); i < count; i++) {
			int attr = typed.getIndex(i);
			switch (attr) {
			case 0:
				selectedColor = typed.getInt(attr,
						UiStyleUtils.dpToPixel(context, 5));
				break;
			default:
				break;
			}
		}
		typed.recycle();

		initPaints();
	}

	private void initPaints() {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(normalColor);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextSize(UiStyleUtils.dpToPixel(context, 14));
		textPaint.setTextAlign(Paint.Align.CENTER);

		thumbPaint = new Paint();
		thumbPaint.setAntiAlias(true);
		thumbPaint.setColor(0xfff8f8f8);
		thumbPaint.setStyle(Paint.Style.FILL);

		thumbBorderPaint = new Paint();
		thumbBorderPaint.setAntiAlias(true);
		thumbBorderPaint.setColor(normalColor);
		thumbBorderPaint.setStyle(Paint.Style.STROKE);
		thumbBorderPaint.setStrokeWidth(strokeWidth);

		thumbX = marginX;
	}

	/**
	 * Returns the tick index from 0 to 5 closest to x after clamping x to the track. With width
	 * 1080 and marginX 90 the span is 900 and len 180; x = 400 falls in interval 1 (270 to 450),
	 * is 130 from its left tick and 50 from its right, so index 2 is returned. Ties go to the
	 * right tick.
	 */
	private int nearestIndex(float x) {
		if (x <= marginX) {
			x = marginX;
		} else if (x >= width - marginX) {
			x = width - marginX;
		}

		int len = (int) ((width - marginX - marginX) / 5f);
		// If x lies past the last interval, which truncating len can cause near the right end, the
		// last interval is used.
		int position = marginX + 4 * len;
		int index = 4;
		for (int i = 0; i < 5; i++) {
			if (x >= marginX + i * len && x <= marginX + (i + 1) * len) {
				position = marginX + i * len;
				index = i;
				break;
			}
		}

		if (x - position < position + len - x) {
			return index;
		} else {
			return index + 1;
		}
	}

	/**
	 * Same search as nearestIndex but returns the pixel x of the closest tick; in the example
	 * above x = 400 snaps to 450.
	 */
	private int snapPosition(float x) {
		int dist = (int) ((width - marginX - marginX) / 5f);

		if (x <= marginX) {
			x = marginX;
		} else if (x >= width - marginX) {
			x = width - marginX;
		}

		int position = marginX + 4 * dist;
		for (int i = 0; i < 5; i++) {
			if (x >= marginX + i * dist && x <= marginX + (i + 1) * dist) {
				position = marginX + i * dist;
				break;
			}
		}

		int right = position + dist;
		if (x - position < right - x) {
			return position;
		} else {
			return right;
		}
	}

	/**
	 * Integer arithmetic divides before the float cast, so 40 on a 900 px span gives 90 + 360 =
	 * 450; snapping then puts the thumb on the nearest tick.
	 */
	public void setPosition(int precent) {
		thumbX = (float) (marginX + (width - marginX - marginX) * precent / 100);
		thumbX = snapPosition(thumbX);
		invalidate();
	}

	/**
	 * 设置当前值字体颜色
	 * 
	 * @param color
	 *            颜色
	 */
	public void setSelectedColor(int color) {
		selectedColor = color;
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// super passes every event to onTouchEvent; the return value claims the gesture only when
		// it starts inside the thumb circle, so a down elsewhere leaves later events of that
		// gesture undelivered.
		super.dispatchTouchEvent(event);
		return event.getAction() == MotionEvent.ACTION_DOWN
				&& isInsideThumb(event.getX(), event.getY());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int len = (int) ((width - marginX - marginX) / 5f);
		// Labels are centred over their ticks because textPaint aligns to the centre; the colour
		// is reset to normal before each tick is drawn.
		for (int i = 0; i < labelIds.length; i++) {
			String label = context.getString(labelIds[i]);
			if (nearestIndex(thumbX) == i) {
				textPaint.setColor(selectedColor);
			} else {
				textPaint.setColor(normalColor);
			}
			canvas.drawText(label, marginX + i * len, textY, textPaint);
			textPaint.setColor(normalColor);
			canvas.drawLine(marginX + i * len, trackY - tickHeight, marginX + i
					* len, trackY, textPaint);
		}

		canvas.drawLine(marginX, trackY, width - marginX, trackY, textPaint);

		canvas.drawCircle(thumbX, trackY, thumbRadius, thumbPaint);
		canvas.drawCircle(thumbX, trackY, thumbRadius, thumbBorderPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = event.getX();

			// A move is applied only if it keeps the thumb strictly inside both margins; otherwise
			// the thumb stays put for that event, though lastTouchX still advances.
			float offset = touchX - lastTouchX;
			thumbX += (thumbX + offset <= marginX || thumbX + offset >= width
					- marginX) ? 0 : offset;

			invalidate();
			lastTouchX = touchX;

			if (listener != null) {
				// Reports the unsnapped position; thumbX 450 on the example span gives (450 - 90)
				// / 900 * 100 = 40.
				listener.onPositionChanged((thumbX - marginX)
						/ (width - marginX - marginX) * 100f);
			}

			break;
		case MotionEvent.ACTION_UP:
			float x = event.getX();
			if (x <= marginX) {
				x = marginX;
			} else if (x >= width - marginX) {
				x = width - marginX;
			}
			// On release the thumb jumps to the tick nearest the finger, not to where it was
			// dragged.
			thumbX = snapPosition(x);
			invalidate();

			if (listener != null) {
				listener.onPositionSettled((thumbX - marginX)
						/ (width - marginX - marginX) * 100f);
			}

			break;
		default:
			break;
		}

		return true;
	}

	private boolean isInsideThumb(float x, float y) {
		return Math.pow(x - thumbX, 2) + Math.pow(y - trackY, 2) <= Math.pow(
				thumbRadius, 2);
	}

	public float getPosition() {
		return (thumbX - marginX) / (width - marginX - marginX) * 100;
	}

	private OnPositionChangeListener listener;

	public void setOnPositionChangeListener(OnPositionChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * onPositionChanged fires on each move event and onPositionSettled once per release, both with
	 * a value from 0 to 100.
	 */
	public interface OnPositionChangeListener {

		void onPositionChanged(float position);

		void onPositionSettled(float position);
	}
}
