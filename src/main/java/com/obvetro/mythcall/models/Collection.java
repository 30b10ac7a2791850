/*
 * Holds one saved page entry (title, URL, save time, path and several int display flags) and
 * orders entries with the greatest saveTime string first.
 */
package com.obvetro.mythcall.models;

public class Collection implements Comparable<Collection> {
	private String netTitle, netUrl, saveTime, path;
	/**
	 * showAdds starts at 0 and adjustSize at 1, while the two hide flags default to 0 as unset int
	 * fields.
	 */
	private int hideTopAndroid, hideBottomAndroid, showAdds = 0, adjustSize = 1;

	/**
	 * Compares saveTime strings lexicographically and inverts the result, so "b" sorts before "a".
	 * This matches chronological order only when every save time uses one fixed-width,
	 * most-significant-first format. A null saveTime on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(Collection another) {
		String ano = another.getSaveTime();
		if (saveTime.compareTo(ano) > 0)
			return -1;
		else if (saveTime.compareTo(ano) == 0)
			return 0;
		else
			return 1;
	}

	public int getAdjustSize() {
		return adjustSize;
	}

	public int getHideBottomAndroid() {
		return hideBottomAndroid;
	}

	public int getHideTopAndroid() {
		return hideTopAndroid;
	}

	public String getNetTitle() {
		return netTitle;
	}

	public String getNetUrl() {
		return netUrl;
	}

	public String getPath() {
		return path;
	}

	public String getSaveTime() {
		return saveTime;
	}

	public int getShowAdds() {
		return showAdds;
	}

	public void setAdjustSize(int adjustSize) {
		this.adjustSize = adjustSize;
	}

	public void setHideBottomAndroid(int hideBottomAndroid) {
		this.hideBottomAndroid = hideBottomAndroid;
	}

	public void setHideTopAndroid(int hideTopAndroid) {
		this.hideTopAndroid = hideTopAndroid;
	}

	public void setNetTitle(String netTitle) {
		this.netTitle = netTitle;
	}

	public void setNetUrl(String netUrl) {
		this.netUrl = netUrl;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSaveTime(String saveTime) {
		this.saveTime = saveTime;
	}

	public void setShowAdds(int showAdds) {
		this.showAdds = showAdds;
	}

	@Override
	public String toString() {
		return "Collection [netTitle=" + netTitle + ", netUrl=" + netUrl
				+ ", saveTime=" + saveTime + ", path=" + path
				+ ", hideTopAndroid=" + hideTopAndroid + ", hideBottomAndroid="
				+ hideBottomAndroid + ", showAdds=" + showAdds + "]";
	}

}
