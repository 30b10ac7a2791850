/*
 * One recharge package for sale, with amounts and type kept as strings. compareTo sorts by
 * chargeType from high to low, then by payAmount from low to high, parsing both as integers each
 * time it is called. Any package in a sorted list must therefore have integer text in both fields,
 * or parsing throws NumberFormatException. toString lists the main fields but not payAmountUS or
 * updateTime.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

public class SellPackage implements Comparable<SellPackage>,Serializable {
	// * 充值里面的商品套餐列表的套餐实体
	private static final long serialVersionUID = 1L;
	private Good good;
	private String description;
	private String chargeDayAmount;
	private String chargeMinAmount;
	private String chargeMonthAmount;
	private String chargeType;
	private String payAmount;
	private String packageId;
	private String payAmountUS;
	private String updateTime;
	
	
	/**
	 * 排序的时候先按照chargeType倒序，再按照payAmount正序排列
	 */
	@Override
	public int compareTo(SellPackage another) {
		// A non-null argument always passes this check; a null argument fails it and compares as
		// equal (0) instead of throwing.
		if (another instanceof SellPackage) {
			// Parsed on every comparison; null or non-integer text throws NumberFormatException.
			int anotherType = Integer.parseInt(another.getChargeType());
			int thisType = Integer.parseInt(this.getChargeType());
			if (anotherType != thisType) {
				// Higher type sorts first: for this type 2 and another type 1, 1 > 2 is false,
				// giving -1, so this comes first.
				return anotherType > thisType ? 1 : -1;
			}
			// Reached only when types match.
			int anotherPay = Integer.parseInt(another.getPayAmount());
			int thisPay = Integer.parseInt(this.getPayAmount());
			// Lower pay sorts first: for this 30 and another 10, anotherPay < thisPay gives 1, so
			// this comes after.
			return anotherPay > thisPay ? -1
					: anotherPay < thisPay ? 1
							: 0;
		} else {
			return 0;
		}
	}

	public String getChargeDayAmount() {
		return chargeDayAmount;
	}

	public String getChargeMinAmount() {
		return chargeMinAmount;
	}

	public String getChargeMonthAmount() {
		return chargeMonthAmount;
	}	
	
	public String getChargeType() {
		return chargeType;
	}

	public String getDescription() {
		return description;
	}

	public Good getGood() {
		return good;
	}

	public String getPackageId() {
		return packageId;
	}	
	
	public String getPayAmount() {
		return payAmount;
	}

	/**
	 * Not used in compareTo, which sorts on payAmount only.
	 */
	public String getPayAmountUS() {
		return payAmountUS;
	}
	

	public String getUpdateTime() {
		return updateTime;
	}

	public void setChargeDayAmount(String chargeDayAmount) {
		this.chargeDayAmount = chargeDayAmount;
	}
	
	public void setChargeMinAmount(String chargeMinAmount) {
		this.chargeMinAmount = chargeMinAmount;
	}
	
	public void setChargeMonthAmount(String chargeMonthAmount) {
		this.chargeMonthAmount = chargeMonthAmount;
	}

	public void setChargeType(String chargeType) {
		this.chargeType = chargeType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setGood(Good good) {
		this.good = good;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
	
	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}

	public void setPayAmountUS(String payAmountUS) {
		this.payAmountUS = payAmountUS;
	}
	
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
	@Override
	public String toString() {
		// Omits payAmountUS and updateTime; good is printed with its own toString.
		return "SellPackage [good=" + good + ", description=" + description
				+ ", chargeDayAmount=" + chargeDayAmount + ", chargeMinAmount="
				+ chargeMinAmount + ", chargeMonthAmount=" + chargeMonthAmount
				+ ", chargeType=" + chargeType + ", payAmount=" + payAmount
				+ ", packageId=" + packageId + "]";
	}

	
}
