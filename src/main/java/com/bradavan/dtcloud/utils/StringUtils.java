/*
 * Null-safe emptiness check and a number-text truncation helper.
 */
package com.bradavan.dtcloud.utils;

public class StringUtils {

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/** 取数字文本的整数部分，如 "60.5" → "60"；不是数字时原样返回 */
	public static String toInt(String str) {
		try {
			// The cast truncates toward zero, so "-2.7" gives "-2". Null and non-numeric text are
			// caught and returned unchanged.
			return String.valueOf((int) Double.parseDouble(str));
		} catch (Exception e) {
			return str;
		}
	}
}
