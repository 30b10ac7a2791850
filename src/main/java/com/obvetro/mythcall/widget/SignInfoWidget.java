/*
 * Draws a seven-day sign-in row: a track line, seven numbered dots coloured up to currentStep, a
 * white knob behind the current dot, and a "+bonus" under each dot, with the seventh showing
 * lastBonus and a unit label. The constructor takes the state from XML, initPaints derives every
 * pixel size and paint from dp, and onMeasure reports that fixed size. setStatus and the colour
 * setters replace the fields and invalidate, so onDraw redraws from them.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.mythcall.R;

/*
 * 签到进度条控件
 */
public class SignInfoWidget extends View {
	/**
	 * Fallbacks for attributes absent from XML.
	 */
	private int defaultCurrent = 0;
	private int defaultBonus = 3;
	private int defaultLastBonus = 20;
	private int defaultColor = 0xFFD7DA43;
	private boolean defaultChecked = false;

	private Context context;
	private int currentStep;
	private int bonus;
	private int lastBonus;
	private boolean checkedToday;
	private int color;

	/**
	 * Also used as the knob radius and as the x of the first dot's centre.
	 */
	private int centerY;  // px
	private int dotRadius;   // px
	private int spacing;     //圆点间距, px
	private int plusSpacing;  //圆点与数字行的间距
	private int viewWidth;   // px
	private int viewHeight;  // px

	private Paint activePaint;
	private Paint inactivePaint;
	private Paint trackPaint;
	private Paint numberPaint;
	private Paint labelPaint;
	private Paint unitPaint;
	private Paint knobPaint;

	public SignInfoWidget(Context context, AttributeSet atts) {
		super(context, atts);
		this.context = context;
		TypedArray attributes = getContext().obtainStyledAttributes(atts, R.styleable.SignInfoWidget);
		currentStep = attributes.getInt(2, defaultCurrent);
		bonus = attributes.getInt(1, defaultBonus);
		lastBonus = attributes.getInt(0, defaultLastBonus);
		checkedToday = attributes.getBoolean(4, defaultChecked);
		color = attributes.getInt(3, defaultColor);

		attributes.recycle();

		initPaints();
	}

	public void setColor2(int color) {
		this.color = color;
		// Only dots already reached use activePaint, so only those change colour.
		activePaint.setColor(color);
		invalidate();
	}

	public void setThemeColor(int color) {
		setColor2(color);
	}

	public void setSignInfo(int currentStep, int bonus, int lastBonus, boolean checkedToday) {
		setStatus(currentStep, bonus, lastBonus, checkedToday);
	}

	public void initPaints() {
		// 数字预估宽度, 圆心驱动宽度, 圆点半径, 圆点之间直接的间距
		centerY = dpToPx(context, 16);
		dotRadius = dpToPx(context, 13);
		spacing = dpToPx(context, 8);
		plusSpacing = dpToPx(context, 12);
		// At density 1: seven dots of 26, seven gaps of 8, an inset of 3 and 25 extra give 266 px;
		// the height is 32 + 12 + 15 = 59 px.
		viewWidth = 7 * 2 * dotRadius + spacing * 7 + (centerY - dotRadius)
				+ dpToPx(context, 25);
		viewHeight = centerY * 2 + plusSpacing + dpToPx(context, 15);

		activePaint = new Paint();
		activePaint.setColor(color);
		activePaint.setAntiAlias(true);

		knobPaint = new Paint();
		knobPaint.setColor(0xFFFFFFFF);
		knobPaint.setAntiAlias(true);

		inactivePaint = new Paint();
		inactivePaint.setColor(0xFFCCCCCC);
		inactivePaint.setAntiAlias(true);

		numberPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		numberPaint.setColor(context.getResources().getColor(R.color.Black));
		numberPaint.setTextSize(dpToPx(context, 15));
		numberPaint.setAntiAlias(true);
		numberPaint.setTextAlign(Paint.Align.CENTER);
		numberPaint.setTypeface(Typeface
				.createFromAsset(context.getAssets(), "shuzi.ttf"));

		unitPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		unitPaint.setColor(context.getResources().getColor(R.color.Black));
		unitPaint.setTextSize(dpToPx(context, 10));
		unitPaint.setAntiAlias(true);
		unitPaint.setTextScaleX(1.1f);
		unitPaint.setTextAlign(Paint.Align.CENTER);

		labelPaint = new Paint();
		labelPaint.setColor(0xFFFFFFFF);
		labelPaint.setTextSize(dpToPx(context, 20));
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTypeface(Typeface
				.createFromAsset(context.getAssets(), "shuzi.ttf"));

		trackPaint = new Paint();
		trackPaint.setColor(0x88FFFFFF);
		trackPaint.setStrokeWidth(dpToPx(context, 3));
		trackPaint.setAntiAlias(true);
	}

