package com.obvetro.mythcall.utils;

import android.graphics.Color;

import java.util.Arrays;

public class ColorUtils {

	// RGB -> HSV
	/*
	 * 取RGB值中最大和最小值的差值，再除以 RGB最大值，得到饱和度 S 色相H 那个值最大则为相应的此三原色所在的区域
	 * @param R [0-255] 红色分量
	 * @param G [0-255] 绿色分量
	 * @param B [0-255] 蓝色分量
	 * @return float[] 返回处理后的色相H[0-360]、饱和度S[0-1]、 明度V[0-1]
	 */
	public static float[] rgbToHsv(int r, int g, int b) {
		int[] rgbs = new int[] { r, g, b };
		Arrays.sort(rgbs);
		int V = rgbs[2];
		int lowerBound = rgbs[0];
		float S = V == 0 ? 0 : (V - lowerBound) / (float) V;
		float H;
		// A grey input, with all components equal, gets hue 0.
		if (V == lowerBound) {
			H = 0;
		} else if (V == r && g >= b) { // 最大的是r，且g>=b
			H = 60 * (g - b) / (float) (V - lowerBound) + 0;
		} else if (V == r && g < b) {// 最大的是r,且g<b
			H = 60 * (g - b) / (float) (V - lowerBound) + 360;
		} else if (V == g) { // 最大的是g
			H = 60 * (b - r) / (float) (V - lowerBound) + 120;
		} else if (V == b) { // 最大的是b
			H = 60 * (r - g) / (float) (V - lowerBound) + 240;
		} else {// 异常情况
			H = 0;
		}
		return new float[] { H, S, V / 255f };
	}

	/*
	 * 由Hi的取值[0-5]、小数部分F以及p、q、t三个变量计算RGB
	 * 
	 * @param h 色相H[0-360]
	 * 
	 * @param s 饱和度S[0-1]
	 * 
	 * @param v 明度V[0-1]
	 * 
	 * @return int[] 返回处理后的红色分量R[0-255]、 绿色分量G[0-255]以及蓝色分量B[0-255]
	 */

	// HSV -> RGB

	public static int[] hsvToRgb(float h, float s, float v) {
		// "% 6" maps h=360 back to sector 0. f is the position within the 60-degree sector; for
		// example, h=90 gives hi=1 and f=0.5.
		int hi = (int) ((h / 60) % 6);
		float f = (h / 60) - hi;
		float p = v * (1 - s);
		float q = v * (1 - f * s);
		float t = v * (1 - (1 - f) * s);
		float R, G, B;
		switch (hi) {
		case 0:
			R = v;
			G = t;
			B = p;
			break;
		case 1:
			R = q;
			G = v;
			B = p;
			break;
		case 2:
			R = p;
			G = v;
			B = t;
			break;
		case 3:
			R = p;
			G = q;
			B = v;
			break;
		case 4:
			R = t;
			G = p;
			B = v;
			break;
		case 5:
			R = v;
			G = p;
			B = q;
			break;
		default:
			// 异常
			R = 0;
			G = 0;
			B = 0;
			break;
		}

		// Components are truncated, not rounded; for example, 0.5 becomes 127.
		return new int[] { (int) (R * 255.0), (int) (G * 255.0), (int) (B * 255.0) };
	}

	/**
	 * 按进度在两种颜色之间线性插值，结果不透明
	 * 
	 * @param progress 插值进度[0-1]
	 * @param from 起始颜色
	 * @param to 目标颜色
	 * @return 插值后的颜色
	 */
	public static int interpolateColor(float progress, int from, int to) {
		int fromRed = Color.red(from);
		int fromBlue = Color.blue(from);
		int fromGreen = Color.green(from);
		int toRed = Color.red(to);
		int toBlue = Color.blue(to);
		// Adding 0.5 rounds each channel; for example, progress 0.5 from 0 to 255 gives 128. The
		// alpha of from and to is ignored.
		return Color.argb(255, (int) (fromRed + ((toRed - fromRed) * progress + 0.5)),
				(int) (fromGreen + ((Color.green(to) - fromGreen) * progress + 0.5)),
				(int) (fromBlue + ((toBlue - fromBlue) * progress + 0.5)));
	}

}
