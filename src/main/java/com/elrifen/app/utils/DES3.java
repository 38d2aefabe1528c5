/*
 * Encrypts and decrypts strings with Triple DES (ECB mode, PKCS5 padding) under the shared static
 * key, carrying the ciphertext as one-line Base64; ECBDecode reverses ECBEncode, and both return
 * their input unchanged when any step throws.
 */
package com.elrifen.app.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DES3 {

	/**
	 * DESedeKeySpec uses the first 24 UTF-8 bytes of this key; a shorter key makes both methods
	 * throw and fall back to returning the input.
	 */
	static String key = "DES3_KEY_PLACEHOLDER_24B";

	/**
	 * 加密
	 */
	@SuppressLint("TrulyRandom")
	public static String ECBEncode(String value) {
		try {
			DESedeKeySpec dks = new DESedeKeySpec(key.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey securekey = keyFactory.generateSecret(dks); // 密钥接口
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, securekey); // 将加密对象和密钥绑定到一起，加密模式
			byte[] cipherByte = cipher.doFinal(value.getBytes());
			// Base64.DEFAULT inserts line breaks, which are stripped so the result is one unbroken
			// line.
			return Base64.encodeToString(cipherByte, Base64.DEFAULT).replaceAll("\r", "").replaceAll("\n", "");
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * 解密
	 */
	public static String ECBDecode(String value) {
		try {
			byte[] message = Base64.decode(value, Base64.DEFAULT);
			DESedeKeySpec dks = new DESedeKeySpec(key.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey securekey = keyFactory.generateSecret(dks); // 密钥接口
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, securekey); // 将解密对象和密钥绑定到一起，解密模式
			byte[] clearByte = cipher.doFinal(message);
			return new String(clearByte);
		} catch (Exception e) {
			return value;
		}
	}
}
