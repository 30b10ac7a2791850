/*
 * Decodes the downloaded ad image as a scaled bitmap. If decoding succeeds and the application
 * channel is not one fixed value, it shows the activity's floating ad with that bitmap.
 */
package com.obvetro.mythcall.ui;

import android.graphics.Bitmap;

import com.obvetro.mythcall.utils.UiStyleUtils;

class DownloadSuccessRunnable implements Runnable{
	final ImageDownloadCallback owner;
	final String filePath;
	
	DownloadSuccessRunnable(ImageDownloadCallback owner, String filePath){
		this.owner = owner;
		this.filePath = filePath;
	}
	
	@Override
	public void run() {
		Bitmap scaleBit = UiStyleUtils.loadScaledFileBitmap(filePath, owner.activity);
		if(scaleBit !=  null && !MyApplication.getInstance().getChannel().equals("\u5c0f\u7c73")){
			// 下载图片成功后再显示悬浮窗广告
			owner.activity.showFloatAd(owner.imageView, owner.url, scaleBit);
		}
	}
}
