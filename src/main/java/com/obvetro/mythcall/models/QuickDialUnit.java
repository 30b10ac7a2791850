/*
 * Serializable holder for one speed-dial key: the digit and the name and number of the contact
 * placed on it, stored as given with no checks.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

/**
 * A speed-dial key: the digit and the contact put on it.
 */
public class QuickDialUnit implements Serializable {
	private static final long serialVersionUID = 1L;
	private String digit;
	private String name;
	private String number;

	public String getDigit() {
		return digit;
	}

	public void setDigit(String digit) {
		this.digit = digit;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
