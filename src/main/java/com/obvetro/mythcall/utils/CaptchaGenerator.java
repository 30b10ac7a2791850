/*
 * Draws a four-letter lowercase captcha into a 480x100 bitmap and keeps the code for later
 * checking through getCode. createImage generates the code, then gives each letter a random
 * colour, boldness and skew, advancing the pen before drawing it, and finally adds three random
 * lines. One lazily created shared instance holds the code, the Random, the reused StringBuilder
 * and the pen coordinates, so every call works on that shared state.
 */
package com.obvetro.mythcall.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class CaptchaGenerator {
	// 验证码组成元素
	private static final char[] ALPHABET = new char[] { 'a', 'b', 'c', 'd',
			'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
			'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
	// 验证码位数
	private static final int CODE_LENGTH = 4;

	private static CaptchaGenerator instance;

	private StringBuilder sb = new StringBuilder();

	public static CaptchaGenerator getInstance() {
		if (instance == null) {
			instance = new CaptchaGenerator();
		}
		return instance;
	}

	private Random random = new Random();

	private String code;

	/**
	 * Null until the first createImage; calling generateCode alone does not change it.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * 创建验证码图片
	 */
	public Bitmap createImage() {
		// 验证码图片中的x坐标和y坐标
		x = 0;
		y = 0;
		final int textSize = 60;// 验证码字体大小
		final int lineCount = 3;// 干扰线数量

		Bitmap bitmap = Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		code = generateCode();

		final int bgColor = 0xfff4f4f4;
		canvas.drawColor(bgColor);

		Paint paint = new Paint();

		/**
		 * 配置画笔参数
		 */
		paint.setTextSize(textSize);

		for (int i = 0; i < code.length(); i++) {
			randomTextStyle(paint);
			randomPadding();
			canvas.drawText(code.charAt(i) + "", x, y, paint);
		}
		/**
		 * 绘制干扰线
		 */
		for (int i = 0; i < lineCount; i++) {
			drawLine(canvas, paint);
		}

		canvas.save();// 保存

		canvas.restore();

		return bitmap;
	}

	/**
	 * 随机生成验证码
	 */
	public String generateCode() {
		// sb is shared with randomColor; the code string is copied out before any colour is drawn,
		// so the reuse cannot alter it.
		sb.delete(0, sb.length());
		for (int i = 0; i < CODE_LENGTH; i++) {
			sb.append(ALPHABET[random.nextInt(ALPHABET.length)]);
		}
		return sb.toString();
	}

	private static final int X_STEP_MIN = 40;
	private static final int X_STEP_RANGE = 30;
	private static final int BASE_Y = 70;
	private static final int Y_RANGE = 15;
	private int x;
	private int y;

	// 随机生成坐标
	private void randomPadding() {
		// Each letter lands 40 to 69 px right of the previous one, so four letters end at most at
		// x 276, inside the 480 px width. The baseline y is 70 to 84.
		x += random.nextInt(X_STEP_RANGE) + X_STEP_MIN;
		y = BASE_Y + random.nextInt(Y_RANGE);
	}

	// 随机生成颜色
	private int randomColor() {
		sb.delete(0, sb.length());
		for (int i = 0; i < 3; i++) {
			// nextInt(255) gives 0 to 254 per channel, padded to two hex digits, so "#rrggbb"
			// parses as an opaque colour.
			String haxString = Integer.toHexString(random.nextInt(255));
			if (haxString.length() == 1) {
				haxString = "0" + haxString;
			}
			sb.append(haxString);
		}
		return Color.parseColor("#" + sb.toString());
	}

	/**
	 * 配置文字风格
	 */
	private void randomTextStyle(Paint paint) {
		int color = randomColor();
		paint.setColor(color);
		paint.setFakeBoldText(random.nextBoolean());// true为粗体，false为非粗体
		// The skew is one of -1.0 to 1.0 in steps of 0.1.
		float skewX = random.nextInt(11) / 10f;
		skewX = random.nextBoolean() ? skewX : -skewX;
		paint.setTextSkewX(skewX); // float类型参数，负数表示右斜，正数表示左斜
	}

	/**
	 * 绘制干扰线
	 */
	private void drawLine(Canvas canvas, Paint paint) {
		int color = randomColor();
		int startX = random.nextInt(IMAGE_WIDTH);
		int startY = random.nextInt(IMAGE_HEIGHT);
		int stopX = random.nextInt(IMAGE_WIDTH);
		int stopY = random.nextInt(IMAGE_HEIGHT);
		paint.setStrokeWidth(1);
		paint.setColor(color);
		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}

	/**
	 * These must match the bitmap size in createImage, which repeats the numbers as literals.
	 */
	private static final int IMAGE_WIDTH = 480;
	private static final int IMAGE_HEIGHT = 100;
}
