/*
 * Draws the value axis for an hourly chart: a vertical line at leftMargin and a degree label at
 * each gridline height, using the same range, step and scale calculation as ChartView. setData
 * must run first for labels to appear; before that scale is 0 and only the axis line is drawn.
 * Icons are loaded per column as in ChartView, but onDraw does not draw them. The static size
 * fields are shared by every ChartView2 and reset by each constructor.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.text.DateFormat;
import java.util.ArrayList;

public class ChartView2 extends View {
	public static float chartHeight;
	public static float unitHeight;
	public static int bottomMargin;
	public static int chartWidth;
	private int lineWidth;
	public int columnWidth;
	public String[] times;
	public String[] dates;
	public String[] values;
	public String label;
	private int maxValue = 0;
	private int minValue;
	private int valueStep;
	private Paint linePaint;
	private Paint textPaint;
	private int textSize;
	private Context context;

	private float scale; //每个刻度所占像素
	public float leftMargin = 40f;
	private ArrayList<Bitmap> icons;

	public ChartView2(Context ctx) {
		super(ctx);
		valueStep = 1;
		icons = new ArrayList<>();
		context = ctx;
		init();
	}

	public ChartView2(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		valueStep = 1;
		icons = new ArrayList<>();
		context = ctx;
		init();
	}

	/**
	 * Same mapping as ChartView: minValue falls on the bottom line, and text that is not an
	 * integer gives -999.
	 */
	private float toY(String value) {
		float y;
		try {
			y = Integer.parseInt(value);
		} catch (Exception ex) {
			return -999f;
		}
		y = chartHeight + bottomMargin - (y - minValue) * scale / valueStep;
		return y;
	}

	//set data, and call invalidate to update view
	public void setData(Context ctx, String[] times, String[] dates, String[] values, String label,String[] hours,String startTime,String endTime) {
		context = ctx;
		this.times = times;
		this.dates = dates;
		this.values = values;
		this.label = label;

		// Only arrays of two or more entries reset the range; shorter ones keep the previous
		// minValue and maxValue.
		if (dates.length >= 2) {
			minValue = Integer.parseInt(dates[0]);
			maxValue = Integer.parseInt(dates[dates.length - 1]);
		}

		// Widens a range under 2 so that h / valueStep below is at least 1; e.g. min 20, max 21
		// becomes 19 to 21.
		if ((maxValue - minValue) <= 1) minValue = maxValue - 2;  //保证最小有 2度

		//计算步长
		if ((maxValue - minValue) <= 13) valueStep = 1;
		else if ((maxValue - minValue) > 13 && (maxValue - minValue) <= 26) valueStep = 2;
		else if ((maxValue - minValue) > 26 && (maxValue - minValue) <= 39) valueStep = 3;
		else valueStep = 4;

		// Example: min 0, max 30 gives h 30 and valueStep 3; with chartHeight 300 px, unitHeight
		// is 30 and scale is (300 - 30) / 10 = 27 px between labels.
		int h = maxValue - minValue;

		unitHeight = (chartHeight / h) * valueStep; //刻度单位高度
		scale =  (chartHeight - unitHeight) / (Math.abs(h) / valueStep);
		DateFormat fmt = DateUtil.newChinaDateFormat("HH:mm");
		DateFormat format = DateUtil.newChinaDateFormat("H");
		for (int i = 1; i < this.times.length; i++) {
			try {
				// A failed load is only logged and adds no entry.
				String hour = hours[i];
				if (Integer.parseInt(hour)<10) hour = "0" + hour;
				boolean isDay = fmt.format(format.parse(this.times[i])).compareTo(startTime) >= 0 && fmt.format(format.parse(this.times[i])).compareTo(endTime) <= 0;
				String fileName = (isDay?"day/d":"night/n")+hour+".png";
				Bitmap bitmap = UiStyleUtils.scaleBitmapToWidth(UiStyleUtils.loadAssetBitmap(fileName),UiStyleUtils.dpToPixel(ctx,20));
				icons.add(bitmap);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void init() {
		chartHeight = UiStyleUtils.dpToPixel(context, 150);
		columnWidth = UiStyleUtils.dpToPixel(context, 40);
		bottomMargin = UiStyleUtils.dpToPixel(context, 40);
		// 30dp on the left leaves room for the right-aligned labels drawn at seven eighths of this
		// margin.
		leftMargin = UiStyleUtils.dpToPixel(context, 30);
		chartWidth = (int) (columnWidth * 24 + UiStyleUtils.dpToPixel(context, 23));
		lineWidth = UiStyleUtils.dpToPixel(context, 2);

		boolean low = UiStyleUtils.isHighDensity(context);
		textSize = UiStyleUtils.dpToPixel(context, low ? 9 : 11);

		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(3f);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setAlpha(119);  //半透明
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Axis line from the bottom line up to y = bottomMargin, spanning chartHeight.
		canvas.drawLine(leftMargin, chartHeight + bottomMargin, leftMargin, bottomMargin, textPaint);
		textPaint.setTextSize(textSize);

		textPaint.setTextAlign(Paint.Align.RIGHT);
		// One label per gridline height that ChartView would use for the same data; e.g. min 10
		// and step 2 give 10°, 12°, 14° upward, each scale px apart.
		for (int i = 0; scale > 0 && (i * scale) < chartHeight; i++) {
			textPaint.setAlpha(255);
			String value = minValue + (valueStep * i) + "°";
			// Right-aligned at 7/8 of leftMargin, with the baseline on the gridline.
			canvas.drawText(value, leftMargin / 8f*7, chartHeight + bottomMargin - i * scale, textPaint);
			textPaint.setAlpha(119);
		}
	}
}
