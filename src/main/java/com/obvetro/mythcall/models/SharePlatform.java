/*
 * One share target with its name, icon resource id and sort priority.
 */
package com.obvetro.mythcall.models;

/**
 * A share target in the share popup; sorts by priority, lowest first.
 */
public class SharePlatform implements Comparable<SharePlatform> {
	private String name;
	private int resId;
	private int priority;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Compares priorities directly rather than subtracting them, so extreme values cannot
	 * overflow; priority 1 against 3 gives -1, and equal priorities give 0.
	 */
	@Override
	public int compareTo(SharePlatform another) {
		return priority < another.priority ? -1 : (priority == another.priority ? 0 : 1);
	}
}
