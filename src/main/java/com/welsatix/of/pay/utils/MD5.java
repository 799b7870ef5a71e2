/*
 * Hashes the data bytes followed by the key's bytes (default platform charset) with MD5, giving
 * the 16-byte digest as 32 lowercase hex characters.
 */
package com.welsatix.of.pay.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * data后接key的MD5摘要，小写十六进制。
	 */
	public static String encrypt(byte[] data, String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			md.update(key.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
