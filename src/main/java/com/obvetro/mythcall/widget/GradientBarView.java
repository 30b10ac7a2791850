/*
 * Draws a fixed-size horizontal bar, 10dp tall with fully rounded ends, filled with a linear
 * gradient across the given colors. setColors rebuilds the gradient and redraws the bar.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.obvetro.mythcall.utils.UiStyleUtils;

public class GradientBarView extends View {

	private float barWidth;
	private float barHeight;
	private Paint paint;
	private RectF bounds;
	private int[] colors;
	private LinearGradient gradient;
	private int cornerRadius;
	
	public GradientBarView(Context context, int barWidth, int[] colors) {
		super(context);
		this.barWidth = barWidth;
		this.colors = colors;
		barHeight = UiStyleUtils.dpToPixel(context, 10);
		paint = new Paint();
		bounds = new RectF(0, 0, this.barWidth, barHeight);
		// Half the height makes the ends semicircular; a bar 30px tall gets a radius of 15.
		cornerRadius = (int) (barHeight / 2);
		
		paint.setAntiAlias(true);
		// The gradient runs from the top-left to the bottom-right of the bar. Passing null
		// positions spreads the colors evenly, and LinearGradient needs at least two colors.
		gradient = new LinearGradient(0, 0 , this.barWidth, barHeight, GradientBarView.this.colors, null, Shader.TileMode.MIRROR);
		paint.setShader(gradient);
	}
	
	public void setColors(int[] colors) {
		this.colors = colors;
		gradient = new LinearGradient(0, 0 , barWidth, barHeight, this.colors, null, Shader.TileMode.MIRROR);
		paint.setShader(gradient);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the parent's measure specs and always reports the size fixed at construction.
		setMeasuredDimension((int)barWidth, (int)barHeight);
	}
	
}
