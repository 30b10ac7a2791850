/*
 * Holds one VIP tier's thresholds and perks as a plain mutable value object. The constructor fills
 * every field, and each getter and setter reads or replaces one field with no checks and no
 * derived values. Yes/no perks are kept as int values rather than booleans, and rates are kept as
 * floats; nothing here limits their ranges. The gift list is kept by reference, so a caller that
 * changes the list it passed in or got back also changes this tier.
 */
package com.obvetro.mythcall.models;

import java.util.List;

public class VIPLevel {

	private int vipLevel;// 等级
	private int inviteFriendCoinPraise;// 邀请好友奖励
	/**
	 * Kept as an int rather than a boolean, like the other yes/no fields; the class accepts any
	 * value, so callers decide which numbers mean yes.
	 */
	private int isAllowHQVoice;// 是否允许高清晰语音
	private int totalPayAmount;// 总共充值金额
	private float subChargeShareRate;// 下级充值提成比例
	private float subRevenueShareRate;// 下级收益提成比例
	private int canGetBirthdayCare;// 是否享受生日关怀
	private int monthlyGetFreeMinitues;// monthlyGetFreeMinitues表示月赠送免费时长
	private int dailyLotteryTimes;// dailyLotteryTimes表示每天抽奖次数
	private int isFreeCallAtNight;// isFreeCallAtNight表示是否享受午夜免费通话
	private int isAllowInternationalCall;// 是否允许国际拨打
	/**
	 * Stored as given, so a null list stays null and getVipGoods returns null; callers must check
	 * before iterating.
	 */
	private List<VIPGood> vipGoods;// vipGoods表示VIP礼品，这个字段是一个列表，一个级别可能对应多个礼品
	private int disableHungupAD;// 是否禁止挂断广告

	/**
	 * The argument order differs from the field order: totalPayAmount comes second, before
	 * inviteFriendCoinPraise. Positional calls must follow this signature, e.g. new VIPLevel(3,
	 * 500, 20, ...) gives level 3, a pay total of 500 and an invite reward of 20.
	 */
	public VIPLevel(int vipLevel, int totalPayAmount,
			int inviteFriendCoinPraise, int isAllowHQVoice,
			float subChargeShareRate, float subRevenueShareRate,
			int canGetBirthdayCare, int monthlyGetFreeMinitues,
			int dailyLotteryTimes, int isFreeCallAtNight,
			int isAllowInternationalCall, List<VIPGood> vipGoods,
			int disableHungupAD) {
		super();
		this.vipLevel = vipLevel;
		this.inviteFriendCoinPraise = inviteFriendCoinPraise;
		this.isAllowHQVoice = isAllowHQVoice;
		this.totalPayAmount = totalPayAmount;
		this.subChargeShareRate = subChargeShareRate;
		this.subRevenueShareRate = subRevenueShareRate;
		this.canGetBirthdayCare = canGetBirthdayCare;
		this.monthlyGetFreeMinitues = monthlyGetFreeMinitues;
		this.dailyLotteryTimes = dailyLotteryTimes;
		this.isFreeCallAtNight = isFreeCallAtNight;
		this.isAllowInternationalCall = isAllowInternationalCall;
		this.vipGoods = vipGoods;
		this.disableHungupAD = disableHungupAD;
	}

	public int getCanGetBirthdayCare() {
		return canGetBirthdayCare;
	}

	public int getDailyLotteryTimes() {
		return dailyLotteryTimes;
	}

	public int getDisableHungupAD() {
		return disableHungupAD;
	}

	public int getInviteFriendCoinPraise() {
		return inviteFriendCoinPraise;
	}

	public int getIsAllowHQVoice() {
		return isAllowHQVoice;
	}

	public int getIsAllowInternationalCall() {
		return isAllowInternationalCall;
	}

	public int getIsFreeCallAtNight() {
		return isFreeCallAtNight;
	}

	public int getMonthlyGetFreeMinitues() {
		return monthlyGetFreeMinitues;
	}

	public float getSubChargeShareRate() {
		return subChargeShareRate;
	}

	public float getSubRevenueShareRate() {
		return subRevenueShareRate;
	}

	public int getTotalPayAmount() {
		return totalPayAmount;
	}

	public List<VIPGood> getVipGoods() {
		return vipGoods;
	}

	public int getVipLevel() {
		return vipLevel;
	}

	public void setCanGetBirthdayCare(int canGetBirthdayCare) {
		this.canGetBirthdayCare = canGetBirthdayCare;
	}

	public void setDailyLotteryTimes(int dailyLotteryTimes) {
		this.dailyLotteryTimes = dailyLotteryTimes;
	}

	public void setDisableHungupAD(int disableHungupAD) {
		this.disableHungupAD = disableHungupAD;
	}

	public void setInviteFriendCoinPraise(int inviteFriendCoinPraise) {
		this.inviteFriendCoinPraise = inviteFriendCoinPraise;
	}

	public void setIsAllowHQVoice(int isAllowHQVoice) {
		this.isAllowHQVoice = isAllowHQVoice;
	}

	public void setIsAllowInternationalCall(int isAllowInternationalCall) {
		this.isAllowInternationalCall = isAllowInternationalCall;
	}

	public void setIsFreeCallAtNight(int isFreeCallAtNight) {
		this.isFreeCallAtNight = isFreeCallAtNight;
	}

	public void setMonthlyGetFreeMinitues(int monthlyGetFreeMinitues) {
		this.monthlyGetFreeMinitues = monthlyGetFreeMinitues;
	}

	public void setSubChargeShareRate(float subChargeShareRate) {
		this.subChargeShareRate = subChargeShareRate;
	}

	public void setSubRevenueShareRate(float subRevenueShareRate) {
		this.subRevenueShareRate = subRevenueShareRate;
	}

	public void setTotalPayAmount(int totalPayAmount) {
		this.totalPayAmount = totalPayAmount;
	}

	/**
	 * Replaces the reference only; the previous list is neither cleared nor merged.
	 */
	public void setVipGoods(List<VIPGood> vipGoods) {
		this.vipGoods = vipGoods;
	}

	public void setVipLevel(int vipLevel) {
		this.vipLevel = vipLevel;
	}

}
