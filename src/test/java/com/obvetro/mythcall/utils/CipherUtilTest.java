/*
 * Checks StringMatcher.encryptTimeToken by decrypting its output independently with the JDK. The
 * token is Base64 text; the key is the MD5 digest of ObvetroNative.blur1() and the cipher is
 * AES/ECB/PKCS5Padding. The plaintext must be the current minute in GMT+08, formatted as
 * yyyy,MM,dd,HH,mm.
 */
package com.obvetro.mythcall.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request token every server call carries (a request the server accepts with it:
 * MythApiClientTest.balanceIsParsedIntoReturnBalanceInfo).
 */
@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {

	private static String chinaMinute() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy,MM,dd,HH,mm", Locale.CHINA);
		// A fixed GMT+08 zone makes the expected text independent of the JVM's default time zone.
		f.setTimeZone(TimeZone.getTimeZone("GMT+08"));
		return f.format(new Date());
	}

	@Test
	public void timeTokenDecryptsToTheCurrentChinaMinute() throws Exception {
		// The minute is read both before and after the call. If a minute boundary falls during
		// encryption, the token still matches one of the two.
		String before = chinaMinute();
		String token = StringMatcher.encryptTimeToken(ObvetroNative.blur1());
		String after = chinaMinute();

		// AES/ECB/PKCS5Padding keyed with the MD5 of the key string, as the server decrypts it.
		byte[] key = MessageDigest.getInstance("MD5").digest(ObvetroNative.blur1().getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		String plain = new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8);
		assertTrue(plain, plain.equals(before) || plain.equals(after));
	}
}
