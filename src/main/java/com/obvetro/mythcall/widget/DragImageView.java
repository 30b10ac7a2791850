/*
 * Keeps one Matrix as the only record of zoom and position. fitToScreen resets it to the fitted
 * scale, zoomBy scales it about a focus point and onScroll translates it. Each of the last two
 * ends in fixBounds, which re-centres or pins the picture before the matrix is applied. The area
 * is the size given by setScreen_W/H, or the view's own size while those are unset. Pinches go to
 * the ScaleGestureDetector; taps, double taps and drags reach the GestureDetector only when no
 * pinch is running.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A full-screen picture that can be zoomed with two fingers (1x to 4x of the fitted size, double
 * tap toggles 2x) and dragged while larger than the screen. A single tap closes the activity.
 */
public class DragImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private Activity mActivity;
	private int screen_W;
	private int screen_H;
	private Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	/**
	 * The scale at which the whole picture just fits; zoomBy clamps every zoom to between this and
	 * MAX_SCALE times it.
	 */
	private float baseScale = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public DragImageView(Context context) {
		this(context, null);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mActivity != null) {
					mActivity.finish();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A picture above the fitted scale (1% slack for float rounding) goes back to
				// baseScale; at the fitted scale it is doubled about the tap point.
				zoomBy(currentScale() > baseScale * 1.01f ? baseScale / currentScale() : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// GestureDetector reports scroll distances as old minus new position, so they are
				// negated to make the picture follow the finger.
				matrix.postTranslate(-dx, -dy);
				fixBounds();
				return true;
			}
		});
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int width) {
		screen_W = width;
		fitToScreen();
	}

	public void setScreen_H(int height) {
		screen_H = height;
		fitToScreen();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		super.setImageBitmap(bm);
		fitToScreen();
	}

	private int areaWidth() {
		// A width of 0 or less falls back to the view's laid-out width, which is 0 before layout.
		return screen_W > 0 ? screen_W : getWidth();
	}

	private int areaHeight() {
		return screen_H > 0 ? screen_H : getHeight();
	}

	/** Shows the whole picture, as large as fits, centred. */
	private void fitToScreen() {
		int w = areaWidth(), h = areaHeight();
		// Without a picture or a known area nothing is fitted; a later setter, setImageBitmap or
		// onSizeChanged tries again.
		if (bitmap == null || w <= 0 || h <= 0) {
			return;
		}
		// Example: a 1000x500 picture in a 1080x1920 area gives min(1.08, 3.84) = 1.08, so it is
		// 1080x540 and shifted down by (1920 - 540) / 2 = 690.
		baseScale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
		matrix.setScale(baseScale, baseScale);
		matrix.postTranslate((w - bitmap.getWidth() * baseScale) / 2, (h - bitmap.getHeight() * baseScale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Any resize refits, dropping the current zoom and drag.
		fitToScreen();
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// The matrix only ever gets uniform scales and translations, so the X scale entry is the
		// zoom.
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Example: baseScale 1.08, current 1.08, factor 2 gives target min(4.32, 2.16) = 2.16, so
		// the applied factor stays 2; past 4.32 the factor shrinks to hit the cap exactly.
		float target = Math.max(baseScale, Math.min(baseScale * MAX_SCALE, currentScale() * factor));
		factor = target / currentScale();
		matrix.postScale(factor, factor, focusX, focusY);
		fixBounds();
	}

	/** Keeps the picture centred on an axis where it is smaller than the area, else edge to edge. */
	private void fixBounds() {
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		int w = areaWidth(), h = areaHeight();
		// Smaller than the area on an axis: centre it. Larger: close a gap at the near or far
		// edge, else leave it.
		float dx = rect.width() <= w ? (w - rect.width()) / 2 - rect.left
				: rect.left > 0 ? -rect.left : rect.right < w ? w - rect.right : 0;
		float dy = rect.height() <= h ? (h - rect.height()) / 2 - rect.top
				: rect.top > 0 ? -rect.top : rect.bottom < h ? h - rect.bottom : 0;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// While pinching, the gesture detector is skipped so the fingers' movement is not also
		// taken as a drag.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Claiming every event keeps MOVE and UP events coming to this view.
		return true;
	}
}
