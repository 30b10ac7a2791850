package com.obvetro.mythcall.models;

/**
 * One reading of a name part: the original text, its pinyin (or the text itself for letters and
 * digits) and the T9 digits of that pinyin.
 */
public class PinyinBaseUnit {
	private String mOriginalString;
	private String mPinyin;
	private String mNumber;

	public String getOriginalString() {
		return mOriginalString;
	}

	public void setOriginalString(String originalString) {
		mOriginalString = originalString;
	}

	public String getPinyin() {
		return mPinyin;
	}

	public void setPinyin(String pinyin) {
		mPinyin = pinyin;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}
}
