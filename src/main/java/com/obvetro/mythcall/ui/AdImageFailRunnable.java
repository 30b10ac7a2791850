/*
 * Hides the owning activity's floating ad once its ad image download has failed.
 */
package com.obvetro.mythcall.ui;

class AdImageFailRunnable implements Runnable{
	final ImageDownloadCallback owner;
	AdImageFailRunnable(ImageDownloadCallback owner){
		this.owner = owner;
	}
	
	@Override
	public void run(){
		owner.activity.hideFloatAd();
	}
}
