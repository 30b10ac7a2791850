/*
 * Serializable item record whose string fields fall back to fixed defaults. Each of their setters
 * replaces null or empty input with the matching _def constant. compareTo orders items by numeric
 * level ascending, then type ascending, then priority descending, so all three strings must parse
 * as integers. showAdd and updateTime have no defaults and are stored as given.
 */
package com.obvetro.mythcall.models;

import android.text.TextUtils;

import java.io.Serializable;

public class FindItem implements Serializable, Comparable<FindItem> {
	private static final long serialVersionUID = 1L;

	/**
	 * The hide flags default to "0".
	 */
	public static final String hideBottomAndroid_def = "0";
	public static final String hideTopAndroid_def = "0";

	/**
	 * Numeric values are kept as strings. "-1" is their default and parses like any other value in
	 * compareTo.
	 */
	public static final String type_def = "-1";
	public static final String priority_def = "-1";
	public static final String level_def = "-1";
	public static final String itemId_def = "-1";
	public static final String parentItemId_def = "-1";
	public static final String name_def = "";
	public static final String shortDescription_def = "";
	public static final String imgUrl_def = "";
	public static final String linkUrl_def = "";
	public static final String clientNativeName_def = "";

	private String type = type_def;
	private String priority = priority_def;
	private String level = level_def;
	private String itemId = itemId_def;
	private String parentItemId = parentItemId_def;
	private String name = name_def;
	private String shortDescription = shortDescription_def;
	private String imgUrl = imgUrl_def;
	private String linkUrl = linkUrl_def;
	private String clientNativeName = clientNativeName_def;
	private String hideTopAndroid = hideTopAndroid_def;
	private String hideBottomAndroid = hideBottomAndroid_def;
	/**
	 * false until setShowAdd is called.
	 */
	private boolean showAdd;
	private String updateTime;

	public void setClientNativeName(String clientNativeName) {
		// TextUtils.isEmpty is true for both null and "", so these setters never store null.
		this.clientNativeName = TextUtils.isEmpty(clientNativeName) ? clientNativeName_def : clientNativeName;
	}

	public void setHideBottomAndroid(String hideBottomAndroid) {
		this.hideBottomAndroid = TextUtils.isEmpty(hideBottomAndroid) ? hideBottomAndroid_def : hideBottomAndroid;
	}

	public void setHideTopAndroid(String hideTopAndroid) {
		this.hideTopAndroid = TextUtils.isEmpty(hideTopAndroid) ? hideTopAndroid_def : hideTopAndroid;
	}
	
	public void setImgUrl(String imgUrl) {
		this.imgUrl = TextUtils.isEmpty(imgUrl) ? imgUrl_def : imgUrl;
	}

	public void setItemId(String itemId) {
		this.itemId = TextUtils.isEmpty(itemId) ? itemId_def : itemId;
	}

	public void setLevel(String level) {
		this.level = TextUtils.isEmpty(level) ? level_def : level;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = TextUtils.isEmpty(linkUrl) ? linkUrl_def : linkUrl;
	}

	public void setName(String name) {
		this.name = TextUtils.isEmpty(name) ? name_def : name;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = TextUtils.isEmpty(parentItemId) ? parentItemId_def : parentItemId;
	}

	public void setPriority(String priority) {
		this.priority = TextUtils.isEmpty(priority) ? priority_def : priority;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = TextUtils.isEmpty(shortDescription) ? shortDescription_def : shortDescription;
	}

	public void setType(String type) {
		this.type = TextUtils.isEmpty(type) ? type_def : type;
	}

	@Override
	public int compareTo(FindItem f) {
		// parseInt throws NumberFormatException for non-numeric text; the "-1" defaults always
		// parse. A lower level sorts first: this level 1 against another's 2 returns -1.
		int level1 = Integer.parseInt(f.getLevel());
		int level2 = Integer.parseInt(level);
		if (level2 < level1) {
			return -1;
		} else if (level2 > level1) {
			return 1;
		}

		// Type is consulted only when the levels are equal, and a lower type sorts first.
		int type1 = Integer.parseInt(f.getType());
		int type2 = Integer.parseInt(type);
		if (type2 < type1) {
			return -1;
		} else if (type2 > type1) {
			return 1;
		}

		// The signs are reversed here, so a higher priority sorts first: this priority 5 against
		// another's 3 returns -1.
		int priority1 = Integer.parseInt(f.getPriority());
		int priority2 = Integer.parseInt(priority);
		if (priority2 < priority1) {
			return 1;
		} else if (priority2 > priority1) {
			return -1;
		}

		// Zero whenever level, type and priority all match, regardless of name or itemId. Sorted
		// sets therefore treat such items as duplicates.
		return 0;
	}
	
	

	public String getClientNativeName() {
		return clientNativeName;
	}

	public String getHideBottomAndroid() {
		return hideBottomAndroid;
	}


	public String getHideTopAndroid() {
		return hideTopAndroid;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getItemId() {
		return itemId;
	}

	public String getLevel() {
		return level;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getName() {
		return name;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public String getPriority() {
		return priority;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getType() {
		return type;
	}

	/**
	 * null until setUpdateTime is called.
	 */
	public String getUpdateTime() {
		return updateTime;
	}
	
	public void setShowAdd(boolean showAdd) {
		this.showAdd = showAdd;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * Reads the flag set by setShowAdd.
	 */
	public boolean showAdd() {
		return showAdd;
	}
	
}
