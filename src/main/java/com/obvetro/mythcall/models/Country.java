/*
 * Country entry holding a name and code, a sort key plus its first-letter index, a list of
 * CountryUnit parts, and the outcome of a search match. A search step records the match type,
 * matched words and positions through setMatchResult. mSearchComparator then ranks the matches,
 * and mSortkeyComparator orders the list by sort key.
 */
package com.obvetro.mythcall.models;

import com.obvetro.mythcall.utils.StringMatcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Country implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mCode;
	private String mName;
	private String mSortkey;
	private String mSingleSortkey;
	private List<CountryUnit> mCountryUnits;
	/**
	 * Starts at the enum constant Null, not a null reference, until setMatchResult replaces it.
	 */
	private MatchType mMatchType = MatchType.Null;
	private StringBuffer mMatchWords;
	private List<Integer> mMatchPositions;

	public Country(String name, String code) {
		mName = name;
		mCode = code;
		mCountryUnits = new ArrayList<CountryUnit>();
	}

	public void setMatchResult(MatchType matchType, StringBuffer words,
			List<Integer> matchPositions) {
		mMatchType = matchType;
		mMatchWords = words;
		mMatchPositions = matchPositions;
	}

	/**
	 * Use this rather than assigning mSortkey directly, so the derived first-letter index stays in
	 * step with the key.
	 */
	public void setSortkey(String sortkey) {
		mSortkey = sortkey;
		mSingleSortkey = StringMatcher.firstLetterIndex(sortkey);
	}

	public enum MatchType {
		Null, Name, Code, Pinyin
	};

	public String getCode() {
		return mCode;
	}

	public List<CountryUnit> getCountryUnits() {
		return mCountryUnits;
	}

	public List<Integer> getMatchPositions() {
		return mMatchPositions;
	}

	public MatchType getMatchType() {
		return mMatchType;
	}

	public StringBuffer getMatchWords() {
		return mMatchWords;
	}

	public String getName() {
		return mName;
	}

	public String getSingleSortkey() {
		return mSingleSortkey;
	}

	/**
	 * Ranks by earliest first match position, then by longer matched words. Positions 0 and 2 give
	 * -1, placing lhs first. A missing result or an empty position list throws inside the try, and
	 * the pair counts as equal.
	 */
	public static Comparator<Country> mSearchComparator = new Comparator<Country>() {

		@Override
		public int compare(Country lhs, Country rhs) {
			try {
				int dis = lhs.getMatchPositions().get(0)
						- rhs.getMatchPositions().get(0);

				if (dis > 0) {
					return 1;
				} else if (dis < 0) {
					return -1;
				} else if (rhs.getMatchWords().length()
						- lhs.getMatchWords().length() > 0) {
					return 1;
				} else if (rhs.getMatchWords().length()
						- lhs.getMatchWords().length() < 0) {
					return -1;
				} else {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}

		}
	};

	/**
	 * A null sort key on either side lands in the catch, and the pair counts as equal.
	 */
	public static Comparator<Country> mSortkeyComparator = new Comparator<Country>() {

		@Override
		public int compare(Country lhs, Country rhs) {
			try {
				if (lhs.mSortkey.compareTo(rhs.mSortkey) > 0) {
					return 1;
				} else if (lhs.mSortkey.compareTo(rhs.mSortkey) < 0) {
					return -1;
				} else {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}

		}
	};

}
