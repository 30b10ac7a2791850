/*
 * Parses one news item from JSON in resolve and picks a layout type from the thumbnails that are
 * present; the getters then expose the parsed fields. resolve reports whether the item is usable,
 * which depends only on the title being non-empty.
 */
package com.obvetro.mythcall.models;

import android.text.TextUtils;

import com.obvetro.mythcall.utils.AppLogger;

import org.json.JSONObject;

/**
 * @类描述：{新闻数据解析}
 */
public class DatNews {
	/**
	 * Layout codes stored in type; resolve never assigns TYPE_AD.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_SMALL = 1;
	public static final int TYPE_THREE = 2;
	public static final int TYPE_BIG = 3;
	public static final int TYPE_AD = 4;

	/**
	 * TYPE_TEXT until resolve runs.
	 */
	private int type = TYPE_TEXT;
	private String url;
	private int hideTopAndroid;
	private int hideBottomAndroid;
	private String title;
	private String date;
	private String author_name;
	private String thumbnail_pic_s;
	private String thumbnail_pic_s02;
	private String thumbnail_pic_s03;
	private String thumbnail_pic_big;
	private int thumbnail_pic_w;
	private int thumbnail_pic_h;

	public DatNews() {
	}

	public boolean resolve(JSONObject json) {
		// optString yields "" for a missing key, so title is never null and the isEmpty checks
		// below cover both cases.
		title = json.optString("title");
		date = json.optString("date");
		// Logs the date only for titles containing this phrase; parsing is unaffected.
		if (title.contains("极度糜烂")) {
			AppLogger.info("debug", "date:" + date);
		}
		author_name = json.optString("author_name");
		thumbnail_pic_s = json.optString("thumbnail_pic_s");
		thumbnail_pic_s02 = json.optString("thumbnail_pic_s02");
		thumbnail_pic_s03 = json.optString("thumbnail_pic_s03");
		thumbnail_pic_big = json.optString("thumbnail_pic_big");
		thumbnail_pic_w = json.optInt("thumbnail_pic_w");
		thumbnail_pic_h = json.optInt("thumbnail_pic_h");
		hideTopAndroid = json.optInt("hideTopAndroid");
		hideBottomAndroid = json.optInt("hideBottomAndroid");
		url = json.optString("url");

		// Each present small thumbnail counts as 1. For example, s and s03 set with s02 empty
		// gives a total of 2.
		boolean isBig = !TextUtils.isEmpty(thumbnail_pic_big);
		int pic1 = TextUtils.isEmpty(thumbnail_pic_s) ? 0 : 1;
		int pic2 = TextUtils.isEmpty(thumbnail_pic_s02) ? 0 : 1;
		int pic3 = TextUtils.isEmpty(thumbnail_pic_s03) ? 0 : 1;
		
		// A big picture takes precedence over small ones. Otherwise three small ones give
		// TYPE_THREE, one or two give TYPE_SMALL, and none gives TYPE_TEXT. The type is stored
		// even when the method then returns false for an empty title.
		if (isBig) {
			type = TYPE_BIG;
			if (!TextUtils.isEmpty(title)) {
				return true;
			}
		} else if (pic1 + pic2 + pic3 >= 3) {
			type = TYPE_THREE;
			if (!TextUtils.isEmpty(title)) {
				return true;
			}
		} else if (pic1 + pic2 + pic3 >= 1) {
			type = TYPE_SMALL;
			if (!TextUtils.isEmpty(title)) {
				return true;
			}
		} else {
			type = TYPE_TEXT;
			if (!TextUtils.isEmpty(title)) {
				return true;
			}
		}

		return false;
	}

	public String getAuthor_name() {
		return author_name;
	}

	public String getDate() {
		return date;
	}

	public int getHideBottomAndroid() {
		return hideBottomAndroid;
	}

	public int getHideTopAndroid() {
		return hideTopAndroid;
	}

	public String getThumbnail_pic_big() {
		return thumbnail_pic_big;
	}

	public int getThumbnail_pic_h() {
		return thumbnail_pic_h;
	}

	public String getThumbnail_pic_s() {
		return thumbnail_pic_s;
	}

	public String getThumbnail_pic_s02() {
		return thumbnail_pic_s02;
	}

	public String getThumbnail_pic_s03() {
		return thumbnail_pic_s03;
	}

	public int getThumbnail_pic_w() {
		return thumbnail_pic_w;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

}
