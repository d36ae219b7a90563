/*
 * Tests strings against two precompiled patterns, giving false for null.
 */
package com.brilevan.yksmartplug.utils;

import java.util.regex.Pattern;

public class PatternUtils {

	/**
	 * The pattern needs exactly 11 digits: 1, then 3 to 9, then nine more, so a number starting
	 * "12" fails.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * Only ASCII letters and digits match, so "a_b" and an empty string give false.
	 */
	private static final Pattern LETTER_OR_NUMBER = Pattern.compile("^[A-Za-z0-9]+$");

	/**
	 * 手机号: 11 digits starting 13..19
	 */
	public static boolean isPhone(String text) {
		return text != null && PHONE.matcher(text).matches();
	}

	/**
	 * 只含字母和数字 (and not empty)
	 */
	public static boolean isCharacterByLetterOrNumber(String text) {
		return text != null && LETTER_OR_NUMBER.matcher(text).matches();
	}
}
