/*
 * Phone-book contact record filled in by one init call and sorted by first letter, then by sort
 * key, with the "#" group placed last.
 */
package com.obvetro.mythcall.models;

public class ContactInPhoneBook implements Comparable<ContactInPhoneBook> {
	private String name;
	private String contactId;
	private String sortKey;
	private String number;
	private String firstLetter;

	/**
	 * Parameters arrive as name, id, sortKey, number, firstLetter; mind this order when calling.
	 */
	public void init(String n, String i, String s, String nu, String fl) {
		sortKey = s;
		name = n;
		contactId = i;
		number = nu;
		firstLetter = fl;
	}

	/**
	 * For example, "A" against "#" gives -1, so "A" comes first, while two "#" entries fall back
	 * to comparing sortKey.
	 */
	@Override
	public int compareTo(ContactInPhoneBook another) {
		if (firstLetter.equals("#") && another.firstLetter.equals("#"))
			return sortKey.compareTo(another.sortKey);
		else if (firstLetter.equals("#"))
			return 1;
		else if (another.firstLetter.equals("#"))
			return -1;
		int ret = firstLetter.compareTo(another.firstLetter);
		if (ret != 0)
			return ret;
		else
			return sortKey.compareTo(another.sortKey);
	}

	public String getContactId() {
		return contactId;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

}
