/*
 * Posted to the UI thread after a failed download to draw the text card from the values the
 * callback saved.
 */
package com.obvetro.mythcall.widget;

class ShowTextRunnable implements Runnable {
	final ImageDownloadCallback callback;
	ShowTextRunnable(ImageDownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.owner.showGoodInfo(callback.cornerRadius, callback.backgroundColor, callback.goodName, callback.goodTypeCode, callback.goodValue, callback.goodUnit, callback.goodTypeDes);
	}
}
