/*
 * Holds one good's id, type, name, description, value, unit, image URL, cost score, address flag
 * and update time. It is filled either by the nine-argument constructor or by the no-argument
 * constructor plus setters. Instances can be serialized and sorted. compareTo ranks goods by a
 * remapped type order, then breaks ties within one type by id for type 4 and by cost score for
 * every other type, both ascending.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

public class Good implements Serializable, Comparable<Good> {

	/**
	 * Fixed so serialized instances keep one version number while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	int goodId;

	int goodType;

	String goodName;

	String goodDescription;

	int goodValue;

	String goodUnit;

	String goodImgUrl;

	int costScore;

	int isAddressRequired;

	String updateTime;


	/**
	 * Sets every field except updateTime, which stays null until setUpdateTime is called.
	 */
	public Good(int goodId, int goodType, String goodName,
			String goodDescription, int goodValue, String goodUnit,
			String goodImgUrl, int costScore, int isAddressRequired) {
		super();
		this.goodId = goodId;
		this.goodType = goodType;
		this.goodName = goodName;
		this.goodDescription = goodDescription;
		this.goodValue = goodValue;
		this.goodUnit = goodUnit;
		this.goodImgUrl = goodImgUrl;
		this.costScore = costScore;
		this.isAddressRequired = isAddressRequired;
	}


	public Good() {
		super();
	}


	public int getCostScore() {
		return costScore;
	}


	public String getGoodDescription() {
		return goodDescription;
	}


	public int getGoodId() {
		return goodId;
	}

	/**
	 * Sorts ascending by display rank, then within the same raw type by goodId when that type is 4
	 * or by costScore otherwise. For example, a type 7 good (rank 2) comes before a type 2 good
	 * (rank 5), and two type 3 goods with cost scores 50 and 20 order as 20 then 50.
	 */
	@Override
	public int compareTo(Good another) {

		if (another instanceof Good) {
			int result = 0;

			// The remap only permutes ranks among types 2 to 7, so any other type keeps its own
			// number, and two goods get equal ranks exactly when their raw types are equal.
			int another_gt = another.getGoodType(), now_gt = this.goodType;

			// map good types to their display order rank
			if (now_gt == 7) {
				now_gt = 2;
			} else if (now_gt == 4) {
				now_gt = 3;
			} else if (now_gt == 3) {
				now_gt = 4;
			} else if (now_gt == 2) {
				now_gt = 5;
			} else if (now_gt == 5) {
				now_gt = 6;
			} else if (now_gt == 6) {
				now_gt = 7;
			}

			if (another_gt == 7) {
				another_gt = 2;
			} else if (another_gt == 4) {
				another_gt = 3;
			} else if (another_gt == 3) {
				another_gt = 4;
			} else if (another_gt == 2) {
				another_gt = 5;
			} else if (another_gt == 5) {
				another_gt = 6;
			} else if (another_gt == 6) {
				another_gt = 7;
			}

			if (now_gt > another_gt) {
				result = 1;
			} else if (now_gt < another_gt) {
				result = -1;
			} else {
				// Equal ranks imply equal raw types, so checking this object's type alone picks
				// the same tie-break for both sides.
				if (this.goodType == 4) {
					if (another.getGoodId() > this.goodId) {
						result = -1;
					} else if (another.getGoodId() < this.goodId) {
						result = 1;
					} else {
						result = 0;
					}
				} else {
					if (another.getCostScore() > this.costScore) {
						result = -1;
					} else if (another.getCostScore() < this.costScore) {
						result = 1;
					} else {
						result = 0;
					}
				}
			}
			return result;
		} else {
			// Reached only when another is null, because the parameter type already rules out
			// other classes; such a comparison reports equality.
			return 0;
		}

	}


	public String getGoodImgUrl() {
		return goodImgUrl;
	}


	public String getGoodName() {
		return goodName;
	}


	public int getGoodType() {
		return goodType;
	}


	public String getGoodUnit() {
		return goodUnit;
	}


	public int getGoodValue() {
		return goodValue;
	}


	public int getIsAddressRequired() {
		return isAddressRequired;
	}


	public String getUpdateTime() {
		return updateTime;
	}


	public void setCostScore(int costScore) {
		this.costScore = costScore;
	}


	public void setGoodDescription(String goodDescription) {
		this.goodDescription = goodDescription;
	}


	public void setGoodId(int goodId) {
		this.goodId = goodId;
	}


	public void setGoodImgUrl(String goodImgUrl) {
		this.goodImgUrl = goodImgUrl;
	}


	public void setGoodName(String goodName) {
		this.goodName = goodName;
	}


	public void setGoodType(int goodType) {
		this.goodType = goodType;
	}


	public void setGoodUnit(String goodUnit) {
		this.goodUnit = goodUnit;
	}


	public void setGoodValue(int goodValue) {
		this.goodValue = goodValue;
	}


	public void setIsAddressRequired(int isAddressRequired) {
		this.isAddressRequired = isAddressRequired;
	}


	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}


	/**
	 * updateTime is not part of this text.
	 */
	@Override
	public String toString() {
		return "Good [goodId=" + goodId + ", goodType=" + goodType
				+ ", goodName=" + goodName + ", goodDescription="
				+ goodDescription + ", goodValue=" + goodValue + ", goodUnit="
				+ goodUnit + ", goodImgUrl=" + goodImgUrl + ", costScore="
				+ costScore + ", isAddressRequired=" + isAddressRequired + "]";
	}

}
