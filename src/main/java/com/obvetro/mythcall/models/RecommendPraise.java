/*
 * Holds one reward row of the earn-score list; every field is a String that stays null until its
 * setter is called.
 */
package com.obvetro.mythcall.models;

/**
 * A reward won by recommending the app, as shown in the earn-score list.
 */
public class RecommendPraise {
	/**
	 * The VIP level is kept as text, so nothing here parses or checks it.
	 */
	private String vipLevel;
	private String telNum;
	private String location;
	private String shortDesc;

	public String getVipLevel() {
		return vipLevel;
	}

	public void setVipLevel(String vipLevel) {
		this.vipLevel = vipLevel;
	}

	public String getTelNum() {
		return telNum;
	}

	public void setTelNum(String telNum) {
		this.telNum = telNum;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}
}
