/*
 * Draws a rounded progress bar whose fill grows from a minimum length to a target length over two
 * seconds. resetState derives the clamp range, corner radii, paints and rectangles from the
 * current sizes and starts a Scroller from the minimum to the target; configure and setColor
 * change inputs and call it again. The handler polls the Scroller every 50 ms, moving progress and
 * rebuilding the fill rectangles, and onDraw posts a poll whenever none is queued, so the
 * animation runs only once the view is drawn.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * 模拟升级进度条
 */
public class LevelImproveProgress extends View {

	private static final int STATE_IDLE = 0;
	private static final int STATE_RUNNING = 1;

	public static final int DEFAULT_COLOR = 0xFFFBE67B;
	public static final float DEFAULT_SCALE = 2f;
	public static final float DEFAULT_BORDER_WIDTH = 2f;
	public static final float DEFAULT_OFFSET = 0f;
	public static final int DEFAULT_WIDTH = 60;
	public static final int DEFAULT_HEIGHT = 13;

	private Context context;

	// 进度条外部宽高
	private int width, height;
	// 进度条边框宽度
	private float borderWidth;
	// 角弧系数（高度除以该值得到角弧）
	private float scale;

	// 最大值
	private float maxX;
	// 最小值
	private float minX;

	// 进度条背景画笔
	private Paint fillPaint;
	// 边框画笔
	private Paint borderPaint;
	// 进度画笔
	private Paint progressPaint;

	// 进度条背景范围
	private RectF backgroundRect;
	// 外部边框范围
	private RectF outerRect;
	// 进度框范围
	private RectF innerRect;
	// 进度范围
	private RectF progressRect;
	// 角弧
	private float cornerRadius;
	// 进度条角弧
	private float progressCornerRadius;
	// 进度条颜色
	private int color;

	// 目标值
	private float targetValue;
	// 当前值
	private float progress;

	// 控制器
	private Scroller scroller;

	// 动画
	private Handler handler = new Handler() {

		// Message 0 is one animation step; once the Scroller finishes, progress is pinned to the
		// target so the last frame shows the exact value.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (scroller.computeScrollOffset()) {
					updateRects();
					invalidate();
					progress = scroller.getCurrX();
					handler.sendEmptyMessageDelayed(0, 50);
				} else {
					progress = targetValue;
					updateRects();
					invalidate();
					handler.sendEmptyMessageDelayed(1, 50);
				}
			}
		}
	};

	public LevelImproveProgress(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		TypedArray typed = getContext().obtainStyledAttributes(attrs, R.styleable.LevelImproveProgress);

		// Attributes are read by position in the styleable array: 5 width, 4 height, 1 corner
		// scale, 3 border width, 2 target, 0 colour; sizes are in dp and converted to pixels.
		width = dpToPx(this.context, typed.getInt(5, DEFAULT_WIDTH));
		height = dpToPx(this.context, typed.getInt(4, DEFAULT_HEIGHT));
		scale = typed.getFloat(1, DEFAULT_SCALE);
		borderWidth = dpToPx(this.context, typed.getFloat(3, DEFAULT_BORDER_WIDTH));
		targetValue = dpToPx(this.context, typed.getFloat(2, DEFAULT_OFFSET));
		color = typed.getInt(0, DEFAULT_COLOR);

		typed.recycle();

		resetState();
	}

	/**
	 * 更新进度绘制范围
	 */
	public void updateRects() {
		// The right edges follow progress while the left edges stay fixed; the inner outline is
		// inset by one border width and the fill by two.
		innerRect = new RectF(borderWidth, borderWidth, progress - borderWidth,
				height - borderWidth);
		progressRect = new RectF(borderWidth * 2, borderWidth * 2, progress
				- borderWidth * 2, height - borderWidth * 2);
	}

	/**
	 * 重置状态
	 */
	public void resetState() {
		// The fill is never shorter than the bar is tall, so at its minimum it is a rounded cap;
		// the target is clamped between that and the full width. With height 26 px and the default
		// target 0, the target becomes 26 and the Scroller has nothing to move.
		maxX = (float) width;
		minX = (float) height;
		if (targetValue > maxX) {
			targetValue = maxX;
		}
		if (targetValue < minX) {
			targetValue = minX;
		}
		// With the default scale 2 the corner radius is half the height, so the ends are
		// semicircles; 26 px high with 4 px borders gives 13 and (26 - 8) / 2 = 9.
		cornerRadius = height / scale;
		progressCornerRadius = (height - borderWidth * 2) / scale;
		progress = minX;
		updateRects();
		outerRect = new RectF(borderWidth, borderWidth, width - borderWidth,
				height - borderWidth);
		backgroundRect = new RectF(borderWidth, borderWidth, width
				- borderWidth, height - borderWidth);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(UiStyleUtils.withAlpha(0xffffffff, 102));

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xffffffff);
		borderPaint.setStrokeWidth(borderWidth);

		progressPaint = new Paint();
		progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(color);
		progressPaint.setStrokeWidth(borderWidth);

		scroller = new Scroller(context);
		// Progress restarts at minX on every call, so changing the colour replays the animation.
		scroller.startScroll((int) minX, 0, (int) targetValue - (int) minX, 0, 2000);
	}

	/**
	 * 重新配置并重置进度
	 * 
	 * @param w
	 *            进度外部宽度
	 * @param h
	 *            进度外部高度
	 * @param thickness
	 *            进度边框宽度
	 * @param offset
	 *            进度目标值
	 * @param color
	 *            进度颜色
	 */
	public void configure(float w, float h, float thickness, float offset, int color) {
		// All four sizes are given in dp; scale keeps its current value.
		targetValue = dpToPx(this.context, offset);
		width = dpToPx(this.context, w);
		height = dpToPx(this.context, h);
		borderWidth = dpToPx(this.context, thickness);
		targetValue = dpToPx(this.context, offset);
		this.color = color;
		resetState();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 绘制进度条背景
		canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius,
				fillPaint);
		// 绘制外部边框
		canvas.drawRoundRect(outerRect, cornerRadius, cornerRadius,
				borderPaint);
		// 绘制内部边框
		canvas.drawRoundRect(innerRect, cornerRadius, cornerRadius,
				borderPaint);
		// 绘制进度
		canvas.drawRoundRect(progressRect, progressCornerRadius,
				progressCornerRadius, progressPaint);

		// Starts polling when no step is queued, which also restarts it after a run has ended.
		if (!handler.hasMessages(0))
			handler.sendEmptyMessage(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	// 设置进度颜色
	public void setColor(int color) {
		this.color = color;
		resetState();
		invalidate();
	}

	/**
	 * Rounds half up: 13 dp at density 1.5 is 19.5 + 0.5, truncated to 20 px.
	 */
	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
