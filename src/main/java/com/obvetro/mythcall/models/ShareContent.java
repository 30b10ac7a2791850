/*
 * Serializable bundle for one share: title and its link, text, an image as a local path or a URL,
 * the linked site and the share type. Values are only stored; nothing here checks that they fit
 * together or are non-null.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

/**
 * What to share and where it links to. shareType is "SHARE_TEXT" or "SHARE_WEBPAGE".
 */
public class ShareContent implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;
	private String titleUrl;
	/**
	 * The original title link is a separate field from titleUrl, so setting one never changes the
	 * other.
	 */
	private String originTitleUrl;
	private String text;
	private String imagePath;
	private String imageUrl;
	private String site;
	private String siteUrl;
	private String shareType;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleUrl() {
		return titleUrl;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public String getOriginTitleUrl() {
		return originTitleUrl;
	}

	public void setOriginTitleUrl(String originTitleUrl) {
		this.originTitleUrl = originTitleUrl;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/**
	 * shareType has a setter but no getter in this class, so callers can write it but not read it
	 * back through it.
	 */
	public void setShareType(String shareType) {
		this.shareType = shareType;
	}
}
