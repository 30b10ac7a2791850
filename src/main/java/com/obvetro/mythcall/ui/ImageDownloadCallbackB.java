/*
 * Downloader callback that puts a downloaded image into an ImageView. On success, the saved file
 * is decoded at a scaled size on the calling thread, and only setImageBitmap is posted to the UI
 * thread. On failure, the fallback bitmap passed to the constructor is shown instead. Start and
 * progress events are ignored.
 */
package com.obvetro.mythcall.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.ThreadManager;
import com.obvetro.mythcall.utils.UiStyleUtils;

class ImageDownloadCallbackB implements Downloader.DownloadCallback {

	ImageDownloadCallbackB(ActivityWo.DataHandler dataHandler,ActivityWo activity, ImageView imageView,Bitmap mBitmap) {
		this.dataHandler = dataHandler;
		this.activity = activity;
		this.imageView = imageView;
		this.mBitmap = mBitmap;
	}

	@Override
	public void downloadProgress(long progress, long total) {

	}

	@Override
	public void downloadStart(long total) {

	}

	@Override
	public void downloadSuc(final String savePath, String url) 
	{
		// Decoding happens before posting, so no file work runs on the UI thread.
		final Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(savePath,
				activity.getActivity());
		ThreadManager.getInstance().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				imageView.setImageBitmap(bitmap);
			}
		});
	}

	@Override
	public void downloadFail(String url, String error) 
	{
		ThreadManager.getInstance().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// mBitmap is the fallback image chosen by the caller.
				imageView.setImageBitmap(mBitmap);
			}
		});
	}

	final ActivityWo.DataHandler dataHandler;
	final ActivityWo activity;
	final ImageView imageView;
	final Bitmap mBitmap;
}
