/*
 * Serializable value object holding per-day allowances and counters: minutes obtainable from
 * signing, sharing, commenting and VIP, remaining lottery and reward-ad counts, and birthday-gift
 * eligibility with a reason and code. Fields are set one by one through setters and read back
 * through getters, and getStrValue renders every field for logging. Six int fields start at -1,
 * and public default_ constants repeat those starting values, so callers can compare a field with
 * its constant to see whether it still holds the initial value.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

public class AvailableActivities implements Serializable {
	/**
	 * Fixed serialization version; changing it makes previously serialized instances fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Starts at -1, the same value as default_canSignGetMin; keep the two in step if either
	 * changes.
	 */
	private int canSignGetMin = -1;// 当天可赠送多少分钟
	private int alreadySeqSignDaysCount = -1;// 连续签到多少天了
	/**
	 * Unlike the -1 fields, this field and the other count fields without an initializer start at
	 * 0 and have no default_ constant.
	 */
	private int canShareGetMin;// 今日分享可获取的分钟数
	/**
	 * The date is kept as a plain string; no parsing or format check happens here.
	 */
	private String lastShareGetMinDate;// 最后一次获得分钟的日期
	private int canCommentGetMin = -1;// 今日评论可获取的分钟数
	private int todayLotteryRemainTimes = -1;// 今日剩余抽奖次数(普通抽奖)
	private int canVIPGetMin = -1;// 现可获取VIP赠送的分钟数
	private String lasVIPGetMinDate;// 最后一次获得VIP分钟的日期
	private int canGetBirthdayGift = -1;// 是否可获取生日礼包
	/**
	 * Reason and code are plain strings stored independently of canGetBirthdayGift, and nothing
	 * here keeps them consistent with that flag.
	 */
	private String canNotGetBirthdayGiftReason;
	private String canNotGetBirthdayGiftCode;
	private int todayLotteryShareRemainTimes;// 今日剩余抽奖次数(分享抽奖)
	private int todayLotteryMinBuyRemainTimes;// 今日剩余抽奖次数(流量包兑换)
	private int todayRewardADRemainTimes;// 今日剩余激励广告次数

	public int getAlreadySeqSignDaysCount() {
		return alreadySeqSignDaysCount;
	}

	public int getCanCommentGetMin() {
		return canCommentGetMin;
	}

	public int getCanGetBirthdayGift() {
		return canGetBirthdayGift;
	}

	public String getCanNotGetBirthdayGiftCode() {
		return canNotGetBirthdayGiftCode;
	}

	public String getCanNotGetBirthdayGiftReason() {
		return canNotGetBirthdayGiftReason;
	}

	public int getCanShareGetMin() {
		return canShareGetMin;
	}

	public int getCanSignGetMin() {
		return canSignGetMin;
	}

	public int getCanVIPGetMin() {
		return canVIPGetMin;
	}

	public String getLasVIPGetMinDate() {
		return lasVIPGetMinDate;
	}

	public String getLastShareGetMinDate() {
		return lastShareGetMinDate;
	}

	/**
	 * Lists all fourteen fields in declaration order, with null strings printed as "null". It is a
	 * separate method rather than an override of toString, so concatenating or logging the object
	 * itself does not use it.
	 */
	public String getStrValue() {
		return "AvailableActivities [canSignGetMin=" + canSignGetMin
				+ ", alreadySeqSignDaysCount=" + alreadySeqSignDaysCount
				+ ", canShareGetMin=" + canShareGetMin
				+ ", lastShareGetMinDate=" + lastShareGetMinDate
				+ ", canCommentGetMin=" + canCommentGetMin
				+ ", todayLotteryRemainTimes=" + todayLotteryRemainTimes
				+ ", canVIPGetMin=" + canVIPGetMin + ", lasVIPGetMinDate="
				+ lasVIPGetMinDate + ", canGetBirthdayGift="
				+ canGetBirthdayGift + ", canNotGetBirthdayGiftReason="
				+ canNotGetBirthdayGiftReason
				+ ", canNotGetBirthdayGiftCode=" + canNotGetBirthdayGiftCode
				+ ", todayLotteryShareRemainTimes="
				+ todayLotteryShareRemainTimes
				+ ", todayLotteryMinBuyRemainTimes="
				+ todayLotteryMinBuyRemainTimes + ", todayRewardADRemainTimes="
				+ todayRewardADRemainTimes + "]";
	}

	public int getTodayLotteryMinBuyRemainTimes() {
		return todayLotteryMinBuyRemainTimes;
	}

	public int getTodayLotteryRemainTimes() {
		return todayLotteryRemainTimes;
	}

	public int getTodayLotteryShareRemainTimes() {
		return todayLotteryShareRemainTimes;
	}

	public int getTodayRewardADRemainTimes() {
		return todayRewardADRemainTimes;
	}

	public void setAlreadySeqSignDaysCount(int alreadySeqSignDaysCount) {
		this.alreadySeqSignDaysCount = alreadySeqSignDaysCount;
	}

	public void setCanCommentGetMin(int canCommentGetMin) {
		this.canCommentGetMin = canCommentGetMin;
	}

	public void setCanGetBirthdayGift(int canGetBirthdayGift) {
		this.canGetBirthdayGift = canGetBirthdayGift;
	}

	public void setCanNotGetBirthdayGiftCode(String canNotGetBirthdayGiftCode) {
		this.canNotGetBirthdayGiftCode = canNotGetBirthdayGiftCode;
	}

	public void setCanNotGetBirthdayGiftReason(
			String canNotGetBirthdayGiftReason) {
		this.canNotGetBirthdayGiftReason = canNotGetBirthdayGiftReason;
	}

	public void setCanShareGetMin(int canShareGetMin) {
		this.canShareGetMin = canShareGetMin;
	}

	public void setCanSignGetMin(int canSignGetMin) {
		this.canSignGetMin = canSignGetMin;
	}

	public void setCanVIPGetMin(int canVIPGetMin) {
		this.canVIPGetMin = canVIPGetMin;
	}

	public void setLasVIPGetMinDate(String lasVIPGetMinDate) {
		this.lasVIPGetMinDate = lasVIPGetMinDate;
	}

	public void setLastShareGetMinDate(String lastShareGetMinDate) {
		this.lastShareGetMinDate = lastShareGetMinDate;
	}

	public void setTodayLotteryMinBuyRemainTimes(
			int todayLotteryMinBuyRemainTimes) {
		this.todayLotteryMinBuyRemainTimes = todayLotteryMinBuyRemainTimes;
	}

	public void setTodayLotteryRemainTimes(int todayLotteryRemainTimes) {
		this.todayLotteryRemainTimes = todayLotteryRemainTimes;
	}

	public void setTodayLotteryShareRemainTimes(
			int todayLotteryShareRemainTimes) {
		this.todayLotteryShareRemainTimes = todayLotteryShareRemainTimes;
	}

	public void setTodayRewardADRemainTimes(int todayRewardADRemainTimes) {
		this.todayRewardADRemainTimes = todayRewardADRemainTimes;
	}

	/**
	 * Initial values mirrored from the field initializers above: canSignGetMin,
	 * alreadySeqSignDaysCount, canCommentGetMin, todayLotteryRemainTimes, canVIPGetMin and
	 * canGetBirthdayGift all start at -1.
	 */
	public static final int default_canSignGetMin = -1;
	public static final int default_alreadySeqSignDaysCount = -1;
	public static final int default_canCommentGetMin = -1;
	public static final int default_todayLotteryRemainTimes = -1;
	public static final int default_canVIPGetMin = -1;
	public static final int default_canGetBirthdayGift = -1;

}
