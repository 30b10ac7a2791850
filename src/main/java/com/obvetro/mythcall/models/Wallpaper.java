/*
 * Describes one wallpaper image by its path, a shown flag, the time it was added and a position
 * index, and sorts wallpapers oldest first by addTime.
 */
package com.obvetro.mythcall.models;

import android.text.TextUtils;

import java.io.Serializable;

public class Wallpaper implements Serializable, Comparable<Wallpaper> {

	private static final long serialVersionUID = 1L;

	private String path;
	private boolean isShown;
	private long addTime;
	/**
	 * Not set by the constructor, so it stays 0 until setIndex is called.
	 */
	private int index; // 位置索引

	public Wallpaper(String path, boolean isShown, long addTime) {
		super();
		this.path = path;
		this.isShown = isShown;
		this.addTime = addTime;
	}

	public long getAddTime() {
		return addTime;
	}

	public int getIndex() {
		return index;
	}

	public String getPath() {
		return path;
	}

	public boolean isShown() {
		return isShown;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setShown(boolean isShown) {
		this.isShown = isShown;
	}

	@Override
	public String toString() {
		// TextUtils.isEmpty is also true for null, so a null path prints as empty text rather than
		// "null".
		return "Wallpaper [path=" + (TextUtils.isEmpty(path) ? "" : path)
				+ ", isShown=" + isShown + ", addTime=" + addTime + ", index="
				+ index + "]";
	}

	/**
	 * Orders by addTime only, e.g. 5 against 9 gives -1. Path, index and the shown flag are
	 * ignored, so two wallpapers with equal times compare as 0.
	 */
	@Override
	public int compareTo(Wallpaper another) {
		if (this.addTime - another.addTime > 0) {
			return 1;
		}
		if (this.addTime - another.addTime < 0) {
			return -1;
		}
		return 0;
	}

}
