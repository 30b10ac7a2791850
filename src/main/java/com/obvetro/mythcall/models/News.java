/*
 * Serializable news item whose setters turn null or empty text into "", so a getter returns
 * non-null once its setter has run, though unset fields stay null. The thumbnail bitmap is
 * transient, so it is not serialized and comes back null after deserialization.
 */
package com.obvetro.mythcall.models;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;

public class News implements Serializable{

	private static final long serialVersionUID = 1L;
	private String author_name;
	private String category;
	private String date;
	private String thumbnail_pic_s;// 这个是新闻列表里面的图片
	
	private String title;
	private String url;
	
	/**
	 * Excluded from serialization; must be set again after a News is restored.
	 */
	private transient Bitmap bm = null;
	
	public void setAuthor_name(String author_name) {
		this.author_name = TextUtils.isEmpty(author_name)?"":author_name;
	}

	public void setCategory(String category) {
		this.category = TextUtils.isEmpty(category)?"":category;
	}

	public void setDate(String date) {
		this.date = TextUtils.isEmpty(date)?"":date;
	}

	public void setThumbnail_pic_s(String thumbnail_pic_s) {
		this.thumbnail_pic_s = TextUtils.isEmpty(thumbnail_pic_s)?"":thumbnail_pic_s;
	}

	public void setTitle(String title) {
		this.title = TextUtils.isEmpty(title)?"":title;
	}

	public void setUrl(String url) {
		this.url = TextUtils.isEmpty(url)?"":url;
	}

	public String getAuthor_name() {
		return author_name;
	}

	public Bitmap getBm() {
		return bm;
	}

	public String getCategory() {
		return category;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Lists all text fields but not the bitmap.
	 */
	public String getStrValue(){
		return "News [title=" + title + ", date=" + date + ", category="
				+ category + ", author_name=" + author_name
				+", thumbnail_pic_s=" + thumbnail_pic_s + ", url=" + url + "]";
	}

	public String getThumbnail_pic_s() {
		return thumbnail_pic_s;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
	
	public void setBm(Bitmap bm) {
		this.bm = bm;
	}

	
}
