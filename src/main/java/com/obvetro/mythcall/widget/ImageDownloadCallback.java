/*
 * Carries a GoodExchangeDialog and the details of its card through an image download. On success
 * it decodes and rounds the bitmap in the callback, then posts it to the UI thread to be shown. On
 * failure it posts the text card instead.
 */
package com.obvetro.mythcall.widget;

import android.graphics.Bitmap;

import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.UiStyleUtils;

class ImageDownloadCallback implements Downloader.DownloadCallback {
	final int cornerRadius;
	final int backgroundColor;
	final String goodName;
	final String goodTypeCode;
	final String goodValue;
	final String goodUnit;
	final String goodTypeDes;
	
	@Override
	public void downloadStart(long totalLength) {
		
	}

	@Override
	public void downloadSuc(String localFileName, String canonicalUrl) {
		// Decoding and rounding happen in the callback; views are only touched inside the
		// runnables posted with runOnUiThread.
		Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(localFileName, owner.activity);
		// Uses the same corner radius as the text card, so both forms of the card have matching
		// corners.
		bitmap = UiStyleUtils.roundCornerBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), cornerRadius);
		owner.activity.runOnUiThread(new ShowBitmapRunnable(this, bitmap));
	}

	@Override
	public void downloadFail(String canonicalUrl, String reason) {
		// On failure, the stored values are used so the good is still shown as text.
		owner.activity.runOnUiThread(new ShowTextRunnable(this));
	}

	@Override
	public void downloadProgress(long totalLength, long currentLength) {
		
	}

	final GoodExchangeDialog owner;
	ImageDownloadCallback(GoodExchangeDialog owner,int radius, int color,
			String goodName, String goodType, String goodValue,
			String goodUnit, String goodTypeDes) {
		this.owner = owner;
		this.cornerRadius = radius;
		this.backgroundColor = color;
		this.goodName = goodName;
		this.goodTypeCode = goodType;
		this.goodValue = goodValue;
		this.goodUnit = goodUnit;
		this.goodTypeDes = goodTypeDes;
	}

}
