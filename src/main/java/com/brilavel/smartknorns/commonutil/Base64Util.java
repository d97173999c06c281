/*
 * Encodes a string's UTF-8 bytes to standard Base64 and decodes after trimming surrounding
 * whitespace; malformed input throws IllegalArgumentException.
 */
package com.brilavel.smartknorns.commonutil;

import java.nio.charset.Charset;

/**
 * Base64 编解码（UTF-8，无换行）
 */
public class Base64Util {

	public static String encode(String str) {
		return java.util.Base64.getEncoder().encodeToString(str.getBytes(Charset.forName("UTF-8")));
	}

	public static byte[] decode(String str) {
		return java.util.Base64.getDecoder().decode(str.trim());
	}
}
