package com.obvetro.mythcall.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A contact number for the T9 search. A contact with several numbers is a chain: the first entry
 * is marked first-multiple, and each further number hangs off it through getNextContacts() and is
 * hidden when the whole list is shown. The match fields hold the result of the last search.
 */
public class Contacts implements Cloneable {

	public enum SearchByType {
		SearchByNull, SearchByName, SearchByPhoneNumber
	}

	private String mId;
	private String mName;
	private String mPhoneNumber;
	private String mSortKey;
	private List<PinyinUnit> mNamePinyinUnits = new ArrayList<PinyinUnit>();
	private Contacts mNextContacts;
	private boolean mFirstMultipleContacts;
	private boolean mHideMultipleContacts;

	private SearchByType mSearchByType = SearchByType.SearchByNull;
	private StringBuilder mMatchKeywords = new StringBuilder();
	private int mMatchStartIndex = -1;
	private int mMatchLength;
	private List<Integer> mMatchPositions = new ArrayList<Integer>();

	public Contacts(String id, String name, String phoneNumber) {
		mId = id;
		mName = name;
		mPhoneNumber = phoneNumber;
	}

	/**
	 * Appends phoneNumber as a further, hidden number of contacts' chain (same id, name, pinyin
	 * and sort key) and marks the head as the first of several.
	 */
	public static void addMultipleContact(Contacts contacts, String phoneNumber) {
		Contacts extra = new Contacts(contacts.mId, contacts.mName, phoneNumber);
		extra.mNamePinyinUnits = contacts.mNamePinyinUnits;
		extra.mSortKey = contacts.mSortKey;
		extra.mHideMultipleContacts = true;
		Contacts last = contacts;
		while (last.mNextContacts != null) {
			last = last.mNextContacts;
		}
		last.mNextContacts = extra;
		contacts.mFirstMultipleContacts = true;
	}

	/** Sorts by sort key (the upper-case pinyin of the name). */
	public static Comparator<Contacts> mAscComparator = new Comparator<Contacts>() {

		@Override
		public int compare(Contacts lhs, Contacts rhs) {
			return lhs.mSortKey.compareTo(rhs.mSortKey);
		}
	};

	/**
	 * Puts the earlier match first (first matched name position, or where the number matched),
	 * then the longer match.
	 */
	public static Comparator<Contacts> mSearchComparator = new Comparator<Contacts>() {

		@Override
		public int compare(Contacts lhs, Contacts rhs) {
			int dis = lhs.matchStart() - rhs.matchStart();
			if (dis != 0) {
				return dis > 0 ? 1 : -1;
			}
			return rhs.mMatchLength - lhs.mMatchLength;
		}
	};

	private int matchStart() {
		if (mSearchByType == SearchByType.SearchByName && !mMatchPositions.isEmpty()) {
			return mMatchPositions.get(0);
		}
		return mMatchStartIndex;
	}

	/** A copy whose match fields can change without touching this one. */
	@Override
	public Contacts clone() throws CloneNotSupportedException {
		Contacts copy = (Contacts) super.clone();
		copy.mMatchKeywords = new StringBuilder(mMatchKeywords);
		copy.mMatchPositions = new ArrayList<Integer>(mMatchPositions);
		return copy;
	}

	public String getName() {
		return mName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public List<PinyinUnit> getNamePinyinUnits() {
		return mNamePinyinUnits;
	}

	public void setSortKey(String sortKey) {
		mSortKey = sortKey;
	}

	public Contacts getNextContacts() {
		return mNextContacts;
	}

	public boolean isFirstMultipleContacts() {
		return mFirstMultipleContacts;
	}

	public boolean isHideMultipleContacts() {
		return mHideMultipleContacts;
	}

	public SearchByType getSearchByType() {
		return mSearchByType;
	}

	public void setSearchByType(SearchByType searchByType) {
		mSearchByType = searchByType;
	}

	public StringBuilder getMatchKeywords() {
		return mMatchKeywords;
	}

	public void setMatchKeywords(String matchKeywords) {
		mMatchKeywords.setLength(0);
		mMatchKeywords.append(matchKeywords);
	}

	public void clearMatchKeywords() {
		mMatchKeywords.setLength(0);
	}

	public void setMatchStartIndex(int matchStartIndex) {
		mMatchStartIndex = matchStartIndex;
	}

	public void setMatchLength(int matchLength) {
		mMatchLength = matchLength;
	}

	public List<Integer> getMatchPositions() {
		return mMatchPositions;
	}

	public void setMatchPositions(List<Integer> matchPositions) {
		mMatchPositions = matchPositions;
	}
}
