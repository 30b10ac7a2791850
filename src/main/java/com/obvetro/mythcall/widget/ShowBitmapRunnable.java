/*
 * Posted to the UI thread by ImageDownloadCallback to put the downloaded, rounded bitmap on the
 * dialog's card.
 */
package com.obvetro.mythcall.widget;

import android.graphics.Bitmap;

class ShowBitmapRunnable implements Runnable {
	final ImageDownloadCallback callback;
	final Bitmap bitmap;
	ShowBitmapRunnable(ImageDownloadCallback caller, Bitmap bitmap) {
		this.callback = caller;
		this.bitmap = bitmap;
	}
	
	@Override
	public void run() {
		callback.owner.showGoodImage(callback.cornerRadius, callback.backgroundColor, bitmap);
	}

	
}
