/*
 * Receives download events for one ad image on behalf of an EarnCallFareActivity and keeps the
 * target ImageView and URL for later use. On success it posts DownloadSuccessRunnable with the
 * file path to the UI thread. On failure it posts AdImageFailRunnable. It ignores start and
 * progress events.
 */
package com.obvetro.mythcall.ui;

import android.widget.ImageView;

import com.obvetro.mythcall.utils.Downloader;

class ImageDownloadCallback implements Downloader.DownloadCallback {
	final EarnCallFareActivity activity;
	final ImageView imageView;
	final String url;
	
	ImageDownloadCallback(EarnCallFareActivity activity, ImageView imageView, String url) {
		this.activity = activity;
		this.imageView = imageView;
		this.url = url;
	}
	
	@Override
	public void downloadSuc(final String filePath, String url) {
 		activity.runOnUiThread(new DownloadSuccessRunnable(this, filePath));
	}

	@Override
	public void downloadStart(long fileSize) {}

	@Override
	public void downloadProgress(long loadedSize, long fileSize) {}

	@Override
	public void downloadFail(String filePath, String url) {
		activity.runOnUiThread(new AdImageFailRunnable(this));
	}
	
}
