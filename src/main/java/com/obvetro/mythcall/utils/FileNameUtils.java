package com.obvetro.mythcall.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File names made from the MD5 of a URL or key (32 lower-case hex digits), so any string gives a
 * fixed name that is safe on disk. All the naming helpers give the same name for the same input.
 */
public class FileNameUtils {

	/** Lower-case hex MD5 of the UTF-8 bytes of text. */
	public static String digest(String text) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static String toFileName(String url) {
		return digest(url);
	}

	public static String hashFileName(String url) {
		return digest(url);
	}

}
