/*
 * Shows a fixed-size ring stroked with a sweep gradient; startSpin turns it into an endless
 * spinner by rotating the whole view about its centre. Size, gradient and stroke width are set
 * once in init, and onMeasure ignores the parent's constraints to report that fixed size.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.obvetro.mythcall.utils.UiStyleUtils;

public class RoundProgress extends View {
	private int width;
	private int height;
	private Paint paint;
	private int strokeWidth;//画笔宽度
	private SweepGradient gradient;//渐变色
	 private int[] gradientColors = new int[] {0xFFFFFFFF, 0xFFebebeb,0xFFe3e3e3,0xFFdbdbdb,0xFFd4d4d4,0xFFcccccc};//渐变颜色

	public RoundProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		this.width = UiStyleUtils.dpToPixel(context, 15);
		this.height = UiStyleUtils.dpToPixel(context, 15);
		paint = new Paint();
		//画笔抗锯齿
		paint.setAntiAlias(true);
		//初始化渐变色
		gradient = new SweepGradient(this.width/2.0f, this.height/2.0f, gradientColors, null);
		paint.setShader(gradient);
		//绘制圆形描边
		paint.setStyle(Paint.Style.STROKE);
		strokeWidth = UiStyleUtils.dpToPixel(context, 1);
		paint.setStrokeWidth(strokeWidth);
	}
	
	public void startSpin() {
		RotateAnimation rotate = new RotateAnimation(0,360,   
	            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,   
	            0.5f);  
	        rotate.setDuration(500);  
	        // One full turn every 500 ms at constant speed, repeated without end.
	        rotate.setRepeatCount(Animation.INFINITE);  
	        rotate.setRepeatMode(Animation.RESTART);  
	        LinearInterpolator linear = new LinearInterpolator();  
	        rotate.setInterpolator(linear);
	        this.startAnimation(rotate);  
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The radius is reduced by half the stroke so the stroke stays inside the bounds: with
		// width 30 and stroke 2, the circle at (15,15) has radius 14, and its outer edge touches 0
		// and 30.
		canvas.drawCircle(width/2.0f, height/2f, width/2.0f-(strokeWidth/2.0f), paint);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width,height);
	}

}
