/*
 * Encrypts text with one AES configuration into Base64 ciphertext and decrypts it back; decode
 * falls back to the input when it cannot be decrypted.
 */
package com.brilavel.smartknorns.commonutil;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mina/XMPP 消息加解密：AES/ECB/PKCS5Padding（密钥 CommonMap.AESSECRETKEY），再 Base64
 */
public class EncryptUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static Cipher cipher(int mode) throws Exception {
		// A fresh Cipher is made for each call because Cipher instances hold state and must not be
		// shared across threads.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(CommonMap.AESSECRETKEY.getBytes(UTF8), "AES"));
		return c;
	}

	public static String minaEncode(String str) throws Exception {
		byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(UTF8));
		return java.util.Base64.getEncoder().encodeToString(enc);
	}

	public static String minaDecode(String str) throws Exception {
		byte[] enc = Base64Util.decode(str);
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(enc), UTF8);
	}

	/**
	 * 是加密串就解密，否则原样返回
	 */
	public static String decode(String str) {
		try {
			return minaDecode(str);
		} catch (Exception e) {
			// Any failure, such as bad Base64, a wrong length or bad padding, returns the original
			// string.
			return str;
		}
	}
}
