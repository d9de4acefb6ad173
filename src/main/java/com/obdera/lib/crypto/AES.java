/*
 * Encrypts text with AES-128 in CBC mode using PKCS5 padding. The 16-byte MD5 of the key string is
 * the AES key, and a fresh random 16-byte IV is drawn for each call. The result is one Base64
 * string, without line breaks, of the IV followed by the ciphertext.
 */
package com.obdera.lib.crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	/**
	 * 用key的MD5作AES-128密钥加密text, 返回Base64(随机IV + 密文).
	 */
	public static String encrypt(String key, String text) throws Exception {
		// MD5 always yields 16 bytes, whatever the key's length, which fixes the key size at 128
		// bits.
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"),
				new IvParameterSpec(iv));
		byte[] secret = cipher.doFinal(text.getBytes("UTF-8"));
		// The reader must take the first 16 bytes as the IV and decrypt the rest; the same text
		// gives a different result on every call.
		byte[] out = new byte[iv.length + secret.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(secret, 0, out, iv.length, secret.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
