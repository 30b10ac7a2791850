/*
 * Keeps the frame in view coordinates and maps it back to bitmap pixels only when cropping.
 * imageRect, where FIT_CENTER draws the bitmap, is the common bound: initFrame centres the first
 * frame in it, move and resize clamp to it, and getCroppedImage scales by it. The frame is emptied
 * whenever the bitmap, the ratio or the view size changes, and onDraw or getCroppedImage rebuilds
 * it lazily. A touch down picks dragMode, which the following move events use and the final up or
 * cancel clears.
 */
package com.obvetro.mythcall.widget.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture with a crop frame of a fixed aspect ratio over it. Dragging inside the frame
 * moves it, dragging a corner resizes it (the opposite corner stays); the frame never leaves the
 * picture. getCroppedImage returns the framed part of the bitmap at full resolution.
 */
public class CropImageView extends ImageView {
	private Bitmap bitmap;
	private int aspectX = 1;
	private int aspectY = 1;
	/** The frame, in view coordinates; empty until the picture is laid out. */
	private final RectF frame = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 24dp: how close, on each axis, a touch must be to a corner to grab it; the drawn line widths
	 * are also derived from it.
	 */
	private final float touchRadius;
	/**
	 * Twice the touch radius, 48dp: the smallest frame width that resize allows.
	 */
	private final float minSize;
	/** -1: none, 0..3: corner dragged (left-top, right-top, left-bottom, right-bottom), 4: move. */
	private int dragMode = -1;
	private float lastX, lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
		minSize = touchRadius * 2;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		super.setImageBitmap(bm);
		// Emptying the frame makes the next draw fit a new one to this picture.
		frame.setEmpty();
		invalidate();
	}

	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		// Zero or negative parts are ignored, which also keeps the divisions by aspectX and
		// aspectY in initFrame and resize away from zero.
		if (aspectRatioX > 0 && aspectRatioY > 0) {
			aspectX = aspectRatioX;
			aspectY = aspectRatioY;
			frame.setEmpty();
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		frame.setEmpty();
	}

	/** Where the picture is drawn, in view coordinates. */
	private RectF imageRect() {
		RectF rect = new RectF();
		if (bitmap != null) {
			rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// The image matrix holds the FIT_CENTER scale and offset within the content area, so
			// the padding is added after mapping.
			getImageMatrix().mapRect(rect);
			rect.offset(getPaddingLeft(), getPaddingTop());
		}
		return rect;
	}

	/** The largest frame of the ratio in 80% of the picture, centred. */
	private void initFrame() {
		RectF image = imageRect();
		if (image.isEmpty()) {
			return;
		}
		// Example: a picture shown 500 by 400 with a 1:1 ratio first gets w = 400, h = 400; 400 is
		// over 320, so both become 320.
		float w = image.width() * 0.8f, h = w * aspectY / aspectX;
		if (h > image.height() * 0.8f) {
			h = image.height() * 0.8f;
			w = h * aspectX / aspectY;
		}
		frame.set(image.centerX() - w / 2, image.centerY() - h / 2, image.centerX() + w / 2, image.centerY() + h / 2);
	}

	public Bitmap getCroppedImage() {
		RectF image = imageRect();
		if (frame.isEmpty()) {
			initFrame();
		}
		if (bitmap == null || image.isEmpty() || frame.isEmpty()) {
			// Without a picture or a frame, the whole bitmap, or null, comes back uncropped.
			return bitmap;
		}
		// FIT_CENTER scales both axes alike, so one factor serves both: a 2000 px wide bitmap
		// shown 500 px wide gives 4, and a frame 60 px right of the picture's edge starts at x =
		// 240.
		float scale = bitmap.getWidth() / image.width();
		int x = Math.max(0, Math.round((frame.left - image.left) * scale));
		int y = Math.max(0, Math.round((frame.top - image.top) * scale));
		// Width and height are cut to what remains of the bitmap past x and y, and kept at least 1
		// pixel.
		int w = Math.max(1, Math.min(bitmap.getWidth() - x, Math.round(frame.width() * scale)));
		int h = Math.max(1, Math.min(bitmap.getHeight() - y, Math.round(frame.height() * scale)));
		return Bitmap.createBitmap(bitmap, x, y, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frame.isEmpty()) {
			initFrame();
		}
		if (frame.isEmpty()) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		// Four bands shade everything outside the frame in translucent black: full-width bands
		// above and below, and side strips only between the frame's top and bottom, so no area is
		// shaded twice.
		paint.setColor(0x99000000);
		canvas.drawRect(0, 0, getWidth(), frame.top, paint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFFFF);
		paint.setStrokeWidth(touchRadius / 12);
		canvas.drawRect(frame, paint);
		// Corner marks are a quarter of the touch radius thick and half of it long; i follows
		// dragMode's corner order, and sx and sy point each mark inward along the frame's edges.
		paint.setStrokeWidth(touchRadius / 4);
		float c = touchRadius / 2;
		for (int i = 0; i < 4; i++) {
			float x = i % 2 == 0 ? frame.left : frame.right, y = i < 2 ? frame.top : frame.bottom;
			float sx = i % 2 == 0 ? c : -c, sy = i < 2 ? c : -c;
			canvas.drawLine(x, y, x + sx, y, paint);
			canvas.drawLine(x, y, x, y + sy, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragMode = -1;
			for (int i = 0; i < 4; i++) {
				float cx = i % 2 == 0 ? frame.left : frame.right, cy = i < 2 ? frame.top : frame.bottom;
				if (Math.abs(x - cx) < touchRadius && Math.abs(y - cy) < touchRadius) {
					dragMode = i;
				}
			}
			if (dragMode < 0 && frame.contains(x, y)) {
				dragMode = 4;
			}
			lastX = x;
			lastY = y;
			// Returning false for a touch outside the frame and its corners passes the gesture on,
			// and the view receives none of its later events.
			return dragMode >= 0;
		case MotionEvent.ACTION_MOVE:
			// Both branches rely on lastX and lastY: move takes the step since the last event,
			// while resize takes the absolute finger position.
			if (dragMode == 4) {
				move(x - lastX, y - lastY);
			} else if (dragMode >= 0) {
				resize(x, y);
			}
			lastX = x;
			lastY = y;
			invalidate();
			return true;
		// Up, cancel and any other action end the drag.
		default:
			dragMode = -1;
			return true;
		}
	}

	private void move(float dx, float dy) {
		RectF image = imageRect();
		// Each step is cut so the frame stops at the picture's edge: with the frame 10 px right of
		// the picture's left edge, dx = -30 becomes -10.
		dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, dx));
		dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, dy));
		frame.offset(dx, dy);
	}

	/** Resizes from the dragged corner to (x, y), keeping the ratio and the opposite corner. */
	private void resize(float x, float y) {
		RectF image = imageRect();
		boolean left = dragMode % 2 == 0, top = dragMode < 2;
		float anchorX = left ? frame.right : frame.left, anchorY = top ? frame.bottom : frame.top;
		float maxW = left ? anchorX - image.left : image.right - anchorX;
		float maxH = top ? anchorY - image.top : image.bottom - anchorY;
		// The width follows whichever axis the finger pulls farther, converted to width units, is
		// then capped by the room between the fixed corner and the picture's edges, and is finally
		// raised to minSize. Example for 4:3 with the fixed corner at (100, 100) and the finger at
		// (300, 220): 200 against 120 × 4 / 3 = 160, so w = 200 and h = 150.
		float w = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspectX / aspectY);
		w = Math.max(minSize, Math.min(w, Math.min(maxW, maxH * aspectX / aspectY)));
		float h = w * aspectY / aspectX;
		frame.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY, left ? anchorX : anchorX + w,
				top ? anchorY : anchorY + h);
	}
}