	public void setStatus(int currentStep, int bonus, int lastBonus,
			boolean checkedToday) {
		this.currentStep = currentStep;
		this.bonus = bonus;
		this.lastBonus = lastBonus;
		this.checkedToday = checkedToday;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 主体线
		canvas.drawLine(centerY - dotRadius, centerY, 2 * dotRadius * 7 + 6
				* spacing, centerY, trackPaint);// 总共7天

		// 进度白色条
		float param_start = centerY- dotRadius + dotRadius + (checkedToday ? currentStep - 1 : currentStep) * (2 * dotRadius + spacing);

		// Radius centerY is larger than dotRadius, so a white rim shows around that dot.
		canvas.drawCircle(param_start, centerY, centerY, knobPaint);
		for (int i = 1; i <= 7; i++) {
			int dotX = centerY + (i-1) * (2 * dotRadius + spacing);
			canvas.drawCircle(dotX, centerY, dotRadius, i <= currentStep ? activePaint : inactivePaint);
			if (!checkedToday && i == currentStep + 1) {
				canvas.drawText(String.valueOf(i), dotX,
						centerY + dpToPx(context, 5), labelPaint);
			} else {
				canvas.drawText(String.valueOf(i), dotX,
						centerY + dpToPx(context, 5), labelPaint);
			}

			// Baseline of the reward row under the dots, 49 px at density 1.
			int numberY = centerY * 2 + plusSpacing + dpToPx(context, 5);

			if (i != 7) {
				// numberPaint is shared by both parts of each reward, so size, alignment and
				// typeface are reset before each draw: the small "+" ends at dotX and the number
				// starts there, which centres "+3" on the dot.
				numberPaint.setTextAlign(Paint.Align.RIGHT);
				numberPaint.setTextSize(dpToPx(context, 9));
				numberPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
						Typeface.NORMAL));
				canvas.drawText("+", dotX, numberY, numberPaint);
				numberPaint.setTextAlign(Paint.Align.LEFT);
				numberPaint.setTextSize(dpToPx(context, 15));
				numberPaint.setTypeface(Typeface.createFromAsset(
						context.getAssets(), "shuzi.ttf"));
				canvas.drawText(String.valueOf(bonus), dotX, numberY, numberPaint);
			} else {
				// The last reward is drawn in orange. numberPaint is set back to black afterwards,
				// because the paint keeps this colour into later frames.
				numberPaint.setColor(0xFFFF8924);
				numberPaint.setTextAlign(Paint.Align.RIGHT);
				numberPaint.setTextSize(dpToPx(context, 9));
				numberPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
						Typeface.NORMAL));
				canvas.drawText("+", dotX, numberY, numberPaint);
				numberPaint.setTextAlign(Paint.Align.LEFT);
				numberPaint.setTextSize(dpToPx(context, 15));
				numberPaint.setTypeface(Typeface.createFromAsset(
						context.getAssets(), "shuzi.ttf"));
				canvas.drawText(String.valueOf(lastBonus), dotX, numberY, numberPaint);
				numberPaint.setColor(context.getResources().getColor(R.color.Black));
				// The unit text is centred to the right of the seventh reward, at 220 + 16 + 8 +
				// 10 = 254 px at density 1.
				canvas.drawText(context.getString(R.string.sign_minute), dotX+this.centerY+this.spacing + dpToPx(context, 10), numberY, unitPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Fixed size from initPaints, whatever the parent allows.
		setMeasuredDimension(viewWidth, viewHeight);
	}

	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounded to nearest by adding 0.5 before truncation: 13 dp at density 1.5 is 19.5, giving
		// 20.
		return (int) (dp * density + 0.5f);
	}

}
