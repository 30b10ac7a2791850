/*
 * Draws the ImageView's normal content into an offscreen bitmap, erases the chosen corners there,
 * then copies the bitmap to the screen. The constructor reads the two radii and a corner bitmask
 * from XML. onSizeChanged creates the bitmap and its canvas at view size, and onDraw relies on
 * that having happened first. Each draw clears the bitmap and lets ImageView paint into it. Then,
 * for each set flag, one corner routine fills the area between that corner and its elliptic arc
 * with a DST_OUT paint, so those pixels become transparent.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.obvetro.mythcall.R;

/**
 * 圆角ImageView
 */

public class RoundCornerImageView extends ImageView {
	private static final int FLAG_TOP_LEFT = 0x00000001;
	private static final int FLAG_BOTTOM_LEFT = 0x00000002;
	private static final int FLAG_TOP_RIGHT = 0x00000004;
	private static final int FLAG_BOTTOM_RIGHT = 0x00000008;
	private float radiusY = 10;
	private float radiusX = 10;
	private Paint bitmapPaint;
	private Canvas maskCanvas;
	private Bitmap maskBitmap;
	private int viewWidth = 300;
	private int viewHeight = 400;
	private int cornerFlags = 0xFFFFFFFF;
	private Paint cornerPaint;

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.roundrec);
		// TypedValue是弱类型值, 是用来同意处理xml文件中的dp,sp,px,还有scalefacter相关的系数以及颜色值.
		TypedValue val_x = typedArray.peekValue(2);
		// Only float and dimension values are read: a float is used as is, a dimension is
		// converted to pixels by getDimension, and any other type keeps the default of 10.
		if (val_x != null) {
			int type = val_x.type;
			if (type == TypedValue.TYPE_FLOAT) {
				radiusX = typedArray.getFloat(2, radiusX);
			} else if (type == TypedValue.TYPE_DIMENSION) {
				radiusX = typedArray.getDimension(2, radiusX);
			}
		}
		TypedValue val_y = typedArray.peekValue(0);
		if (val_y != null) {
			int type = val_y.type;
			if (type == TypedValue.TYPE_FLOAT) {
				radiusY = typedArray.getFloat(0, radiusY);
			} else if (type == TypedValue.TYPE_DIMENSION) {
				radiusY = typedArray.getDimension(0, radiusY);
			}
		}
		cornerFlags = typedArray.getInt(1, FLAG_TOP_LEFT);
		typedArray.recycle();
		initPaints(context);
	}

	private boolean hasCorner(int flag) {
		// -1 sets every bit but is treated as no corners, so nothing is cut; otherwise a corner
		// counts only if its bit is set, e.g. flags 5 selects top-left and top-right.
		if (cornerFlags == 0xFFFFFFFF) {
			return false;
		}
		return (cornerFlags & flag) == flag;
	}

	private void drawTopLeftCorner(Canvas canvas) {
		Path path = new Path();
		// 画透明的覆盖层
		path.moveTo(0, radiusY);
		path.lineTo(0, 0);
		path.lineTo(radiusX, 0);
		// 切一个圆角
		path.arcTo(new RectF(0, 0, radiusX * 2, radiusY * 2), -90, -90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	private void drawTopRightCorner(Canvas canvas) {
		Path path = new Path();
		// 画透明的覆盖层
		path.moveTo(getWidth(), radiusY);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - radiusX, 0);
		// 切一个圆角
		path.arcTo(new RectF(getWidth() - radiusX * 2, 0, getWidth(), radiusY * 2), -90, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	private void drawBottomLeftCorner(Canvas canvas) {
		Path path = new Path();
		// 画透明的覆盖层
		path.moveTo(0, getHeight() - radiusY);
		path.lineTo(0, getHeight());
		path.lineTo(radiusX, getHeight());
		// 切一个圆角
		path.arcTo(new RectF(0, getHeight() - radiusY * 2, 0 + radiusX * 2, getHeight()), 90, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	private void drawBottomRightCorner(Canvas canvas) {
		// 画透明的覆盖层
		Path path = new Path();
		path.moveTo(getWidth() - radiusX, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - radiusY);
		// 切一个圆角
		path.arcTo(new RectF(getWidth() - radiusX * 2, getHeight() - radiusY * 2, getWidth(), getHeight()), 0, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	public RoundCornerImageView(Context context) {
		this(context, null);
	}

	private void initPaints(Context context) {
		cornerPaint = new Paint();
		cornerPaint.setColor(Color.WHITE);
		cornerPaint.setAntiAlias(true);
		// DST_OUT keeps the destination only where this paint is transparent, so the opaque fill
		// erases the covered pixels; only its alpha matters, not the white colour.
		cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		bitmapPaint = new Paint();
		bitmapPaint.setXfermode(null);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Clearing first stops the last frame's pixels, including those in erased corners, from
		// showing through.
		maskBitmap.eraseColor(Color.TRANSPARENT);
		// The image is rendered offscreen so that the corner erasure affects only this view's own
		// pixels.
		super.onDraw(maskCanvas);
		if (hasCorner(FLAG_TOP_LEFT)) {
			drawTopLeftCorner(maskCanvas);
		}
		if (hasCorner(FLAG_TOP_RIGHT)) {
			drawTopRightCorner(maskCanvas);
		}
		if (hasCorner(FLAG_BOTTOM_LEFT)) {
			drawBottomLeftCorner(maskCanvas);
		}
		if (hasCorner(FLAG_BOTTOM_RIGHT)) {
			drawBottomRightCorner(maskCanvas);
		}
		// onDraw bitmap
		canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(maskBitmap);
	}

}
