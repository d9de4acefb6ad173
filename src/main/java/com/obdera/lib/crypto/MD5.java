/*
 * Hashes the string's UTF-8 bytes with MD5 and turns the 16-byte digest into 32 hex characters.
 */
package com.obdera.lib.crypto;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * @return 32位小写十六进制摘要, 出错时为空串
	 */
	public static String getMD5(String text) {
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte b : md.digest(text.getBytes("UTF-8"))) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so %02x prints "ff"
				// instead of a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
