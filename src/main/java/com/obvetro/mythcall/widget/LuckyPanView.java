/*
 * Draws a prize wheel: a bitmap from the assets, loaded in the constructor, is scaled into
 * wheelBounds, and each of sectorCount equal arcs gets its prize text written along the circle.
 * onMeasure sets diameter and wheelBounds, which onDraw and drawArcText both read, so drawing only
 * lines up after a measure pass. init picks text size and row spacing by screen density and builds
 * the textPaint that every label shares. setText swaps the labels and asks for a redraw.
 */
package com.obvetro.mythcall.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义转盘View
 * 
 */
public class LuckyPanView extends View {
	/**
	 * 整个转盘中间的背景圈
	 */
	private Bitmap wheel;
	/**
	 * 扇形数量
	 */
	private int sectorCount = 12;
	/**
	 * 转盘上显示的奖品文字
	 */
	private String[] prizeTexts = new String[] {
			"2分钟通话数", "5分钟通话数","10分钟通话数","20分钟通话数","30分钟通话数","50分钟通话数","5",
			"200M手机流量","《光荣与梦想》","1TB移动硬盘","2分钟通话数","5分钟通话数通话数通话数通话数"};
	private Paint textPaint;
	/**
	 * 文字大小
	 */
	private float textSize = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
	/**
	 * 左边距
	 */
	private int leftPadding;
	/**
	 * 行间距
	 */
	private float rowSpacing ;
	/**
	 * View的高
	 */
	private int height;
	/**
	 * Wheel的直径
	 */
	private int diameter;
	
	/**
	 * 描绘Wheel的矩形范围
	 */
	private RectF wheelBounds = new RectF();
		
	private Context context;
	public LuckyPanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Keeps the device screen on while this view is visible.
		setKeepScreenOn(true);
		AssetManager am = context.getResources().getAssets();
		InputStream is = null;
		// If the asset cannot be opened or read, the error is printed and wheel stays null until
		// setWheel supplies one; the stream is closed in finally either way.
		try {
			is = am.open("big_picture/wheel.png");
			wheel = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// init runs before any measure pass, when leftPadding, height and diameter are still 0, so
		// the bounds it builds are empty until onMeasure fills them.
		init();
	}
	
	/**
	 * 绘制弧形文字
	 * @param canvas
	 * @param baseAngle 起始角度
	 * @param drawAngle 绘制角度
	 * @param text 绘制文字
	 */
	private void drawArcText(Canvas canvas, float baseAngle, float drawAngle,
			String text) {
	
		// Every text row of this sector follows this arc along wheelBounds, running clockwise from
		// baseAngle for drawAngle degrees.
		Path path = new Path();
		path.addArc(wheelBounds, baseAngle, drawAngle);
		
		List<String> textList = new ArrayList<String>();
		int startIndex = 0, endIndex = 0;
		int charCountPerLine = 4;
		int textLength = text.length();
		int i = 0;
		// 每行字数依次递减，剩余过多时以省略号结尾
		while(textLength > charCountPerLine){
			endIndex = startIndex + charCountPerLine;
			textList.add(i, text.substring(startIndex, endIndex));
			textLength -= (charCountPerLine);
			++i;
			// The limit shrinks inside this test, so the remainder is compared with the next row's
			// limit, not the current one.
			if(textLength <= (charCountPerLine = 4 - i)){
				textList.add(i, text.substring(endIndex, text.length()));
				break;
			}
			if(charCountPerLine == 1){
				textList.add(i, "……");
				break;
			}
			startIndex = endIndex;
		}
		// Labels of four characters or fewer skip the loop and are drawn as one row.
		if(textList.size() == 0){
			textList.add(0, text);
		}
			
		for (int j = 0; j < textList.size(); j++) {
			float textWidth = textPaint.measureText(textList.get(j));
			// Half of one sector's arc length minus half the text width centres each row on its
			// arc; for diameter 600 and 12 sectors that is about 78.5 minus half the width.
			float hOffset = (float) (diameter * Math.PI / sectorCount / 2 - textWidth / 2);
			// diameter/2/3 is integer division, so for diameter 600 row j sits 100 plus j times
			// rowSpacing below the path.
			float vOffset = diameter/2/3+rowSpacing*j;
			// The fourth row, which is always the ellipsis, uses 25/30 of the step, landing at 2.5
			// spacings instead of 3, close under the row above.
			if(j == 3){
				vOffset = diameter/2/3+rowSpacing*25/30*j;
			}
			canvas.drawTextOnPath(textList.get(j), path, hOffset, vOffset, textPaint);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {

		// Screens at xxhdpi or above get 10dp text and 13dp spacing, others 12dp and 15dp, either
		// way replacing the field's 15dp default.
		if(isHighDpi(context)){
			rowSpacing = dpToPx(context, 13);
			textSize = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		}else{
			rowSpacing = dpToPx(context, 15);
			textSize = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		}
		
		textPaint = new Paint();
		textPaint.setColor(0xFF84774F);
		textPaint.setTextSize(textSize);
		textPaint.setTextScaleX(1.5f);
		textPaint.setAntiAlias(true);
		wheelBounds = new RectF(leftPadding, (height-diameter)/2, leftPadding+diameter, (height+diameter)/2);
		
		// Renders this view through a software layer instead of hardware acceleration.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public static boolean isHighDpi(Context context) {
		Display d = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		// DENSITY_XXHIGH is 480 dpi, so only xxhdpi and denser screens count as high.
		if (dm.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		try {
			
            // A null source rect scales the whole bitmap into wheelBounds; any exception while
            // drawing is printed and the rest of the frame is skipped.
            canvas.drawBitmap(wheel, null, wheelBounds, null);
            
		    float baseAngle = 0;
			// Integer division: 12 sectors give 30 degrees each, starting from angle 0.
			float drawAngle = 360 / sectorCount;
			for (int i = 0; i < sectorCount; i++) {
				// prizeTexts needs at least sectorCount entries, since each index up to
				// sectorCount - 1 is read.
				drawArcText(canvas, baseAngle, drawAngle, prizeTexts[i]);
				baseAngle += drawAngle;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Largest diameter that fits the measured size
		int maxDiam = Math.min(getMeasuredWidth(), getMeasuredHeight());
		// Only horizontal padding is subtracted: a 720x1000 measure with 20px left and right
		// padding gives maxDiam 720 and diameter 680.
		diameter = maxDiam - getPaddingLeft() - getPaddingRight();
		 
		leftPadding = getPaddingLeft();
		height = diameter;
		setMeasuredDimension(maxDiam, height);
		
		// In that example the bounds become (20, 0, 700, 680); since height equals diameter, the
		// top is always 0.
		wheelBounds.left = leftPadding;
		wheelBounds.top = (height-diameter)/2;
		wheelBounds.right = leftPadding+diameter;
		wheelBounds.bottom = (height+diameter)/2;
	}
	
	/**
	 * 设置奖品文字
	 */
	public void setText(String[] texts){
		prizeTexts = texts;
		invalidate();
		
	}
	
	/**
	 * 将dp大小转换为像素
	 * 
	 * @param context
	 * @param values
	 * @return
	 */
	public static int dpToPx(Context context, float values) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Adding 0.5 before truncating rounds to nearest: 13dp at density 1.5 gives 19.5 + 0.5, so
		// 20 pixels.
		int dip = (int) (values * metrics.density + 0.5f);
		return dip;
	}
	
	public Bitmap getWheel() {
		return wheel;
	}
	public void setWheel(Bitmap wheel) {
		this.wheel = wheel;
	}
	
	
	
}
