/*
 * Holds one advert entry: names, text, an icon URL and its loaded Bitmap, with reward minutes kept
 * as a string. Instances sort so that larger rewards come first.
 */
package com.obvetro.mythcall.models;

import android.graphics.Bitmap;

public class AdvertInfo implements Comparable<AdvertInfo> {
	public static final String SOURCE_WANPU = "wanpu";
	public static final String SOURCE_DIANLE = "dianle";
	private String appName;
	private String appAd;
	private String appIconUrl;
	private String rewardMins;
	private String adId;
	private String adSource;
	private Bitmap appIcon;

	/**
	 * Parses both rewardMins strings as integers and orders them in descending order. With 30 here
	 * and 10 in another, the result is -1, so the 30-minute advert sorts first. A null or
	 * non-numeric value on either side throws NumberFormatException.
	 */
	@Override
	public int compareTo(AdvertInfo another) {
		int tempM = Integer.valueOf(another.getRewardMins());
		if (Integer.valueOf(rewardMins) < tempM)
			return 1;
		else if (Integer.valueOf(rewardMins) > tempM)
			return -1;
		else
			return 0;
	}

	public String getAdId() {
		return adId;
	}

	public String getAdSource() {
		return adSource;
	}

	public String getAppAd() {
		return appAd;
	}

	public Bitmap getAppIcon() {
		return appIcon;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public String getAppName() {
		return appName;
	}

	public String getRewardMins() {
		return rewardMins;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setAdSource(String adSource) {
		this.adSource = adSource;
	}

	public void setAppAd(String appAd) {
		this.appAd = appAd;
	}

	public void setAppIcon(Bitmap appIcon) {
		this.appIcon = appIcon;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setRewardMins(String rewardMins) {
		this.rewardMins = rewardMins;
	}

}
