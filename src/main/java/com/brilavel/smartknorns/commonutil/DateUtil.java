/*
 * Formats the current time with the given SimpleDateFormat pattern, using the default locale and
 * time zone.
 */
package com.brilavel.smartknorns.commonutil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 按给定格式返回当前时间，如 yyyy-MM-dd
	 */
	public static String getNowDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
