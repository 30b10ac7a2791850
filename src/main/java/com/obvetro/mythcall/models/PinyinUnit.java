package com.obvetro.mythcall.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a name: one Han character with its readings (pinyin true) or a run of letters or
 * digits (pinyin false), and where it starts in the name.
 */
public class PinyinUnit {
	private List<PinyinBaseUnit> mPinyinBaseUnitIndex = new ArrayList<PinyinBaseUnit>();
	private boolean mPinyin;
	private int mStartPosition;

	public List<PinyinBaseUnit> getPinyinBaseUnitIndex() {
		return mPinyinBaseUnitIndex;
	}

	public boolean isPinyin() {
		return mPinyin;
	}

	public void setPinyin(boolean pinyin) {
		mPinyin = pinyin;
	}

	public int getStartPosition() {
		return mStartPosition;
	}

	public void setStartPosition(int startPosition) {
		mStartPosition = startPosition;
	}
}
