/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex characters, returning "" if
 * anything throws, for example on null input.
 */
package com.elrifen.app.utils;

import java.security.MessageDigest;

public class Guid {

	// MD5 摘要
	public static String md5(String txt) {

		try {
			char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'a', 'b', 'c', 'd', 'e', 'f' };

			byte[] bytes = txt.getBytes("UTF8");
			MessageDigest algorithm = MessageDigest.getInstance("MD5"); // 获得MD5摘要算法的
			// MessageDigest
			// 对象
			algorithm.update(bytes);
			byte[] messageDigest = algorithm.digest();

			char str[] = new char[messageDigest.length * 2];
			int k = 0;
			for (int i = 0; i < messageDigest.length; i++) {
				byte byte0 = messageDigest[i];
				// The 0xf mask after the shift keeps just the high nibble even for negative bytes;
				// byte 0xA3 gives 'a' then '3'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}

			return new String(str);
		} catch (Exception e) {
			return "";
		}

	}

}
