/*
 * Reads a dimension resource through the application context, already converted to pixels for the
 * current display.
 */
package com.obvetro.mythcall.utils;

import com.obvetro.mythcall.ui.MyApplication;

public class ResUtils {

	/** The dimension resource in pixels. */
	public static float getDimension(int resId) {
		return MyApplication.getAppContext().getResources().getDimension(resId);
	}
}
