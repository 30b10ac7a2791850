/*
 * Draws one day's temperature range as a single rounded vertical bar in a fixed-size view, with
 * the high printed above the bar and the low below. setTemperatures must run before the first
 * draw: it maps the day's high and low onto pixels using a caller-supplied max/min range, so bars
 * for different days share one scale, and it stores the rectangle that onDraw paints.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * 某天数据形成的温度变化柱状图
 */
public class TempChart extends View {
	
	private Context context;
	
	private Paint paint; // 画笔
	/**
	 * Bar width and view width are both in pixels; the bar is centred within the view.
	 */
	private int barWidth; // 柱的宽度

	private RectF barRect; // 矩形
	
	// 高温
	private int highTemp;
	// 低温
	private int lowTemp;
	
	// 默认高度
	private int viewHeight;
	// 默认宽度，因为是一根bar，所以宽度可以很小
	private int viewWidth;
	
	private int textHeight;
	
	private int cornerRadius;
	
	private int barColor;
	
	public TempChart(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TempChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
  	}
	
	/**
	 * 初始化默认数据
	 */
	public void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		
		// High-density screens get a narrower bar, 15 dp instead of 18 dp.
		boolean isHighDensity = UiStyleUtils.isHighDensity(getContext());
		
		paint.setTextSize(UiStyleUtils.dpToPixel(getContext(), 12f));
		viewWidth = UiStyleUtils.dpToPixel(getContext(), 25);
		barWidth = UiStyleUtils.dpToPixel(getContext(), isHighDensity ? 15 : 18);
		viewHeight = UiStyleUtils.dpToPixel(context, 200);
		cornerRadius = UiStyleUtils.dpToPixel(context, 10);
	}

	/**
	 * 设置最高气温、最低气温、这一天的气温范围和温度范围
	 * 
	 * @param maxTemp 最高温度
	 * @param minTemp 最低温度
	 * @param highTemp 这一天的高温
	 * @param lowTemp 这一天的低温
	 * @param barColor bar颜色
	 */
	public void setTemperatures(int maxTemp, int minTemp, int highTemp,
			int lowTemp, int barColor) {
		
		this.barColor = barColor;
		
		this.lowTemp = lowTemp;
		this.highTemp = highTemp;
		
		// 获取字符的宽和高
		Rect r = new Rect();
		paint.getTextBounds("1", 0, "1".length(), r);
		// A height measured from the digit "1" at the current text size; it reserves room for the
		// labels above and below the bar.
		this.textHeight = r.bottom + r.height();
		
		// 留出一个字体的高度
		float textHeightOffset = 2 * textHeight;
		
		 // Bars height
		float contentHeight = viewHeight - 2 * textHeight - textHeightOffset;
		
		// Pixels per degree. maxTemp must exceed minTemp; equal values make this float division
		// infinite.
		float unit = contentHeight / (maxTemp - minTemp);
		// Example: viewHeight 600 and textHeight 30 give an offset of 60 and a content height of
		// 480. With a range of 10 to 30, unit is 24; a high of 25 gives top = 600 - (15*24 + 60) =
		// 180, and a low of 15 gives bottom = 600 - (60 + 120) = 420.
		float top = viewHeight - ((highTemp - minTemp) * unit + textHeightOffset);
		float bottom = viewHeight - (textHeightOffset + (lowTemp - minTemp) * unit);
 		// Integer division centres the bar horizontally.
 		float barLeft = (this.viewWidth - this.barWidth) / 2;
 		float barRight = (this.viewWidth + this.barWidth) / 2;
 		
 		// 设置bar
 		// the bar on which to display the data
		barRect = new RectF(barLeft, top, barRight, bottom);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  
	  // 画柱状
	  paint.setColor(barColor);
	  canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, paint);
	  
	  // 画文字
	  paint.setTextAlign(Paint.Align.CENTER);
	  
	  // 高温
	  canvas.drawText(highTemp + "℃", viewWidth / 2, barRect.top - 0.5f * textHeight, paint);
	  
	  // 低温
	  canvas.drawText(lowTemp + "℃", viewWidth / 2, barRect.bottom + 1.5f * textHeight, paint);
	}
	
	/**
	 * 重写测量宽高的方法，在不同分辨率下可以显示的高度不同
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Always the fixed dp-derived size, whatever the parent's measure specs.
		setMeasuredDimension(this.viewWidth, this.viewHeight);
	}
}
