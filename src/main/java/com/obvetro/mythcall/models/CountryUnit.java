/*
 * Serializable holder for a list of CountryBaseUnit entries, plus a pinyin flag and start position
 * that setPinyinAndStartPos sets together. The list starts empty and is returned directly, so
 * callers fill it through getCountryBaseUnits.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CountryUnit implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<CountryBaseUnit> mCountryBaseUnits = new ArrayList<CountryBaseUnit>();
	private boolean mPinyin;
	private int mStartPosition;

	public void setPinyinAndStartPos(boolean pinyin, int startPos) {
		this.mPinyin = pinyin;
		this.mStartPosition = startPos;
	}

	public List<CountryBaseUnit> getCountryBaseUnits() {
		return mCountryBaseUnits;
	}

	public int getStartPosition() {
		return mStartPosition;
	}

	public boolean isPinyin() {
		return mPinyin;
	}

	/**
	 * Returns the same flag as isPinyin.
	 */
	public boolean ismPinyin() {
		return mPinyin;
	}
}
