/*
 * A BitmapDrawable whose draw logs any exception thrown while drawing instead of letting it reach
 * the caller.
 */
package com.obvetro.mythcall.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class SafeBitmapDrawable extends BitmapDrawable {

	public SafeBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
	 @Override
	 public void draw (Canvas canvas){
		 try {
			super.draw(canvas);
		} catch (Exception e) {
			AppLogger.error("other","",e);
		}
	 }

}
