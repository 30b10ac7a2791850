/*
 * Draws an hourly line chart of integer values across 24 columns, with horizontal gridlines, an
 * hour label under each column and a weather icon above each point. setData must run before
 * drawing: it takes the range from the first and last entries of dates, derives a step and a pixel
 * scale, and loads one icon per column from column 1 on. onDraw skips everything while scale is
 * still 0. The static size fields are shared by every instance and reset by each constructor.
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

public class ChartView extends View {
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

	public ChartView(Context ctx) {
		super(ctx);
		valueStep = 1;
		icons = new ArrayList<>();
		context = ctx;
		init();
	}

	public ChartView(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		valueStep = 1;
		icons = new ArrayList<>();
		context = ctx;
		init();
	}

	/**
	 * Maps value v to chartHeight + bottomMargin - (v - minValue) * scale / valueStep, so minValue
	 * sits on the bottom gridline; text that is not an integer gives -999, above the view's top
	 * edge.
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

		// After this the range is at least 2, so h and h / valueStep below are never zero; e.g.
		// min 5, max 5 becomes min 3.
		if ((maxValue - minValue) <= 1) minValue = maxValue - 2;  //保证最小有 2度

		//计算步长
		if ((maxValue - minValue) <= 13) valueStep = 1;
		else if ((maxValue - minValue) > 13 && (maxValue - minValue) <= 26) valueStep = 2;
		else if ((maxValue - minValue) > 26 && (maxValue - minValue) <= 39) valueStep = 3;
		else valueStep = 4;

		// Example: min 10, max 30 gives h 20 and valueStep 2; with chartHeight 300 px, unitHeight
		// is 300 / 20 * 2 = 30, scale is (300 - 30) / 10 = 27 px per gridline, and toY("20") lands
		// 135 px above the bottom line.
		int h = maxValue - minValue;

		unitHeight = (chartHeight / h) * valueStep; //刻度单位高度
		// h / valueStep is integer division, so e.g. h 15 with step 2 divides by 7.
		scale =  (chartHeight - unitHeight) / (Math.abs(h) / valueStep);
		DateFormat fmt = DateUtil.newChinaDateFormat("HH:mm");
		DateFormat format = DateUtil.newChinaDateFormat("H");
		// Icons are rebuilt on each call; icons entry i - 1 belongs to column i.
		icons.clear();
		for (int i = 1; i < this.times.length; i++) {
			try {
				// hours[i] is padded to two digits for the file name. times[i] is parsed as an
				// hour, formatted as HH:mm and compared as text with startTime and endTime, both
				// ends inclusive. E.g. "7" becomes "07:00", inside "06:00" to "18:00", so hour "3"
				// loads day/d03.png scaled to 20dp wide.
				String hour = hours[i];
				if (Integer.parseInt(hour)<10) hour = "0" + hour;
				boolean isDay = fmt.format(format.parse(this.times[i])).compareTo(startTime) >= 0 && fmt.format(format.parse(this.times[i])).compareTo(endTime) <= 0;
				String fileName = (isDay?"day/d":"night/n")+hour+".png";
				Bitmap bitmap = UiStyleUtils.scaleBitmapToWidth(UiStyleUtils.loadAssetBitmap(fileName),UiStyleUtils.dpToPixel(ctx,20));
				icons.add(bitmap);
			} catch (Exception ex) {
				ex.printStackTrace();
				// A null keeps later icons aligned with their columns; onDraw skips null entries.
				icons.add(null);
			}
		}
	}

	public void init() {
		chartHeight = UiStyleUtils.dpToPixel(context, 150);
		columnWidth = UiStyleUtils.dpToPixel(context, 40);
		bottomMargin = UiStyleUtils.dpToPixel(context, 40);
		leftMargin = 0;
		// Room for 24 columns plus 23dp.
		chartWidth = (int) (columnWidth * 24 + UiStyleUtils.dpToPixel(context, 23));
		lineWidth = UiStyleUtils.dpToPixel(context, 2);

		// When isHighDensity reports true the text is 9dp, otherwise 11dp.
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
		// Nothing is drawn until setData has set a positive scale.
		if (scale <= 0) return;

		textPaint.setTextSize(textSize);

		textPaint.setTextAlign(Paint.Align.RIGHT);
		// One horizontal line per scale step upward from the bottom line, while the offset stays
		// below chartHeight.
		for (int i = 0; (i * scale) < chartHeight; i++) {
			//画刻度线
			canvas.drawLine(leftMargin, chartHeight + bottomMargin - i * scale, leftMargin + chartWidth, chartHeight + bottomMargin - i * scale, textPaint);
			textPaint.setAlpha(119);
		}
		// draw time labels
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Each column gets a short tick on the bottom line. From column 1 on, a column also gets
		// its hour label half a bottomMargin lower, a segment from the previous column's value, a
		// 3 px dot and its icon centered 2.5dp above the dot.
		for (int i = 0; i < times.length; i++) {
			canvas.drawLine(i * columnWidth + leftMargin, chartHeight + bottomMargin, i * columnWidth + leftMargin, chartHeight + bottomMargin - lineWidth, linePaint);
			// draw label and circle and line
			if (i > 0) {
				// Labels are drawn opaque, then alpha returns to 119 for the gridlines of the next
				// draw.
				textPaint.setAlpha(255);
				String _label = times[i]+"时";
				canvas.drawText(_label, leftMargin + i * columnWidth, chartHeight + bottomMargin + bottomMargin / 2, textPaint);
				textPaint.setAlpha(119);
				canvas.drawLine(leftMargin + (i - 1) * columnWidth, toY(this.values[i - 1]), leftMargin + i * columnWidth, toY(this.values[i]), linePaint);
				canvas.drawCircle(leftMargin + i * columnWidth, toY(this.values[i]), 3, linePaint);

				//画天气图片
				if (i-1 < icons.size() && icons.get(i-1) != null){
					Bitmap icon = icons.get(i-1);
					canvas.drawBitmap(icon, leftMargin + i * columnWidth - icon.getWidth() / 2f, toY(this.values[i]) - icon.getHeight() - UiStyleUtils.dpToPixel(context,2.5f), linePaint);
				}
			}
		}
	}
}
