/*
 * Result of a balance query carried as strings: balance minutes, score, VIP level, payment totals,
 * profile details, dates, and flags. Most fields start from the public default constants, which
 * are "" except beatPercentage, which defaults to "?", while createTime, nickName, openFreeCall
 * and userImgUrl start as "" directly and reason and resultCode start null. Setters store values
 * as given, including null, so defaults last only until a setter runs. getStrValue builds a
 * readable summary of the profile and balance fields.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

public class ReturnBalanceInfo implements Serializable {
	/**
	 * 查询余额的返回参数的实体
	 */
	public static final long serialVersionUID = 3030957989721040120L;
	/**
	 * Public defaults, so callers can compare a field against them to tell whether a value has
	 * been filled in.
	 */
	public static final String default_alipayAccount = "";
	public static final String default_balanceMinutes = "";
	/**
	 * The only non-empty default, so an unfilled percentage shows "?" rather than blank text.
	 */
	public static final String default_beatPercentage = "?";
	public static final String default_birthday = "";
	public static final String default_expireDate = "";
	public static final String default_hasSuite = "";
	public static final String default_score = "";
	public static final String default_totalPayAmount = "";
	public static final String default_userAddr = "";
	public static final String default_validDate = "";
	public static final String default_vipLevel = "";

	private String alipayAccount = ReturnBalanceInfo.default_alipayAccount;
	private String balanceMinutes = ReturnBalanceInfo.default_balanceMinutes;
	private String beatPercentage = ReturnBalanceInfo.default_beatPercentage;
	private String birthday = ReturnBalanceInfo.default_birthday;
	/**
	 * These fields have no public default constant; they start as "" directly.
	 */
	private String createTime = "";
	private String expireDate = ReturnBalanceInfo.default_expireDate;
	private String hasSuite = ReturnBalanceInfo.default_hasSuite;
	private String nickName = "";
	/**
	 * 是否打开免费通话选择框
	 */
	private String openFreeCall = "";
	/**
	 * No initializer, so these stay null until set, unlike the other fields.
	 */
	private String reason;
	private String resultCode;
	private String score = ReturnBalanceInfo.default_score;
	private String totalPayAmount = ReturnBalanceInfo.default_totalPayAmount;
	private String userAddr = ReturnBalanceInfo.default_userAddr;

	private String userImgUrl = "";
	private String validDate = ReturnBalanceInfo.default_validDate;
	private String vipLevel = ReturnBalanceInfo.default_vipLevel;

	public String getAlipayAccount() {
		return alipayAccount;
	}

	public String getBalanceMinutes() {
		return balanceMinutes;
	}

	public String getBeatPercentage() {
		return beatPercentage;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public String getHasSuite() {
		return hasSuite;
	}

	public String getNickName() {
		return nickName;
	}
	
	public String getOpenFreeCall() {
		return openFreeCall;
	}

	public String getReason() {
		return reason;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getScore() {
		return score;
	}

	/**
	 * Includes the profile and balance fields but not createTime, validDate, openFreeCall, reason
	 * or resultCode.
	 */
	public String getStrValue() {
		return "ReturnBalanceInfo [balanceMinutes=" + balanceMinutes
				+ ", score=" + score + ", vipLevel=" + vipLevel
				+ ", totalPayAmount=" + totalPayAmount + ", birthday="
				+ birthday + ", userAddr=" + userAddr + ", hasSuite="
				+ hasSuite + ", alipayAccount=" + alipayAccount
				+ ", expireDate=" + expireDate + ", beatPercentage="
				+ beatPercentage + ", userImgUrl=" + userImgUrl + ", nickName="
				+ nickName + "]";
	}

	public String getTotalPayAmount() {
		return totalPayAmount;
	}

	public String getUserAddr() {
		return userAddr;
	}

	public String getUserImgUrl() {
		return userImgUrl;
	}

	public String getValidDate() {
		return validDate;
	}

	public String getVipLevel() {
		return vipLevel;
	}

	/**
	 * Setters do no null or empty substitution, unlike News, so a null here replaces the default.
	 */
	public void setAlipayAccount(String alipayAccount) {
		this.alipayAccount = alipayAccount;
	}

	public void setBalanceMinutes(String balanceMinutes) {
		this.balanceMinutes = balanceMinutes;
	}

	public void setBeatPercentage(String beatPercentage) {
		this.beatPercentage = beatPercentage;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public void setHasSuite(String hasSuite) {
		this.hasSuite = hasSuite;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public void setOpenFreeCall(String openFreeCall) {
		this.openFreeCall = openFreeCall;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setTotalPayAmount(String totalPayAmount) {
		this.totalPayAmount = totalPayAmount;
	}

	public void setUserAddr(String userAddr) {
		this.userAddr = userAddr;
	}

	public void setUserImgUrl(String userImgUrl) {
		this.userImgUrl = userImgUrl;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public void setVipLevel(String vipLevel) {
		this.vipLevel = vipLevel;
	}

}
