/*
 * Holds a country code and display name and orders countries by a sort key computed from the name.
 * A "#" key sorts after letter keys, and equal keys fall back to comparing the names.
 */
package com.obvetro.mythcall.models;

import com.obvetro.mythcall.utils.StringMatcher;

/**
 * @详述: 国家数据模型
 */
public class CountryInfo implements Comparable<CountryInfo> {
	private String code;
	private String name;
	private String sortKey = "";
	
	public CountryInfo(String code, String name) {
		super();
		this.code = code;
		this.name = name;
		// The key is set only here, so a later setName changes the name but not the sort order.
		sortKey = StringMatcher.firstLetterIndex(name);
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
	
	public String getSortKey() {
		return sortKey;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public int compareTo(CountryInfo another) {
		String aSortKey = another.sortKey;
		String mySortKey = sortKey;
		// "#" is swapped for "ZZ" so it sorts after any single capital-letter key: for "#" against
		// "B", "ZZ".compareTo("B") is positive, so the result is 1.
		if (mySortKey.equals("#")) {
			mySortKey = "ZZ";
		}
		if (aSortKey.equals("#")) {
			aSortKey = "ZZ";
		}
		
		if (mySortKey.compareTo(aSortKey) > 0) {
			return 1;
		} else if (mySortKey.compareTo(aSortKey) < 0) {
			return -1;
		} else {
			return StringMatcher.comparePinyinOrder(name, another.name);
		}
	}
	
}
