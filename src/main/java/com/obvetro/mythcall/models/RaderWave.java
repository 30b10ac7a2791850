/*
 * One ring of a radar-style animation with its own Paint: a 1dp stroke in the current base color
 * whose alpha falls linearly from maxAlpha at minRadius to 0 at maxRadius. initRadius must run
 * before setRadius so the bounds are set; setRadius wraps back to minRadius once the ring reaches
 * maxRadius.
 */
package com.obvetro.mythcall.models;

import android.content.Context;
import android.graphics.Paint;

import com.obvetro.mythcall.utils.UiStyleUtils;

public class RaderWave {
	private float radius;
	private int alpha;
	/**
	 * Peak alpha on the 0 to 255 scale, reached when the radius equals minRadius.
	 */
	private int maxAlpha = 94;// [0-255];
	private Paint paint;
	private float maxRadius;
	private float minRadius;

	public RaderWave(Context context) {
		super();
		init(context);
	}

	public void init(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeWidth(UiStyleUtils.dpToPixel(context, 1.0F));
		paint.setColor(UiStyleUtils.getCurrentBaseColor(context));
	}

	public void initRadius(float maxRadius, float minRadius) {
		this.maxRadius = maxRadius;
		this.minRadius = minRadius;
		radius = minRadius;
		// Because radius was just set to minRadius, this always yields maxAlpha, so a new ring
		// starts fully at its peak opacity.
		alpha = (int) ((maxRadius - radius) / (maxRadius - minRadius) * maxAlpha);
		paint.setAlpha(alpha);
	}

	public void setRadius(float radius) {
		// Reaching or passing maxRadius restarts the ring at minRadius instead of growing further.
		if (radius >= maxRadius) {
			this.radius = minRadius;
		} else {
			this.radius = radius;
		}

		// For max 100, min 20, radius 60: (100 - 60) / 80 * 94 = 47, so the ring is half as opaque
		// as at the start.
		this.alpha = (int) ((maxRadius - this.radius) * 1f / (maxRadius - minRadius) * maxAlpha);
		paint.setAlpha(alpha);
	}

	public int getAlpha() {
		return alpha;
	}

	public float getMaxRadius() {
		return maxRadius;
	}

	public float getMinRadius() {
		return minRadius;
	}

	public Paint getPaint() {
		return paint;
	}

	public float getRadius() {
		return radius;
	}

	@Override
	public String toString() {
		return "Wave [radius=" + radius + ", maxRadius=" + maxRadius
				+ ", minRadius=" + minRadius + "]";
	}

}
