/*
 * Holds an earn-minutes task whose values are all set by the one constructor; the class has no
 * setters, and getPromotion turns the raw promotion text into a list of tags.
 */
package com.obvetro.mythcall.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An extra earn-minutes task. promotion is the server's comma separated tag text.
 */
public class TaskItem {
	private String recommendText;
	private String title;
	private String description;
	private int priority;
	private String rightText;
	private String imageUrl;
	private String linkUrl;
	private String promotion;
	private String clickDesc;

	/**
	 * Arguments are stored as given; promotion must not be null, because getPromotion splits it
	 * without a null check.
	 */
	public TaskItem(String recommendText, String title, String description, int priority, String rightText,
			String imageUrl, String linkUrl, String promotion, String clickDesc) {
		this.recommendText = recommendText;
		this.title = title;
		this.description = description;
		this.priority = priority;
		this.rightText = rightText;
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
		this.promotion = promotion;
		this.clickDesc = clickDesc;
	}

	public String getRecommendText() {
		return recommendText;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getRightText() {
		return rightText;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	/** The promotion tags, split at commas (ASCII or full-width), without blanks. */
	public List<String> getPromotion() {
		// Each call builds a new list, so callers can change it without touching the item.
		List<String> tags = new ArrayList<String>();
		// Splits at an ASCII or a full-width comma, then trims each piece and drops blank ones:
		// "new, hot，, " gives [new, hot].
		for (String tag : promotion.split("[,，]")) {
			if (tag.trim().length() > 0) {
				tags.add(tag.trim());
			}
		}
		return tags;
	}

	public String getClickDesc() {
		return clickDesc;
	}
}
