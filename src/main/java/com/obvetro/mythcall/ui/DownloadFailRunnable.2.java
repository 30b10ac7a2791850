package com.obvetro.mythcall.ui;

/**
 * Runs on the UI thread; a failed download hides the floating ad.
 */
class DownloadFailRunnable implements Runnable{
	final ImageDownloadCallback owner;
	DownloadFailRunnable(ImageDownloadCallback owner){
		this.owner = owner;
	}
	
	@Override
	public void run(){
		owner.activity.hideFloatAd();
	}
}
