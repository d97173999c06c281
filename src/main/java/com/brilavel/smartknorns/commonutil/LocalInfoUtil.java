/*
 * Reads and writes single values in a named private SharedPreferences file; each call opens the
 * file by name, and each write commits synchronously.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.content.SharedPreferences;

/** SharedPreferences 读写: file = 文件名, key = 键 */
public class LocalInfoUtil {

	private static SharedPreferences sp(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/** 默认 "" */
	public static String getValueFromSP(Context context, String file, String key) {
		return sp(context, file).getString(key, "");
	}

	/** 默认 0 */
	public static int getIntValueFromSP(Context context, String file, String key) {
		// Reading a key that was stored with another type makes SharedPreferences throw
		// ClassCastException.
		return sp(context, file).getInt(key, 0);
	}

	/** 默认 true */
	public static boolean getBooleanValueFromSP(Context context, String file, String key) {
		// An absent key reads as true, not false.
		return sp(context, file).getBoolean(key, true);
	}

	public static void saveValue(Context context, String file, String key, String value) {
		// commit blocks until the value is written; its success flag is discarded.
		sp(context, file).edit().putString(key, value).commit();
	}

	public static void saveValue(Context context, String file, String key, boolean value) {
		sp(context, file).edit().putBoolean(key, value).commit();
	}

	public static void saveValue(Context context, String file, String key, int value) {
		sp(context, file).edit().putInt(key, value).commit();
	}

	/** 清空整个文件 */
	public static void clearValues(Context context, String file) {
		sp(context, file).edit().clear().commit();
	}
}
