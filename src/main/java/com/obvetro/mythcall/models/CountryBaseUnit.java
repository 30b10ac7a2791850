/*
 * Serializable pair of an original string and a pinyin string, both set together through init and
 * read back through getters.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

public class CountryBaseUnit implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mOriginalString;
	private String mPinyin;

	public void init(String originalString, String pinyin) {
		mOriginalString = originalString;
		mPinyin = pinyin;
	}

	public String getOriginalString() {
		return mOriginalString;
	}

	public String getPinyin() {
		return mPinyin;
	}

}
