/*
 * Models one expanding ring for a ripple effect. setRadius moves the ring, rebuilds its bounding
 * square centered at (maxRadius, maxRadius), and lowers the paint alpha linearly from 94 at
 * minRadius toward 0 at maxRadius. Callers read getOval and getPaint to draw after each step.
 */
package com.obvetro.mythcall.models;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

/**
 * 扩散的波纹圆：半径越大越透明
 */
public class Wave {
	private RectF oval;// 圆的外接正方形
	private int radius;// 外框包围的矩形边长的一半
	private Paint paint;

	// 透明度最大值,最小值默认为0;
	private int maxAlpha = 94;
	private int alpha;// alpha随半径增大而线性减小

	// 大圆的半径
	private int maxRadius;

	// 小圆的半径
	private int minRadius;

	public Wave(int maxRadius, int minRadius) {
		super();
		this.maxRadius = maxRadius;
		this.minRadius = minRadius;
		radius = minRadius;

		// 圆心位于(maxRadius, maxRadius)的外接正方形
		oval = new RectF(maxRadius - radius, maxRadius - radius, maxRadius
				+ radius, maxRadius + radius);
		// This is integer division, but radius equals minRadius here, so the factor is 1 and alpha
		// starts at 94. maxRadius must differ from minRadius, or this divides by zero.
		alpha = (int) ((maxRadius - radius) / (maxRadius - minRadius) * maxAlpha);

		// 抗锯齿
		paint = new Paint();
		paint.setAntiAlias(true);

		// 设置为填充
		paint.setStyle(Style.FILL);

		// 白色
		paint.setColor(Color.WHITE);
		paint.setAlpha(alpha);
	}

	public int getAlpha() {
		return alpha;
	}

	public int getMaxRadius() {
		return maxRadius;
	}

	public int getMinRadius() {
		return minRadius;
	}

	public RectF getOval() {
		return oval;
	}

	public Paint getPaint() {
		return paint;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		// Reaching or passing maxRadius restarts the ring at minRadius. For example, with max 100
		// and min 20, setRadius(100) becomes 20 with alpha 94, and setRadius(60) gives (40/80)*94
		// = 47.
		if (radius >= maxRadius) {
			radius = minRadius;
		}
		this.radius = radius;
		oval = new RectF(maxRadius - radius, maxRadius - radius, maxRadius
				+ radius, maxRadius + radius);
		alpha = (int) ((maxRadius - radius) * 1.0f / (maxRadius - minRadius) * maxAlpha);
		paint.setAlpha(alpha);
	}

	@Override
	public String toString() {
		return "Wave [radius=" + radius + ", maxRadius=" + maxRadius
				+ ", minRadius=" + minRadius + "]";
	}

}
