package com.obvetro.mythcall.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request-token cipher: AES/ECB/PKCS5Padding with a 16-byte key, the MD5 of the key string (the
 * keys come from ObvetroNative.blur1/blur2). The server decrypts with the same cipher and keys
 * (stubs/java/server/Server.java, decrypt).
 */
public class CipherUtil {

	public static byte[] encrypt(byte[] data, String key) {
		try {
			byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
