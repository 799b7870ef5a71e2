/*
 * Wraps RSA with PKCS#1 v1.5 padding around a Base64 X.509 public key: encryptPublic turns UTF-8
 * text into Base64 ciphertext, and decryptPublic reads Base64 data encrypted with the matching
 * private key, as PayServer's replies are.
 */
package com.welsatix.of.pay.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {
	/**
	 * 用公钥加密。
	 * 
	 * @param publicKey
	 *            Base64编码的X.509公钥
	 * @return Base64编码的密文
	 */
	public static String encryptPublic(String publicKey, String data)
			throws Exception {
		// Base64.DEFAULT breaks long output into lines, so the receiver must skip line breaks when
		// decoding.
		return Base64.encodeToString(cipher(publicKey, Cipher.ENCRYPT_MODE)
				.doFinal(data.getBytes("utf-8")), Base64.DEFAULT);
	}

	/**
	 * 用公钥解密服务器以私钥加密的Base64数据。
	 */
	public static String decryptPublic(String publicKey, String data)
			throws Exception {
		return new String(cipher(publicKey, Cipher.DECRYPT_MODE).doFinal(
				Base64.decode(data, Base64.DEFAULT)), "utf-8");
	}

	private static Cipher cipher(String publicKey, int mode) throws Exception {
		X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(
				publicKey, Base64.DEFAULT));
		// With a 1024-bit key one doFinal takes at most 117 bytes of plaintext.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, KeyFactory.getInstance("RSA").generatePublic(spec));
		return cipher;
	}
}
