package com.obvetro.mythcall.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number rules the dialer, call log and call routing decide by. */
@RunWith(RobolectricTestRunner.class)
public class StringMatcherTest {

	@Test
	public void internationalAndDomesticNumbers() {
		// "00" or "+" goes abroad, except China's own code.
		assertTrue(StringMatcher.isInternationalNumber("0044 20 7946 0000"));
		assertTrue(StringMatcher.isInternationalNumber("+12025550100"));
		assertFalse(StringMatcher.isInternationalNumber("008613800138000"));
		assertFalse(StringMatcher.isInternationalNumber("+8613800138000"));
		assertFalse(StringMatcher.isInternationalNumber("13800138000"));
		assertFalse(StringMatcher.isInternationalNumber("01012345678"));

		// A landline has one leading 0, also behind a China prefix.
		assertTrue(StringMatcher.isLandline("01012345678"));
		assertTrue(StringMatcher.isLandline("+8601012345678"));
		assertTrue(StringMatcher.isLandline("0086010 12345678"));
		assertFalse(StringMatcher.isLandline("0044207946"));
		assertFalse(StringMatcher.isLandline("+8613800138000"));
		assertFalse(StringMatcher.isLandline("13800138000"));
	}

	@Test
	public void countryPrefixSpacesAndDashesAreStripped() {
		assertEquals("13800138000", StringMatcher.removeSpacesAndDashes("138 0013-8000"));
		// +86 goes, a foreign + stays in front, other signs go.
		assertEquals("13800138000", StringMatcher.extractPhoneDigits("+86 138-0013-8000"));
		assertEquals("+442079460000", StringMatcher.extractPhoneDigits("+44 (20) 7946-0000"));
		assertEquals("12", StringMatcher.digitsOnlyWithPlus("1+2"));
		assertEquals("13800138000", StringMatcher.phoneDigitsNoCountry("+86 (138) 0013 8000"));
		// Only +86 counts as the country prefix here; 0086 is kept as digits.
		assertEquals("008613800138000", StringMatcher.phoneDigitsNoCountry("0086 138 0013 8000"));
		// normalizePhone drops both forms.
		assertEquals("13800138000", StringMatcher.normalizePhone("+86 138-0013-8000"));
		assertEquals("13800138000", StringMatcher.normalizePhone("0086 138-0013-8000"));
		assertEquals("86", StringMatcher.digitsOnly("+86"));
		assertEquals("", StringMatcher.extractPhoneDigits(null));
	}

	@Test
	public void mobileNumbersAndTheirDashedForm() {
		assertTrue(StringMatcher.isMobileNumber("13800138000"));
		assertFalse(StringMatcher.isMobileNumber("1380013800"));
		assertFalse(StringMatcher.isMobileNumber("23800138000"));
		assertFalse(StringMatcher.isMobileNumber("+8613800138000"));
		assertFalse(StringMatcher.isMobileNumber(null));

		// China splits 3-4-rest while typing; other codes in groups of three.
		assertEquals("138-0013-8000", StringMatcher.formatPhoneWithDashes("13800138000", "86"));
		assertEquals("138-0013-", StringMatcher.formatPhoneWithDashes("1380013", "86"));
		assertEquals("138-0", StringMatcher.formatPhoneWithDashes("1380", "86"));
		assertEquals("202-555-01", StringMatcher.formatPhoneWithDashes("20255501", "1"));
		assertEquals("202-555-", StringMatcher.formatPhoneWithDashes("202555", "1"));
	}
}
